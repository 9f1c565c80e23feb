/*
 * Contract for the Facebook layer a game calls: setup and login, refreshing the user's info, wall
 * posts and app requests, session validation and persistence, and profile pictures. Outcomes
 * mostly arrive through the listener types in the listeners package; validateSession's four
 * possible results, for example, are FacebookSessionListener's four callbacks.
 */
package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.android.Facebook;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.FacebookSessionListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookResponseListener;

/**
 * The Facebook session, user and posting calls that a game uses.
 */
public interface FacebookManager {
    public void init(Context context, String facebookAppId);

    public void setForceDialogBasedAuth(boolean forceDialog);

    public boolean forceDialogBasedAuth();

    /**
     * The outcome arrives through FacebookLoginListener.
     */
    public void login(Activity activity, FacebookLoginListener appListener);

    /**
     * Its parameters match those of Activity.onActivityResult.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data);

    public void refreshCurrentUserInfo(Context context, SimpleFacebookListener listener);

    public void refreshCurrentUserInfo(Context context, SimpleFacebookListener listener, boolean forceRefresh);

    public boolean isRefreshing(Context context);

    public void logout(Context context, SimpleFacebookListener appListener);

    public FacebookUser getCurrentFacebookUser();

    public void postFeedMessageToWall(Activity activity, String message);

    public void postFeedMessageToFriendsWall(Activity activity, long friend_uid, String message);

    public void postFeedMessageToFriendsWall(Activity activity, long friend_uid, String message, String link, String linkTitle);

    public void makeAppRequest(Activity activity, long recipient_id, String message, String title, SimpleFacebookListener listener);

    /**
     * Unlike the single-recipient form above, these report through SimpleFacebookResponseListener,
     * whose onSuccess receives the dialog's returned Bundle.
     */
    public void makeAppRequest(Activity activity, String message, String title, SimpleFacebookResponseListener listener);

    public void makeAppRequest(Activity activity, String message, String title, SimpleFacebookResponseListener listener, String recipient_group);

    public void validateSession(FacebookSessionListener listener);

    public boolean isSessionValid();

    public String getAccessToken();

    public long getAccessExpires();

    /**
     * Chooses between FB_AUTHORIZATION_PERMISSIONS and the extended list, which differs only by
     * adding offline_access.
     */
    public void setUseExtendedPermissions(boolean useExtendedPermissions);

    public boolean hasCachedAccessToken();

    public boolean saveSession(Context context);

    public boolean restoreSession(Context context);

    public void clearSession(Context context);

    public boolean extendAccessTokenIfNecessary(Activity activity, Facebook.ServiceListener serviceListener, boolean force);

    public void postMessageToFriendsWall(long targetId, String message);

    public void postToWallDialog(Activity activity);

    public void postToWallDialog(Activity activity, String message);

    public void postToFriendsWallDialog(Activity activity, long friend_uid);

    public void postToFriendsWallDialog(Activity activity, long friend_uid, String message);

    public void clearGameNotifications(long gameId);

    /**
     * Takes the same findFile, noDownload and listener flags as
     * FacebookImageHandler.fetchFriendImage; this form leaves out defaultReturn, which the next
     * one adds.
     */
    public Bitmap getFBImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener);

    public Bitmap getFBImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener, boolean defaultReturn);

    /**
     * Its context and fullReset match the parameters of FacebookImageHandler.clearCache.
     */
    public void resetImageHandler(Context context, boolean fullReset);
}
