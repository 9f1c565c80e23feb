/*
 * Wraps the shared Facebook manager for the game and reports results to one registered
 * ISocialManagerListener. It logs in and out, refreshes user info, and sends add or delete
 * social-network-session transactions to the transaction manager. Login and logout run on the UI
 * thread through one runner that reads the shared mCurCommand field. After each successful login
 * or logout, the transaction manager's auth parameters are set from the current session or
 * cleared. Transaction results come back to this object and are matched by controller function
 * name.
 */
package com.meldelix.zjmontopia.social;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;
import com.meldelix.toybox.facebook.DefaultFacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.zjmontopia.network.ZJCardTransactionManager;
import com.meldelix.zjmontopia.network.ZJCardTransactionReceiver;
import com.meldelix.zjmontopia.network.transaction.ZJConnectTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZJCardSocialManager implements ZMTransactionListener {
    private static final String TAG = ZJCardSocialManager.class.getSimpleName();

    public interface ISocialManagerListener {
        public void onFacebookAppCallback(boolean isSuccessful);
        public void onFacebookUserSessionCallback(boolean isSuccessful);
        public void onFacebookInitialConnect();
        public void onAddSocialNetworkSession(boolean isSuccessful);
        public void onDeleteSocialNetworkSession(boolean isSuccessful);
        public void onFacebookRefreshCurrentUserInfoListener(boolean isSuccessful);
    }

    private Activity mActivity;
    private ISocialManagerListener mDelegate;
    private DefaultFacebookManager mFacebookMgr;

    /**
     * Every construction calls init on the same DefaultFacebookManager singleton with the given
     * app id.
     */
    public ZJCardSocialManager(Activity activity, String fbAppId){
        mActivity = activity;

        mFacebookMgr = DefaultFacebookManager.getInstance();
        mFacebookMgr.init(mActivity, fbAppId);
    }

    @Override
    public void succeededWithResult(JSONObject data, ZMTransaction transaction) {
        Log.d(TAG, "succeededWithResult : " + data.toString());

        // Only the add and delete session controller names produce a listener callback; any other
        // transaction result, and every result while no listener is set, is only logged.
        if (mDelegate != null) {
            if (transaction.getControllerFunctionName().equals("ZJConnectController.addSocialNetworkSession")) {
                mDelegate.onAddSocialNetworkSession(true);
            }
            if (transaction.getControllerFunctionName().equals("ZJConnectController.deleteSocialNetworkSession")) {
                mDelegate.onDeleteSocialNetworkSession(true);
            }
        }
    }

    @Override
    public void failedWithResult(JSONObject data, ZMTransaction transaction) {
        Log.d(TAG, "failedWithResult : " + data.toString());

        if (mDelegate != null) {
            if (transaction.getControllerFunctionName().equals("ZJConnectController.addSocialNetworkSession")) {
                mDelegate.onAddSocialNetworkSession(false);
            }
            if (transaction.getControllerFunctionName().equals("ZJConnectController.deleteSocialNetworkSession")) {
                mDelegate.onDeleteSocialNetworkSession(false);
            }
        }
    }

    @Override
    public void maxRetriesReached(ZMTransaction transaction) {
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old. Null is allowed because
     * every callback checks mDelegate first.
     */
    public void setListener(ISocialManagerListener delegate) {
        mDelegate = delegate;
    }

    /**
     * Serves both login and logout, so onSuccess also fires after a successful logout.
     */
    public FacebookLoginListener facebookLoginListener = new FacebookLoginListener() {
        @Override
        public void onError() {
            Log.d(TAG, "facebookLoginListener : onError");

            if (mDelegate != null) {
                mDelegate.onFacebookAppCallback(false);
            }
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "facebookLoginListener : onSuccess");
            // The session validity is what tells a finished login apart from a finished logout,
            // since both reach this same callback.
            if (mFacebookMgr.isSessionValid()) {
                Log.d(TAG, "FB info : " + mFacebookMgr.getCurrentFacebookUser().toString());
            } else {
                Log.d(TAG, "logout facebook success");
            }

            // update the transaction auth parameters on the UI thread
            mActivity.runOnUiThread(mSocialUserSessionRunner);

            if (mDelegate != null) {
                // Reports true only when a session is now valid, so a successful logout reaches
                // the listener as false, just as an error or cancel does.
                mDelegate.onFacebookAppCallback(mFacebookMgr.isSessionValid());
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebookLoginListener : onCancel");

            if (mDelegate != null) {
                mDelegate.onFacebookAppCallback(false);
            }
        }

        @Override
        public void onInitialConnect() {
            Log.d(TAG, "facebookLoginListener : onInitialConnect");

            // The initial connect is forwarded on its own and does not update the auth parameters.
            if (mDelegate != null) {
                mDelegate.onFacebookInitialConnect();
            }
        }

        @Override
        public void onDialogDismissed() {
            Log.d(TAG, "facebookLoginListener : onDialogDismissed");

            if (mDelegate != null) {
                mDelegate.onFacebookAppCallback(false);
            }
        }
    };

    /**
     * Used only by refreshCurrentUserInfo. Success maps to true, and error, cancel or a dismissed
     * dialog map to false; the initial connect reaches the same listener method that login uses.
     */
    private FacebookLoginListener facebookRefreshCurrentUserInfoListener = new FacebookLoginListener() {
        @Override
        public void onError() {
            Log.d(TAG, "facebookRefreshCurrentUserInfoListener : onError");

            if (mDelegate != null) {
                mDelegate.onFacebookRefreshCurrentUserInfoListener(false);
            }
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "facebookRefreshCurrentUserInfoListener : onSuccess");

            if (mDelegate != null) {
                mDelegate.onFacebookRefreshCurrentUserInfoListener(true);
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebookRefreshCurrentUserInfoListener : onCancel");

            if (mDelegate != null) {
                mDelegate.onFacebookRefreshCurrentUserInfoListener(false);
            }
        }

        @Override
        public void onInitialConnect() {
            Log.d(TAG, "facebookRefreshCurrentUserInfoListener : onInitialConnect");

            if (mDelegate != null) {
                mDelegate.onFacebookInitialConnect();
            }
        }

        @Override
        public void onDialogDismissed() {
            Log.d(TAG, "facebookRefreshCurrentUserInfoListener : onDialogDismissed");

            if (mDelegate != null) {
                mDelegate.onFacebookRefreshCurrentUserInfoListener(false);
            }
        }
    };

    /**
     * Command codes read by mRunner; 0 means no command is pending.
     */
    private static final int LOGIN_FACEBOOK = 1;
    private static final int LOGOUT_FACEBOOK = 2;
    /**
     * Shared by loginFacebook and logoutFacebook. If both are posted before the runner executes,
     * the first run acts on the last command set, and the second run finds 0 and does nothing.
     */
    private int mCurCommand;
    private Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            switch (mCurCommand) {
                case LOGIN_FACEBOOK:
                    mFacebookMgr.login(mActivity, facebookLoginListener);
                    break;
                case LOGOUT_FACEBOOK:
                    // Logs out of the transaction manager before the Facebook logout starts.
                    ZJCardTransactionManager.getManager().logout();
                    mFacebookMgr.logout(mActivity, facebookLoginListener);
                    break;
            }
            // Cleared after each run so that a repeated run of the same runnable does nothing.
            mCurCommand=0;
        }
    };

    private Runnable mSocialUserSessionRunner = new Runnable() {
        @Override
        public void run() {
            if (mFacebookMgr.isSessionValid()) {
                // The Facebook user id is turned into a String here, while getFacebookSession
                // stores it as returned.
                ZJCardTransactionManager.getManager().updateAuthParameters(mFacebookMgr.getAccessToken(), String.valueOf(mFacebookMgr.getCurrentFacebookUser().getId()), mFacebookMgr.getAccessExpires());
            } else {
                // With no valid session, all three auth parameters are cleared to null.
                ZJCardTransactionManager.getManager().updateAuthParameters(null, null, null);
            }
        }
    };

    /**
     * runOnUiThread runs the runner at once when called on the UI thread, and otherwise posts it.
     */
    public void loginFacebook() {
        mCurCommand=LOGIN_FACEBOOK;
        mActivity.runOnUiThread(mRunner);
    }

    public void logoutFacebook() {
        mCurCommand=LOGOUT_FACEBOOK;
        mActivity.runOnUiThread(mRunner);
    }

    /**
     * Unlike login and logout, this runs on the caller's thread.
     */
    public void refreshCurrentUserInfo() {
        Log.d(TAG, "refreshCurrentUserInfo");
        mFacebookMgr.refreshCurrentUserInfo(mActivity, facebookRefreshCurrentUserInfoListener);
    }

    /**
     * Passes an activity result straight through so the Facebook manager can finish its
     * authorization flow.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data){
        mFacebookMgr.authorizeCallback(requestCode, resultCode, data);
    }

    public boolean isFacebookLogined() {
        return mFacebookMgr.isSessionValid();
    }

    public void addSocialNetworkSession(Map<String, Object> session) {
        addSocialNetworkSession(session, null);
    }

    /**
     * This object is the transaction's listener, so the outcome also reaches succeededWithResult
     * or failedWithResult. The receiver is attached only when it is not null.
     */
    public void addSocialNetworkSession(Map<String, Object> session, ZJCardTransactionReceiver receiver) {
        ZJConnectTransaction transaction = new ZJConnectTransaction(this);
        if (receiver != null) {
            transaction.setCallbackReceiver(receiver);
        }
        // A null session is replaced by an empty map, so an empty session is still sent.
        if (session == null) {
            session = new HashMap<String, Object>();
        }
        transaction.addSocialNetworkSession(session);
        ZJCardTransactionManager.getManager().addTransaction(transaction, true);
    }

    public void deleteSocialNetworkSession(Map<String, Object> session) {
        deleteSocialNetworkSession(session, null);
    }

    public void deleteSocialNetworkSession(Map<String, Object> session, ZJCardTransactionReceiver receiver) {
        ZJConnectTransaction transaction = new ZJConnectTransaction(this);
        if (receiver != null) {
            transaction.setCallbackReceiver(receiver);
        }
        // Unlike the add path, a null session is passed through unchanged.
        transaction.deleteSocialNetworkSession(session);
        ZJCardTransactionManager.getManager().addTransaction(transaction, true);
    }

    /*
    session:  {"access_token":<access token>,"expires":<expiry time in ms>,"user_id":<Facebook user id>,"SNID":1}
     */
    public Map<String, Object> getFacebookSession() {
        // Returns null when there is no valid session, so callers must check for it before using
        // the map.
        if (!isFacebookLogined()) {
            return null;
        }
        Map<String, Object> session = new HashMap<String, Object>();
        String access_token = null;
        try {
            // The access token is URL-encoded. US-ASCII is a charset the Java platform must
            // support, so the checked exception is only rethrown unchecked.
            access_token = URLEncoder.encode(mFacebookMgr.getAccessToken(), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Date now = new Date();
        // Adds getAccessExpires to the current time, so that value is treated as a remaining
        // duration. For example, a current time of 1,000,000 ms plus 3,600,000 gives an expires
        // value of 4,600,000.
        Date expires = new Date(now.getTime() + mFacebookMgr.getAccessExpires());


        session.put("access_token", access_token);
        session.put("expires", expires.getTime());
        session.put("user_id", mFacebookMgr.getCurrentFacebookUser().getId());
        // Cast to long so that the SNID value is stored as a Long rather than an Integer.
        session.put("SNID", (long) SocialUtil.FB_SNID);
        Log.d(TAG, "session : " + session.toString());
        return session;
    }
}
