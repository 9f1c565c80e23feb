package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;
import com.meldelix.toybox.facebook.listeners.BaseFacebookRequestListener;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.FacebookSessionListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookResponseListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultFacebookManager implements FacebookManager {
    private static final String LOG_TAG = "FacebookManager";

    /** The facebook dialog to notify your friends call this 'apprequests' */
    public static final String APP_REQUESTS = "apprequests";

    // Parameters of the Facebook dialog for app requests
    public static final String TO = "to";
    public static final String FILTER = "filter";
    public static final String MESSAGE = "message";
    public static final String TITLE = "title";

    // Filters for the Facebook app requests dialog
    public static final String APP_USERS = "app_users";
    public static final String APP_NON_USERS = "app_non_users";
    public static final String ALL_USERS = "all";

    /** Only want to sort on FirstName for now */
    public static final boolean SORT_ON_FIRSTNAME = true;

    /**
     * Created eagerly. Most calls need init() first, since mFB is null until then. Some methods
     * check mFB and do nothing; others use it directly.
     */
    private static final DefaultFacebookManager sSingleton = new DefaultFacebookManager();

    // If set to false, uses the authorizeCallback & Normal FB SDK login flow
    // If true, uses the dialog based flow.
    private static boolean sForceDialogAuth = false;

    private Facebook mFB = null;

    private boolean mUseExtendedPermissions = false;

    /**
     * Static because the static parseUser reads it. It is set by each init() call.
     */
    private static boolean mTokenOnlyMode = false;

    private FacebookUser mCurrentFbUser;
    private FacebookImageHandler mFacebookImageHandler;

    private String mFbAppId;

    private boolean mIsRefreshing;

    private long mZTrackLoadFacebookFriendsTime;

    public static DefaultFacebookManager getInstance() {
        return sSingleton;
    }

    private DefaultFacebookManager() {
    }

    @Override
    public void init(Context context, String facebookAppId) {
        init(context, facebookAppId, false);
    }

    public void init(Context context, String facebookAppId, boolean disableFacebookFriendDownload) {
        if (facebookAppId == null || facebookAppId.length() == 0) {
            throw new IllegalArgumentException("Must provide Facebook App Id");
        }

        // Token-only mode skips building the friend and app-friend lists.
        mTokenOnlyMode = disableFacebookFriendDownload;
        mFbAppId = facebookAppId;

        // Instantiate the Facebook Object
        mFB = new Facebook(mFbAppId);
        mFacebookImageHandler = new FacebookImageHandler();

        // Restore the Session
        this.restoreSession(context.getApplicationContext());
    }

    @Override
    public void setForceDialogBasedAuth(boolean forceDialog) {
        sForceDialogAuth = forceDialog;
    }

    @Override
    public boolean forceDialogBasedAuth() {
        return sForceDialogAuth;
    }

    public String[] getPermissions() {
        // Read at login time, so setUseExtendedPermissions must be called before login to take
        // effect.
        return mUseExtendedPermissions ? FacebookConstants.FB_AUTHORIZATION_PERMISSIONS_EXTENDED : FacebookConstants.FB_AUTHORIZATION_PERMISSIONS;
    }

    @Override
    public void login(final Activity activity, final FacebookLoginListener appListener) {
        // Authorize via Facebook SDK
        this.authorize(activity, this.getPermissions(), new BaseFacebookDialogListener() {
            /**
             * The login failed, call the failed callbacks
             */
            private void handleLoginFailure(boolean cancelled) {
                if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, String.format("Facebook login %s", (cancelled ? "cancelled" : "failed")));
                // Clearing the user makes isSessionValid false even if a token remains.
                DefaultFacebookManager.this.mCurrentFbUser = null;

                if (cancelled) {
                    appListener.onCancel();
                } else {
                    appListener.onError();
                }
            }

            /**
             * Facebook returned a successful login,
             * Save the session, download the current user
             * and store their entire FB friend list.
             */
            @Override
            public void onComplete(Bundle values) {
                super.onComplete(values);

                // Fires before the user info is fetched, so the app hears about the connection
                // before onSuccess or onError.
                appListener.onInitialConnect();

                if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Facebook Login Success!");

                // Save the session for later use
                DefaultFacebookManager.this.saveSession(activity);

                // Refresh current user info
                fetchOrUpdateCurrentUserInfo(activity, new SimpleFacebookListener() {
                    @Override
                    public void onSuccess() {
                        appListener.onSuccess();
                    }

                    @Override
                    public void onError() {
                        handleLoginFailure(false);
                    }
                });
            }

            @Override
            public void onCancel() {
                handleLoginFailure(true);
            }

            @Override
            public void respondToError() {
                handleLoginFailure(false);
            }

            @Override
            public void onDialogDismissed() {
                // Pass through
                appListener.onDialogDismissed();
            }
        });
    }

    /**
     * Callback from onActivityResult
     */
    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Before init() there is no SDK object, so the result is ignored.
        if (mFB != null) mFB.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Used to refresh the current user's Facebook data.
     * Calls the FB API and gets a refresh piece of their data.
     * <p/>
     * The Listener passed in will contain the success and error callbacks.
     *
     * @param listener     the listener for callbacks
     */
    @Override
    public void refreshCurrentUserInfo(Context context, SimpleFacebookListener listener) {
        refreshCurrentUserInfo(context, listener, true);
    }

    @Override
    public void refreshCurrentUserInfo(Context context, SimpleFacebookListener listener, boolean forceRefresh) {
        // Refresh if forced
        boolean needsRefresh = forceRefresh;

        // Not forced? Check whether the data is outdated
        if (!needsRefresh) {
            // First, check to see if the data needs to be refreshed
            needsRefresh = needsRefresh(context);
        }

        if (needsRefresh) {
            // Save the last updated time
            SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
            // Written before the fetch starts, so a failed fetch still postpones the next unforced
            // refresh by four hours.
            prefs.edit().putLong("last_updated", System.currentTimeMillis()).commit();

            fetchOrUpdateCurrentUserInfo(context, listener);
        }
    }

    @Override
    public boolean isRefreshing(Context context) {
        return mIsRefreshing;
    }

    @Override
    public void logout(final Context context, final SimpleFacebookListener appListener) {
        new AsyncFacebookRunner(mFB).logout(context, new BaseFacebookRequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Logout Complete!");

                // Clear the session
                DefaultFacebookManager.this.clearSession(context);

                // Clear user information
                DefaultFacebookManager.this.mCurrentFbUser = null;

                // Call the success callback
                if (appListener != null) {
                    appListener.onSuccess();
                }
            }

            @Override
            public void respondToError() {
                // Clear the session
                DefaultFacebookManager.this.clearSession(context);

                // Clear user information
                DefaultFacebookManager.this.mCurrentFbUser = null;

                if (appListener != null) {
                    appListener.onError();
                }
            }
        });
    }

    @Override
    public FacebookUser getCurrentFacebookUser() {
        return this.mCurrentFbUser;
    }

    @Override
    public void postFeedMessageToWall(Activity activity, String message) {
        postFeedMessageToWall(activity, message, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToWall(Activity activity, String message, BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle params = new Bundle();
            // Here "attachment" is the raw message string, unlike postFeedMessage, which sends a
            // JSON object.
            params.putString("attachment", message);
            mFB.dialog(activity, "stream.publish", params, listener);
        }
    }

    /**
     * Post a message to your facebook wall using a dialog.
     *
     *
     * @param activity The Activity context
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl The url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToWall(
			Activity activity,
			String header,
			String body,
			String mainLink,
			String actionText,
			String actionLink,
			String imageUrl) {
        postFeedMessageToWall(activity, header, body, mainLink, actionText, actionLink, imageUrl, null, new BaseFacebookDialogListener());
    }

    /**
     * Post a message to your facebook wall using a dialog.
     *
     * @param activity The Activity context
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl The url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToWall(
			Activity activity,
			String header,
			String body,
			String mainLink,
			String actionText,
			String actionLink,
			String imageUrl,
			BaseFacebookDialogListener listener){
        postFeedMessageToWall(activity, header, body, mainLink, actionText, actionLink, imageUrl, null, listener);
    }

    /**
     * Post a message to your facebook wall using a dialog.
     *
     * @param activity The Activity context
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl The url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToWall(
			Activity activity,
			String header,
			String body,
			String mainLink,
			String actionText,
			String actionLink,
			String imageUrl,
			Map<String, String> extraArguments) {
        // A fresh empty Bundle has no "target_id", so the post goes to the user's own wall.
        postFeedMessage(activity, new Bundle(), header, body, mainLink, actionText, actionLink, imageUrl, extraArguments, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToWall(
        Activity activity,
        String header,
        String body,
        String mainLink,
        String actionText,
        String actionLink,
        String imageUrl,
        Map<String, String> extraArguments,
        BaseFacebookDialogListener listener) {
        postFeedMessage(activity, new Bundle(), header, body, mainLink, actionText, actionLink, imageUrl, extraArguments, listener);
    }
    /**
     * Post a message to a facebook friend's wall using a dialog.
     *
     * @param activity The Activity context
     * @param friend_uid The target facebook friend's user id
     * @param message Your message
     */
    @Override
    public void postFeedMessageToFriendsWall(Activity activity, long friend_uid, String message) {
        postFeedMessageToFriendsWall(activity, friend_uid, message, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(Activity activity, long friend_uid, String message, BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle params = new Bundle();
            params.putString("target_id", Long.toString(friend_uid));
            params.putString("attachment", message);
            mFB.dialog(activity, "stream.publish", params, listener);
        }
    }

    @Override
    public void postFeedMessageToFriendsWall(
			Activity activity,
			long friend_uid,
			String message,
			String link,
			String linkTitle){
        postFeedMessageToFriendsWall(activity, friend_uid, message, link, linkTitle, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(
    		Activity activity,
    		long friend_uid,
    		String message,
    		String link,
    		String linkTitle,
    		BaseFacebookDialogListener listener){
        if (mFB != null) {
            Bundle params = new Bundle();
            params.putString("target_id", Long.toString(friend_uid));
            params.putString("attachment", message);
            // JSONObject.quote escapes and wraps each value, so a title or link containing quotes
            // stays inside the JSON array.
            params.putString("action_links", "[{ \"text\" : " + JSONObject.quote(linkTitle) + " , \"href\" : " + JSONObject.quote(link) + " }]");
            mFB.dialog(activity, "stream.publish", params, listener);
        }
    }

    /**
     * Post a message to a facebook friend's wall using a dialog.
     *
     * @param activity The Activity context
     * @param friend_uid The target facebook friend's user id
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl the url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToFriendsWall(
      Activity activity,
      long friend_uid,
      String header,
      String body,
      String mainLink,
      String actionText,
      String actionLink,
      String imageUrl){
      postFeedMessageToFriendsWall(activity, friend_uid, header, body, mainLink, actionText, actionLink, imageUrl, null, new BaseFacebookDialogListener());
    }
    /**
     * Post a message to a facebook friend's wall using a dialog.
     *
     * @param activity The Activity context
     * @param friend_uid The target facebook friend's user id
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl the url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToFriendsWall(
			Activity activity,
			long friend_uid,
			String header,
			String body,
			String mainLink,
			String actionText,
			String actionLink,
			String imageUrl,
			BaseFacebookDialogListener listener){
        postFeedMessageToFriendsWall(activity, friend_uid, header, body, mainLink, actionText, actionLink, imageUrl, null, listener);
    }

    /**
     * Post a message to a facebook friend's wall using a dialog.
     *
     * @param activity The Activity context
     * @param friend_uid The target facebook friend's user id
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl the url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToFriendsWall(
			Activity activity,
			long friend_uid,
			String header,
			String body,
			String mainLink,
			String actionText,
			String actionLink,
			String imageUrl,
			Map<String, String> extraArguments) {

        postFeedMessageToFriendsWall(activity, friend_uid, header, body, mainLink, actionText, actionLink, imageUrl, extraArguments, new BaseFacebookDialogListener());
    }

    /**
     * Post a message to a facebook friend's wall using a dialog.
     *
     * @param activity The Activity context
     * @param friend_uid The target facebook friend's user id
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl the url for the full path of the image that will be shown on the wall
     */
    public void postFeedMessageToFriendsWall(
        Activity activity,
        long friend_uid,
        String header,
        String body, 
        String mainLink,
        String actionText,
        String actionLink,
        String imageUrl,
        Map<String, String> extraArguments,
        BaseFacebookDialogListener listener) {

        // Sets the target before the shared builder adds attachment and links. An extra argument
        // named "target_id" would still override it.
        Bundle params = new Bundle();
        params.putString("target_id", Long.toString(friend_uid));

        postFeedMessage(activity, params, header, body, mainLink, actionText, actionLink, imageUrl, extraArguments, listener);
    }

    private void postFeedMessage(
        Activity activity,
        Bundle params,
        String header,
        String body,
        String mainLink,
        String actionText,
        String actionLink,
        String imageUrl,
        Map<String, String> extraArguments) {
        postFeedMessage(activity, params, header, body, mainLink, actionText, actionLink, imageUrl, extraArguments, new BaseFacebookDialogListener());
    }

    /**
     * Post a message to your facebook wall using a dialog
     *
     * @param activity The Activity context
     * @param header The header of your message
     * @param body The body of your message
     * @param mainLink The url which users will be taken to when they click on what's happened
     * @param imageUrl The url of the image to dislay
     * @param params The parameters of the message.  Must not be null, can be an empty Bundle
     */
    private void postFeedMessage(
        Activity activity,
        Bundle params,
        String header,
        String body,
        String mainLink,
        String actionText,
        String actionLink,
        String imageUrl,
        Map<String, String> extraArguments,
        BaseFacebookDialogListener listener)
    {
		Map<String,String> attachment = new HashMap<String,String>();
		attachment.put("name", header);
		attachment.put("href", mainLink);
		attachment.put("description", body);
		attachment.put("caption", " ");

		JSONObject jsonAttachment = new JSONObject(attachment);
		try {
			JSONObject jsonImage = new JSONObject();
			jsonImage.put("type", "image");
			jsonImage.put("src", imageUrl);
			jsonImage.put("href", mainLink);
			JSONArray jsonMediaArray = new JSONArray();
			jsonMediaArray.put(jsonImage);
			jsonAttachment.put("media", jsonMediaArray);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}

		params.putString("attachment", jsonAttachment.toString());

		try {
			JSONArray jsonActionLinks = new JSONArray();
			// Keys are left unquoted; the values go through JSONObject.quote, so text with quotes
			// or commas stays one value. If parsing fails, "action_links" is omitted and the
			// dialog still opens.
			JSONObject actionObject = new JSONObject(String.format("{text: %s, href: %s}", JSONObject.quote(actionText), JSONObject.quote(actionLink)));
			jsonActionLinks.put(actionObject);
			params.putString("action_links", jsonActionLinks.toString());
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}

        // Requires a loaded current user, since its id is read directly.
        params.putString("uid", Long.toString(getCurrentFacebookUser().getId()));

        if (extraArguments != null) {
            for (String key : extraArguments.keySet()) {
                // Extra arguments are applied last, so they override any key set above, including
                // "attachment", "action_links", "uid" and "target_id".
                params.putString(key, extraArguments.get(key));
            }
        }

        mFB.dialog(activity, "stream.publish", params, listener);
    }

    @Override
    public void makeAppRequest(Activity activity, long recipient_id, String message, String title, final SimpleFacebookListener listener) {
        Bundle params = new Bundle();
        params.putString(TO, Long.toString(recipient_id));
        params.putString(MESSAGE, message);
        if(title != null) {
          params.putString(TITLE, title);
		}
        mFB.dialog(activity, APP_REQUESTS, params, new BaseFacebookDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // An empty result bundle is treated as a cancel. Cancel does nothing, so the
                // listener then receives neither onSuccess nor onError.
                if (values.size() != 0) {
                    super.onComplete(values);
                    listener.onSuccess();
                } else {
                    this.onCancel();
                }
            }

            @Override
            public void onCancel() {
                // Do nothing
            }

            @Override
            public void respondToError() {
                super.respondToError();
                listener.onError();
            }
        });
    }

    @Override
    public void makeAppRequest(Activity activity, String message, String title, final SimpleFacebookResponseListener listener) {
         // Defaults to showing all friends in the request dialog.
         makeAppRequest(activity, message, title, listener, ALL_USERS);
    }

    @Override
    public void makeAppRequest(Activity activity, String message, String title, final SimpleFacebookResponseListener listener, String recipient_group) {
        Bundle params = new Bundle();
        params.putString(FILTER, recipient_group);
        params.putString(MESSAGE, message);
        if(title != null) {
            params.putString(TITLE, title);
    	}
    
    	mFB.dialog(activity, APP_REQUESTS, params, new BaseFacebookDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // Same rule as the single-recipient request: an empty bundle means cancel, with no
                // listener callback.
                if (values.size() != 0) {
                    super.onComplete(values);
                    // The dialog's returned values are handed to the listener.
                    listener.onSuccess(values);
                } else {
                    this.onCancel();
                }
            }

            @Override
            public void onCancel() {
                // Do nothing
            }

            @Override
            public void respondToError() {
                super.respondToError();
                listener.onError();
            }
        });

    }

    /**
     * Authorize as a Facebook User.
     *
     * @param activity The Activity
     * @param permissions the permissions that we need to authorize
     * @param listener The Dialog Listener Callback instance
     */
    private void authorize(Activity activity, String[] permissions, Facebook.DialogListener listener) {
        if (mFB != null) {
            // -1 forces the dialog based flow, otherwise the activity request code is used
            mFB.authorize(
                    activity,
                    permissions,
                    sForceDialogAuth ? -1 : 32665,
                    listener);
        }
    }

    /**
     * Validate a Facebook session.  It checks to see if the current Facebook session contains all
     * necessary permissions in order to run the app.
     *
     * @param listener The listener with necessary callbacks defined.
     */
    @Override
    public void validateSession(final FacebookSessionListener listener) {
        // If the access token is not valid,
        // Then we know we have to re-auth
        if (isSessionValid()) {
            AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(mFB);
            fbRunner.request("me/permissions", new AsyncFacebookRunner.RequestListener() {
                @Override
                public void onComplete(String response, Object state) {
                    Log.e(LOG_TAG, response);
                    Log.e(LOG_TAG, Thread.currentThread().getName());

                    try
                    {
                        // In order for validate to be successful, the permissions must
                        // be updated to pass the validation.
                        // This is a list of current permission that the user has
                        JSONObject json = Util.parseJson(response).getJSONArray("data").getJSONObject(0);
                        ArrayList<String> missingPermissions = null;

                        // This is a list of permissions that we require
                        // and wonder if the user has them.
                        int numPerms = FacebookConstants.FB_AUTHORIZATION_PERMISSIONS.length;
                        for (int i = 0; i < numPerms; i++) {
                            if (json.optInt(FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i], 0) != 1) {
                                if (ToyboxConstants.DEBUG_MODE) Log.w(LOG_TAG, "Missing permission: " + FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i]);
                                if (missingPermissions == null) missingPermissions = new ArrayList<String>();
                                missingPermissions.add(FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i]);
                            }
                        }


                        // The list is created on the first miss, so null means nothing is missing
                        // and a non-null list is never empty.
                        if (missingPermissions == null) {
                            listener.onSessionValid();
                        } else {
                            listener.onSessionMissingPermissions(missingPermissions);
                        }
                    } catch(FacebookError e) {
                        if (ToyboxConstants.DEBUG_MODE) Log.w(LOG_TAG, "FacebookError validating facebook session", e);
                        // If a FacebookError is thrown, then we know the session is not valid
                        // for whatever reason and should respond accordingly
                        listener.onSessionInvalid(e);
                    } catch(JSONException e) {
                        if (ToyboxConstants.DEBUG_MODE) Log.e(LOG_TAG, "JSONException validating facebook session", e);
                        // If an Exception happens, just return the same thing as a facebook error
                        listener.onSessionInvalid(new FacebookError("request failed " + e.getMessage()));
                    }
                }

                @Override
                public void onIOException(IOException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) Log.e(LOG_TAG, "onIOException validating facebook session", e);
                    // Transport failures go to onError, not onSessionInvalid, so callers can retry
                    // without re-authorizing.
                    listener.onError(e);
                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) Log.e(LOG_TAG, "FileNotFoundException validating facebook session", e);
                    listener.onError(e);
                }

                @Override
                public void onMalformedURLException(MalformedURLException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) Log.e(LOG_TAG, "MalformedURLException validating facebook session", e);
                    listener.onError(e);
                }

                @Override
                public void onFacebookError(FacebookError e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) Log.w(LOG_TAG, "FacebookError validating facebook session", e);
                    listener.onSessionInvalid(e);
                }
            });
        } else {
            listener.onSessionInvalid(new FacebookError("session is not valid"));
        }
    }

    @Override
    public boolean isSessionValid() {
        // A valid token alone is not enough; a loaded user is also required. After a restore with
        // no saved "fb_id", this is false.
        return mFB != null && mFB.isSessionValid() && this.mCurrentFbUser != null;
    }

    @Override
    public String getAccessToken() {
        // Token is returned only when the full session check passes. hasCachedAccessToken reports
        // a token regardless of validity or user.
        return mFB != null && this.isSessionValid() ? mFB.getAccessToken() : null;
    }

    @Override
    public long getAccessExpires() {
        // 0 when init() has not run.
        return mFB != null ? mFB.getAccessExpires() : 0;
    }

    @Override
    public void setUseExtendedPermissions(boolean useExtendedPermissions) {
        mUseExtendedPermissions = useExtendedPermissions;
    }

    @Override
    public boolean hasCachedAccessToken() {
        return mFB != null ? mFB.getAccessToken() != null : false;
    }

    @Override
    public boolean saveSession(Context context) {
        // Get the SharedPreferences Editor
        SharedPreferences.Editor prefEditor = context
                .getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
                .edit();

        prefEditor.putString("access_token", mFB.getAccessToken());
        // Stores the value from getAccessExpires under "expires_in". restoreSession reads it back
        // into setAccessExpires, so the two must stay paired.
        prefEditor.putLong("expires_in", mFB.getAccessExpires());

        // Without a user, only the token and expiry are written; previously saved user fields are
        // left as they were.
        if (mCurrentFbUser != null) {
            prefEditor.putLong("fb_id", mCurrentFbUser.getId());
            prefEditor.putString("email", mCurrentFbUser.getEmail());
            prefEditor.putString("first_name", mCurrentFbUser.getFirstName());
            prefEditor.putString("last_name", mCurrentFbUser.getLastName());
            prefEditor.putString("gender", mCurrentFbUser.getGender());
            prefEditor.putString("birthday", mCurrentFbUser.getBirthday());
        }

        // Commit the changes
        return prefEditor.commit();
    }

    @Override
    public boolean restoreSession(Context context) {
        // Get the saved SharedPreferences file
        SharedPreferences savedSession = context
                .getSharedPreferences("facebook-session", Context.MODE_PRIVATE);

        mFB.setAccessToken(savedSession.getString("access_token", null));
        mFB.setAccessExpires(savedSession.getLong("expires_in", 0));

        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "restoreSession: " + mFB.isSessionValid());

        // Try to load the user information
        long facebookId = savedSession.getLong("fb_id", -1);
        String firstName = savedSession.getString("first_name", null);
        String lastName = savedSession.getString("last_name", null);
        String email = savedSession.getString("email", null);
        String gender = savedSession.getString("gender", null);
        String birthday = savedSession.getString("birthday", null);

        // If we have a user ID, then lets set it up.
        if (facebookId != -1) {
            // Create the user
            this.mCurrentFbUser = new FacebookUser();
            this.mCurrentFbUser.setInfo(facebookId, firstName, lastName, email, gender, birthday);
        }

        // Reflects the token only, not whether a user was restored.
        return mFB.isSessionValid();
    }

    @Override
    public void clearSession(Context context) {
        // Get the SharedPreferences Editor
        SharedPreferences.Editor prefEditor = context
                .getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
                .edit();

        // Also removes "last_updated", so the next unforced refresh runs.
        prefEditor.clear();
        prefEditor.commit();
    }

    @Override
    public boolean extendAccessTokenIfNecessary(final Activity activity, final Facebook.ServiceListener serviceListener, boolean force) {
        Facebook.ServiceListener parsingListener = new Facebook.ServiceListener() {
            @Override
            public void onComplete(Bundle values) {
                // Falls back to the current expiry when the response omits "expires_in". The token
                // is replaced only when one is returned.
                DefaultFacebookManager.this.mFB.setAccessExpires(values.getLong("expires_in",
                        DefaultFacebookManager.this.getAccessExpires()));

                String token = values.getString("access_token");

                if (token != null) {
                    DefaultFacebookManager.this.mFB.setAccessToken(token);
                }

                // Route the results from the original listener to make this service listener compatible
                serviceListener.onComplete(values);
            }

            @Override
            public void onFacebookError(FacebookError e) {
                // Route the error from the original listener to make this service listener compatible
                serviceListener.onFacebookError(e);
            }

            @Override
            public void onError(Error e) {
                // Route the error from the original listener to make this service listener compatible
                serviceListener.onError(e);
            }
        };

        // Returns false when init() has not run, and the service listener is then never called.
        // force always extends; otherwise the SDK decides.
        return mFB != null ? (force ? mFB.extendAccessToken(activity, parsingListener) : mFB.extendAccessTokenIfNeeded(activity, parsingListener)) : false;
    }

    @Override
    public void postMessageToFriendsWall(long targetId, String message) {
        // Graph path for the target's feed, e.g. 12345 gives "12345/feed". The base listener
        // ignores the result.
        String friendsFeed = Long.toString(targetId) + "/feed";
        Bundle params = new Bundle();
        params.putString("message", message);

        // Make the request
        BaseFacebookRequestListener listener = new BaseFacebookRequestListener();
        AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(mFB);
        fbRunner.request(friendsFeed, params, "POST", listener, null);
    }

    @Override
    public void postToWallDialog(Activity activity) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        mFB.dialog(activity, "stream.publish", listener);
    }

    @Override
    public void postToWallDialog(Activity activity, String message) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        Bundle params = new Bundle();
        params.putString("attachment", message);
        mFB.dialog(activity, "stream.publish", params, listener);
    }

    @Override
    public void postToFriendsWallDialog(Activity activity, long friend_uid) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        Bundle params = new Bundle();
        params.putString("target_id", Long.toString(friend_uid));
        mFB.dialog(activity, "stream.publish", params, listener);
    }

    @Override
    public void postToFriendsWallDialog(Activity activity, long friend_uid, String message) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        Bundle params = new Bundle();
        params.putString("target_id",  Long.toString(friend_uid));
        params.putString("attachment", message);
        mFB.dialog(activity, "stream.publish", params, listener);
    }
   /**
    * Clear all of the old Facebook game notifications.
    */
    @Override
    public void clearGameNotifications(final long gameId){
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFB);
        asyncRunner.request("me/apprequests", new Bundle(), new AsyncFacebookRunner.RequestListener(){
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook",e);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook",e);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook",e);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook",e);
            }


            @Override
            public void onComplete(String responce, Object state) {
                try {
                    JSONObject parsedResp = Util.parseJson(responce);
                    if (ToyboxConstants.DEBUG_MODE) Log.v(LOG_TAG, parsedResp.toString());
                    JSONArray arr = parsedResp.getJSONArray("data");
                    for(int currRequest = 0; currRequest < arr.length(); currRequest++){
                        JSONObject obj = arr.getJSONObject(currRequest);
                        // is this from our app?
                        String appID = obj.getJSONObject("application").getString("id");
                        // Only requests from this app that carry a "data" field are considered. It
                        // is a JSON string parsed a second time.
                        if (appID.equals(mFbAppId) && obj.has("data")){
                            JSONObject payload = Util.parseJson(obj.getString("data"));
                            long gId = Long.parseLong(payload.getString("game_id"));
                            if (gId == gameId){
                                String requestType = payload.getString("request_type");
                                if(requestType.equals("turn_notification")){
                                    String reqID = obj.getString("id");
                                    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFB);
                                    // Each matching turn notification is deleted with its own
                                    // request. Failures are ignored and the outer request state is
                                    // passed through.
                                    asyncRunner.request(reqID, new Bundle(),"DELETE", new AsyncFacebookRunner.RequestListener(){
                                        @Override
                                        public void onMalformedURLException(MalformedURLException e, Object state) {
                                            // unlike getting the notifications failing to clear them is not a critical failure.
                                        }

                                        @Override
                                        public void onIOException(IOException e, Object state) {
                                            // unlike getting the notifications failing to clear them is not a critical failure.
                                        }

                                        @Override
                                        public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                            // unlike getting the notifications failing to clear them is not a critical failure.
                                        }

                                        @Override
                                        public void onFacebookError(FacebookError e, Object state) {
                                            // unlike getting the notifications failing to clear them is not a critical failure.
                                        }

                                        @Override
                                        public void onComplete(String response, Object state) {
                                            // Nothing to be done with this.
                                        }
                                    }, state);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse JSON",e);
                } catch (FacebookError e) {
                    Log.e(LOG_TAG, "Failed to parse JSON",e);
                }
            }
        });
        }

    @Override
    public Bitmap getFBImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener) {
        return mFacebookImageHandler.fetchFriendImage(context, fbid, findFile, noDownload, listener, mCurrentFbUser);
    }

    @Override
    public Bitmap getFBImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener, boolean defaultReturn) {
        return mFacebookImageHandler.fetchFriendImage(context, fbid, findFile, noDownload, listener, mCurrentFbUser, defaultReturn);
    }

    public Bitmap getCurrentUserFBImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener) {
        // Same lookup as getFBImage, with defaultReturn fixed to false.
        return mFacebookImageHandler.fetchFriendImage(context, fbid, findFile, noDownload, listener, mCurrentFbUser, false);
    }

    @Override
    public void resetImageHandler(Context context, boolean fullReset) {
        mFacebookImageHandler.clearCache(context, fullReset);
    }

    /***********************************************************************************
     * Private Methods
     ***********************************************************************************/

    private static boolean needsRefresh(Context context) {
        // Refresh if the last refresh is more than four hours ago
        boolean needsRefresh = false;
        SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        long lastUpdated = prefs.getLong("last_updated", 0);
        // 14400000 ms is 4 × 60 × 60 × 1000, four hours. A missing "last_updated" reads as 0, so
        // the first unforced check always refreshes.
        if (System.currentTimeMillis() - lastUpdated > 14400000L) needsRefresh = true;

        return needsRefresh;
    }

    private void fetchOrUpdateCurrentUserInfo(final Context context, final SimpleFacebookListener appListener) {
        // Tell anyone listening that we are refreshing
        mIsRefreshing = true;

        Bundle getInfoBundle = new Bundle();
        getInfoBundle.putString("fields", "id,first_name,last_name,email,friends,gender,birthday");

        mZTrackLoadFacebookFriendsTime = System.currentTimeMillis();

        // AsyncFacebookRunner delivers callbacks on its own worker thread, not the UI thread.
        // Listeners passed in must not touch views directly.
        new AsyncFacebookRunner(mFB).request("me", getInfoBundle, new BaseFacebookRequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                try {
                    super.onComplete(response, state);

                    // Inside the outer try, so an exception from analytics reports onError to the
                    // listener. The elapsed time is reported in whole seconds by integer division,
                    // e.g. 2500 ms becomes "2".
                    Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "load_facebook_friends", "time_to_respond", null, null,
                        String.valueOf((System.currentTimeMillis() - mZTrackLoadFacebookFriendsTime) / 1000), null);

                    // Update the information
                    try {
                        // parseUser catches its own errors and returns null. A failed parse
                        // therefore replaces any previous user with null rather than throwing
                        // here.
                        mCurrentFbUser = DefaultFacebookManager.parseUser(response);
                    } catch (Exception e) {
                        if (ToyboxConstants.DEBUG_MODE)
                            Log.w(LOG_TAG, "Error parsing user: " + e);
                        else
                            Toybox.getLogManager().add("Error when parsing facebook user information (Exception): " + e.getLocalizedMessage());
                    }

                    // Download the user image
                    downloadCurrentUserImage(String.valueOf(mCurrentFbUser.getId()));

                    // Reference the user in memory.
                    final FacebookUser currentFbUserRef = mCurrentFbUser;

                    if (currentFbUserRef == null) {
                        mIsRefreshing = false;
                        // The current user is null, call the fail
                        if (appListener != null) appListener.onError();
                    } else {
                        // Save all of their information locally so if the server doesn't respond
                        // they can play again.
                        saveSession(context);

                        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, String.format("Updated Facebook User: %s", currentFbUserRef));

                        Bundle bundle = new Bundle();
                        // Legacy REST method call; the response is a bare array of ids, parsed by
                        // parseAppFriends.
                        bundle.putString("method", "friends.getAppUsers");
                        new AsyncFacebookRunner(mFB).request(bundle, new BaseFacebookRequestListener() {
                            @Override
                            public void onComplete(String response, Object state) {
                                super.onComplete(response, state);
                                currentFbUserRef.setAppFriends(parseAppFriends(response));
                                mIsRefreshing = false;

                                if (appListener != null) appListener.onSuccess();
                            }


                            @Override
                            public void respondToError() {
                                mIsRefreshing = false;
                                if (appListener != null) appListener.onError();
                            }
                        });
                    }
                } catch (Exception e) {
                    mIsRefreshing = false;
                    if (appListener != null) appListener.onError();
                }

            }

            @Override
            public void respondToError() {
                mIsRefreshing = false;
                if (appListener != null) appListener.onError();
            }
        });
    }

    private synchronized void downloadCurrentUserImage(String fbid) {
        try {
            // Build the picture url for the given ID
            URL url = new URL("http://graph.facebook.com/" + fbid + "/picture");
            // A blocking network read on the calling thread. The method is synchronized, so
            // concurrent calls download one at a time. BitmapFactory returns null for undecodable
            // data, which is then stored on the user.
            Bitmap downloadedImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            mCurrentFbUser.setBitmap(downloadedImage);
        } catch (Exception e) {
            if (ToyboxConstants.DEBUG_MODE)
                Log.e(LOG_TAG, "Error downloading current user facebook image",e);
            else
                Toybox.getLogManager().add("Error downloading current user facebook image (Exception): " + e.getLocalizedMessage());
        }
    }

    private static FacebookUser parseUser(String userJson) {
        FacebookUser facebookUser = null;

        try {
            JSONObject json = Util.parseJson(userJson);

            String fname = json.getString("first_name");
            String lname = json.getString("last_name");
            Long fid = json.getLong("id");
            String email = json.getString("email");
            String gender = json.getString("gender");
            // Birthday is optional and defaults to "". first_name, last_name, id and email are
            // read with getString/getLong, as is gender. A missing one throws, and the whole user
            // parses to null.
            String birthday = "";
            if (json.has("birthday")) {
                birthday = json.getString("birthday");
            }
            List<FacebookFriend> friends = null;

            // In token-only mode the friends list stays null and is set as null on the user.
            if (!mTokenOnlyMode) {
                json = json.optJSONObject("friends");
                // No "friends" object leaves the list null. A "friends" object without "data"
                // gives an empty list.
                if (json != null) {
                    JSONArray jsonArray = json.optJSONArray("data");

                    // Create the List
                    if (jsonArray != null) {
                        friends = new ArrayList<FacebookFriend>(jsonArray.length());

                        //Loop through the array and build the user objects
                        for (int i = 0, j = jsonArray.length();i < j; i++) {
                            // Each friend entry needs both "name" and "id". One bad entry fails
                            // the whole user parse.
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String fb_name = jsonObject.getString("name");
                            Long fb_id = jsonObject.getLong("id");
                            if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "FB Friend JSON = " + jsonObject);
                            friends.add(new FacebookFriend(fb_id, fb_name));
                        }

                        Collections.sort(friends, FacebookFriend.ALPHA_ORDER_COMPARATOR);
                    } else {
                        friends = new ArrayList<FacebookFriend>(0);
                    }
                }
            }

            facebookUser = new FacebookUser();
            facebookUser.setInfo(fid, fname, lname, email, gender, birthday);
            facebookUser.setFacebookFriends(friends);

        } catch (FacebookError e) {
            if (ToyboxConstants.DEBUG_MODE)
                Log.e(LOG_TAG, "Error when parsing my facebook information (FBError)", e);
            else
                Toybox.getLogManager().add("Error when parsing my facebook information (FBError): " + e.getLocalizedMessage());
        } catch (Exception e) {
            if (ToyboxConstants.DEBUG_MODE)
                Log.e(LOG_TAG, "Error when parsing my facebook information", e);
            else
                Toybox.getLogManager().add("Error when parsing my facebook information (Exception): " + e.getLocalizedMessage());
        }

        // Null on any parse failure; callers treat a null user as an error.
        return facebookUser;
    }

    private List<FacebookFriend> parseAppFriends(String response) {
        // From here we should get a list of facebook friends that have the same fbAppID
        List<FacebookFriend> appFriends = null;

        // If we are in token only mode, then don't bother trying to parse this
        if (!mTokenOnlyMode) {
            try {
                // Strip all of the returned JSON down to a recognized CSV format
                String[] idStrings = response.replaceAll("[\\[\\]\\s]", "").split(",");

                // Initialize the ArrayList
                appFriends = new ArrayList<FacebookFriend>(idStrings.length);

                // For each parsed item, if it's a number -> look up the matching friend
                for (String idString : idStrings) {
                    // Sanity Check
                    if (idString.trim().length() == 0) continue;

                    try {
                        long friendId = Long.parseLong(idString);

                        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, String.format("Application friend id: %d", friendId));

                        // Append the friend to the list.
                        FacebookFriend appFriend = mCurrentFbUser.getFacebookFriendById(friendId);
                        if (appFriend != null) appFriends.add(appFriend);
                    } catch (NumberFormatException nfe) {
                        // Non-numeric items are skipped rather than failing the whole list. An
                        // error object in the response yields no friends.
                        if (ToyboxConstants.DEBUG_MODE) Log.w(LOG_TAG, String.format("Application friend id failed to parse %s",idString));
                    }
                }

                // Sort the list, this sorts by name
                Collections.sort(appFriends, FacebookFriend.ALPHA_ORDER_COMPARATOR);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error when parsing app friends information", e);
                Toybox.getLogManager().add("Error when parsing my facebook friends information (Exception): " + e.getLocalizedMessage());
            }
        }

        // Null in token-only mode. If an exception occurs mid-loop, this is whatever list was
        // collected before it, unsorted.
        return appFriends;
    }

}
