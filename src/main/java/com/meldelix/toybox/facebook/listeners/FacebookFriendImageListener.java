/*
 * Callback from FacebookImageHandler when a download finishes and decodes; failures are not
 * reported.
 */
package com.meldelix.toybox.facebook.listeners;

import android.graphics.Bitmap;

public interface FacebookFriendImageListener {
    /** A downloaded picture, called on the download's thread. */
    public void onFriendImageLoaded(long fbid, Bitmap image);
}
