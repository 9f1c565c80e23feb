/*
 * Gets the player's session from the game server and answers the page's calls. initUser sends the
 * device id; the answer stores the session id, which ZJCardTransactionManager puts into every
 * later request's auth, records the user id in the user settings, and completes InitUserFinished
 * so that the steps registered in resync can follow. The page's calls arrive as methods that take
 * a map of string parameters and hand it on to the activity, the social controller or the billing
 * service.
 */
package com.meldelix.zjmontopia.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meldelix.mobile.controller.BaseController;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.UuidManager;
import com.meldelix.toybox.MultiStepManager;
import com.meldelix.zjmontopia.ZJCardActivity;
import com.meldelix.zjmontopia.ZJCardApplication;
import com.meldelix.zjmontopia.network.ZJCardTransactionManager;
import com.meldelix.zjmontopia.notification.ZJCardPushNotificationManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The app's controller: gets this device's session from the game server, sends transactions
 * through the transaction manager, and receives the page's callbacks (see ZJCardWebViewClient).
 */
public class ZJCardController extends BaseController implements ZMTransactionListener {
	private static final String TAG = ZJCardController.class.getSimpleName();

	private Context mContext;
	private ZJCardPushNotificationManager mPushNotificationManager;
	/**
	 * Written by the success callback on the main thread and read on the sender thread when each
	 * request is built, hence volatile; it is null until initUser has succeeded.
	 */
	private volatile String mSessionId;

	public ZJCardController(Context context) {
		super(context);
		mContext = context;
		mPushNotificationManager = new ZJCardPushNotificationManager(this, context);
		getUserSettings().addKeyValueChangeListener(mPushNotificationManager);
	}

	public ZJCardPushNotificationManager getPushNotificationManager() {
		return mPushNotificationManager;
	}

	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public void sendTransaction(ZMTransaction transaction) {
		// Every transaction is sent at once, and any transactions queued without sendNow go along
		// with it.
		ZJCardTransactionManager.getManager().addTransaction(transaction, true);
	}

	/**
	 * Step callback: asks the game server for this device's session.
	 */
	public void initUser() {
		// The controller itself is the listener, so the answer comes to succeededWithResult below;
		// the instance initializer sets the function name and the device id parameter.
		ZMTransaction transaction = new ZMTransaction("ZJUserController", this) {
			{
				setFunctionName("initUser");
				addParameter("device_id", UuidManager.getUuid(mContext));
			}
		};
		sendTransaction(transaction);
	}

	/**
	 * Runs the step chain again from InitUser, with the steps the game screen registered.
	 */
	public void resync() {
		// Each step in the chain is both uncompleted and unregistered, so the registrations below
		// start from scratch.
		MultiStepManager steps = ZJCardApplication.getMultiStepManager();
		for (String step : new String[] { "InitUser", "InitUserFinished", "Authenticate", "AuthenticateFinished", "RemoveSplash", "CheckFacebookSession" }) {
			steps.uncompleteStep(step);
			steps.unregisterStep(step);
		}
		ZJCardActivity activity = ZJCardActivity.getInstance();
		// Each registration names a target, its method and the step whose completion triggers it:
		// InitUserFinished leads to authenticate, and AuthenticateFinished leads to removeSplash
		// and checkFacebookSession.
		steps.registerStep("Authenticate", activity, "authenticate", "InitUserFinished");
		steps.registerStep("RemoveSplash", activity, "removeSplash", "AuthenticateFinished");
		steps.registerStep("CheckFacebookSession", ZJCardSocialController.getInstance(), "checkFacebookSession", "AuthenticateFinished");
		// InitUser waits on InitWebViewFinished, which this method does not uncomplete.
		steps.registerStep("InitUser", this, "initUser", "InitWebViewFinished");
	}

	/**
	 * initUser's answer: session_id and user_id, or must_update when this version must update.
	 * Failures reach the transaction controller, which shows the error dialog.
	 */
	@Override
	public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
		// When an update is demanded, the method returns early: no session is stored,
		// InitUserFinished stays incomplete, and the steps waiting on it are not started from
		// here.
		if (result.optBoolean("must_update")) {
			ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_UPDATER);
			return;
		}
		mSessionId = result.optString("session_id");
		// The previous id is read before it is overwritten. If "42" was stored and "57" comes
		// back, the changed-user dialog opens; a first run with no stored id opens no dialog.
		String lastUserId = getUserSettings().getString("UserId", null);
		getUserSettings().setString("UserId", result.optString("user_id"));
		if (lastUserId != null && !lastUserId.equals(result.optString("user_id"))) {
			ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_CHANGED_USER);
		}
		// This step is completed only after the session id is stored, so the steps that follow
		// send requests that carry the session.
		ZJCardApplication.getMultiStepManager().completeStep("InitUserFinished");
	}

	@Override
	public void failedWithResult(JSONObject result, ZMTransaction transaction) {
		Log.e(TAG, "initUser failed: " + result);
	}

	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		Log.e(TAG, "initUser: max retries reached");
	}

	/**
	 * Page callback. Completing LoginFinished is what triggers the RegisterPushNotifications step
	 * of ZJCardPushNotificationManager.
	 */
	public void loginFinished(HashMap<String, String> params) {
		ZJCardApplication.getMultiStepManager().completeStep("LoginFinished");
	}

	public void showExternalSite(HashMap<String, String> params) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("url")));
		// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void requestPurchase(HashMap<String, String> params) {
		// The page's itemId and payload go to the activity's BillingService, whose response codes
		// come back through ResponseHandler.
		ZJCardActivity.getInstance().getBillingService().requestPurchase(params.get("itemId"), params.get("payload"));
	}

	public void loginFacebook(HashMap<String, String> params) {
		ZJCardSocialController.getInstance().loginFacebook();
	}

	public void showFacebookLogoutDialog(HashMap<String, String> params) {
		ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_FACEBOOK_LOGOUT);
	}
}
