/*
 * A thread that waits one minute and then stops the given service; an interrupt ends the wait
 * early and still stops it.
 */
package com.zenvivik;

final class ServiceStopper extends Thread {
	final ZenvivikService service;

	ServiceStopper(ZenvivikService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		try {
			sleep(60000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		service.stopSelf();
	}
}
