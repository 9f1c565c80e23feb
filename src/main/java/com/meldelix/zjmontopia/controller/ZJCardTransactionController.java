/*
 * ZJCardTransactionManager calls this on the main thread after each transaction's own listener and
 * receiver have run. It keeps no state and acts only through the current ZJCardActivity.
 */
package com.meldelix.zjmontopia.controller;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.zjmontopia.ZJCardActivity;

import org.json.JSONObject;

/**
 * The transaction manager's listener, told of every transaction: a result's ZMC badge count goes
 * to the page; a server in maintenance brings the maintenance page, any other failure the error
 * dialog.
 */
public class ZJCardTransactionController implements ZMTransactionListener {
	private static final ZJCardTransactionController sInstance = new ZJCardTransactionController();

	public static ZJCardTransactionController getInstance() {
		return sInstance;
	}

	@Override
	public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
		// Only results that carry zmc_count are passed on; all other successes are ignored.
		if (result.has("zmc_count")) {
			ZJCardActivity.getInstance().handleUpdateZMCBadgeCountResult(result);
		}
	}

	@Override
	public void failedWithResult(JSONObject result, ZMTransaction transaction) {
		// optBoolean reads a missing maintenance flag as false, so such failures get the error
		// dialog.
		if (result.optBoolean("maintenance")) {
			ZJCardActivity.getInstance().showMaintenancePage();
		} else {
			ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_ERROR);
		}
	}

	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_ERROR);
	}
}
