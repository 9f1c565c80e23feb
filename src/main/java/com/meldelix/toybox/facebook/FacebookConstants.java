/*
 * Permission lists for Facebook login; the extended list is the basic list plus offline_access.
 */
package com.meldelix.toybox.facebook;

public class FacebookConstants {
    /** Asked for at login; validateSession reports any of these the session lacks. */
    public static final String[] FB_AUTHORIZATION_PERMISSIONS = { "email", "user_birthday", "publish_stream" };

    /** Asked for at login after setUseExtendedPermissions(true). */
    public static final String[] FB_AUTHORIZATION_PERMISSIONS_EXTENDED = { "email", "user_birthday", "publish_stream", "offline_access" };
}
