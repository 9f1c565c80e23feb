/*
 * Extends the success and error callbacks with cancel, dialog dismissal and the early connect
 * notice.
 */
package com.meldelix.toybox.facebook.listeners;

/**
 * Login outcome. onInitialConnect comes when Facebook accepts the login, before the user is
 * fetched; then onSuccess or onError.
 */
public interface FacebookLoginListener extends SimpleFacebookListener {
    public void onCancel();

    public void onInitialConnect();

    public void onDialogDismissed();
}
