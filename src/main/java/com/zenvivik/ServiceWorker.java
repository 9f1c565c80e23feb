/*
 * A Thread holding a service and a payload. Its only constructor is private and run() is not
 * overridden, so a started instance does nothing.
 */
package com.zenvivik;

public final class ServiceWorker extends Thread {
	final ZenvivikService service;
	protected Object payload;
	
	private ServiceWorker(ZenvivikService service, Object payload) {
		this.service = service;
		this.payload = payload;
	}
}
