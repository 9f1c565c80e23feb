/*
 * Callback that receives one message string per call.
 */
package com.zenvivik;

public interface MessageListener {
	public void onMessage(final String zenvivikMessage);
}
