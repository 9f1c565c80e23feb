/*
 * Callback for a ZMTransaction's outcome; every method hands back the transaction, so one listener
 * can serve many transactions.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

/**
 * Told the outcome of a transaction: the server's JSON on success or failure, or that the
 * server could not be reached within the retries.
 */
public interface ZMTransactionListener
{
	public void succeededWithResult(JSONObject result, ZMTransaction transaction);

	public void failedWithResult(JSONObject result, ZMTransaction transaction);

	public void maxRetriesReached(ZMTransaction transaction);
}
