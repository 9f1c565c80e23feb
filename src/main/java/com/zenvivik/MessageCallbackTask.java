/*
 * A Runnable that hands its stored message to ZenvivikService's static listener on whichever
 * thread runs it.
 */
package com.zenvivik;

final class MessageCallbackTask implements Runnable {
	private final String message;
	final ZenvivikService service;

	MessageCallbackTask(ZenvivikService service, String message) {
		this.service = service;
		this.message = message;
	}
    
    @Override
    public final void run() {
        service.getApplication().getApplicationContext();
        // listener is a static field, so every task reaches the same listener object.
        ZenvivikService.listener.onMessage(this.message);
    }
}
