/*
 * Built with no listener, so the manager's tell skips it and only the manager's own listener
 * reacts. One of the two methods must set the function name before the transaction is sent.
 */
package com.meldelix.zjmontopia.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;

/**
 * Tells the game server that the app came to the foreground or went to the background. Nobody
 * listens to the outcome but the transaction manager's own listener.
 */
public class ZJApplicationStatsTransaction extends ZMTransaction {
	public ZJApplicationStatsTransaction() {
		super("ZJApplicationStatsController", null);
	}

	public void applicationCameToForeground() {
		setFunctionName("applicationCameToForeground");
	}

	public void applicationWentToBackground() {
		setFunctionName("applicationWentToBackground");
	}
}
