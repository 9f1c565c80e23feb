/*
 * Lets a caller react inline to one transaction; it is called on the main thread after the
 * transaction's listener and before the manager's listener.
 */
package com.meldelix.zjmontopia.network;

import com.meldelix.mobile.transport.ZMTransaction;

import org.json.JSONObject;

/**
 * An extra receiver of one transaction's outcome, beside its listener. result is null when the
 * server could not be reached.
 */
public interface ZJCardTransactionReceiver {
	public void onTransactionResult(ZMTransaction transaction, boolean succeeded, JSONObject result);
}
