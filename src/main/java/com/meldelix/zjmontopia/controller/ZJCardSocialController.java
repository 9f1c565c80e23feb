/*
 * Connects the game screen to ZJCardSocialManager for Facebook. It starts logins and logouts and,
 * when a login succeeds or an existing session is found, registers the Facebook session with the
 * game server. Logout first deletes the server-side session and only then signs out of Facebook;
 * mLoggingOut tells the shared callback which of the two outcomes it is handling. getInstance
 * keeps one instance per activity and builds a new one when the activity changes.
 */
package com.meldelix.zjmontopia.controller;

import android.content.Intent;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.sdk.util.Log;
import com.meldelix.zjmontopia.R;
import com.meldelix.zjmontopia.ZJCardActivity;
import com.meldelix.zjmontopia.network.ZJCardTransactionReceiver;
import com.meldelix.zjmontopia.social.ZJCardSocialManager;

import org.json.JSONObject;

/**
 * The game screen's Facebook side: logs in and out for the page and keeps the game server told
 * of the player's Facebook session.
 */
public class ZJCardSocialController implements ZJCardSocialManager.ISocialManagerListener {
	private static final String TAG = ZJCardSocialController.class.getSimpleName();
	private static ZJCardSocialController sInstance;

	private final ZJCardActivity mActivity;
	private final ZJCardSocialManager mSocialManager;
	/**
	 * Set by logoutFacebook and cleared on the next Facebook callback, which is then handled as
	 * the end of the logout rather than as a login.
	 */
	private boolean mLoggingOut;

	/**
	 * The controller of the current game activity; a new activity gets a new one.
	 */
	public static synchronized ZJCardSocialController getInstance() {
		// Comparing the held activity with the current one replaces a controller tied to an older
		// screen, so dialogs and reloads go to the current activity.
		if (sInstance == null || sInstance.mActivity != ZJCardActivity.getInstance()) {
			sInstance = new ZJCardSocialController(ZJCardActivity.getInstance());
		}
		return sInstance;
	}

	private ZJCardSocialController(ZJCardActivity activity) {
		mActivity = activity;
		// The manager reports back to this object, so the ISocialManagerListener callbacks below
		// come from it.
		mSocialManager = new ZJCardSocialManager(activity, activity.getString(R.string.facebook_app_id));
		mSocialManager.setListener(this);
	}

	/**
	 * Step callback: a Facebook session kept from before is connected to the game server.
	 */
	public void checkFacebookSession() {
		Log.d(TAG, "checkFacebookSession");
		// Without a logged-in Facebook session, nothing is sent.
		if (mSocialManager.isFacebookLogined()) {
			mSocialManager.addSocialNetworkSession(mSocialManager.getFacebookSession());
		}
	}

	public void loginFacebook() {
		mSocialManager.loginFacebook();
	}

	/**
	 * Takes the session off the game server, then logs out of Facebook whatever the server
	 * answered. When done, the loading dialog goes and the page reloads.
	 */
	public void logoutFacebook() {
		mLoggingOut = true;
		if (mSocialManager.isFacebookLogined()) {
			// The receiver runs on the main thread once the server has answered or the retries
			// have run out; succeeded is ignored, so the Facebook logout follows either way.
			mSocialManager.deleteSocialNetworkSession(mSocialManager.getFacebookSession(), new ZJCardTransactionReceiver() {
				@Override
				public void onTransactionResult(ZMTransaction transaction, boolean succeeded, JSONObject result) {
					mSocialManager.logoutFacebook();
				}
			});
		} else {
			mSocialManager.logoutFacebook();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSocialManager.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Login and logout outcomes; may come on another thread.
	 */
	@Override
	public void onFacebookAppCallback(final boolean isSuccessful) {
		Log.d(TAG, "onFacebookAppCallback : " + isSuccessful);
		// Posting to the UI thread lets the dialog be dismissed and the page reloaded, which must
		// happen on that thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A logout ends the same way whether or not it succeeded: the flag resets, the
				// loading dialog closes and the page reloads.
				if (mLoggingOut) {
					mLoggingOut = false;
					mActivity.dismissDialog(ZJCardActivity.DIALOG_LOADING);
					mActivity.reload();
				} else if (isSuccessful) {
					// A successful login registers the new session with the game server; a failed
					// login does nothing here.
					mSocialManager.addSocialNetworkSession(mSocialManager.getFacebookSession());
				}
			}
		});
	}

	@Override
	public void onFacebookUserSessionCallback(boolean isSuccessful) {
		// This callback and the ones below are only logged, so the results of adding or removing
		// server sessions change no state in this controller.
		Log.d(TAG, "onFacebookUserSessionCallback : " + isSuccessful);
	}

	@Override
	public void onFacebookInitialConnect() {
		Log.d(TAG, "onFacebookInitialConnect");
	}

	@Override
	public void onAddSocialNetworkSession(boolean isSuccessful) {
		Log.d(TAG, "onAddSocialNetworkSession : " + isSuccessful);
	}

	@Override
	public void onDeleteSocialNetworkSession(boolean isSuccessful) {
		Log.d(TAG, "onDeleteSocialNetworkSession : " + isSuccessful);
	}

	@Override
	public void onFacebookRefreshCurrentUserInfoListener(boolean isSuccessful) {
		Log.d(TAG, "onFacebookRefreshCurrentUserInfoListener : " + isSuccessful);
	}
}
