/*
 * Default Facebook.DialogListener: success, cancel and dismiss are logged only in debug mode,
 * while a Facebook error is always logged and handed to respondToError. Subclasses override
 * respondToError for a single failure hook, or override any callback.
 */
package com.meldelix.toybox.facebook.listeners;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.ToyboxConstants;

/**
 * A dialog listener that only logs; override what matters. Facebook errors go to respondToError.
 */
public class BaseFacebookDialogListener implements Facebook.DialogListener {
    private static final String LOG_TAG = "FacebookDialogListener";

    @Override
    public void onComplete(Bundle values) {
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Dialog complete: " + values);
    }

    @Override
    public void onFacebookError(FacebookError e) {
        Log.w(LOG_TAG, "Dialog failed", e);
        respondToError();
    }

    @Override
    public void onCancel() {
        // Cancelling does not count as a failure; respondToError is not called.
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Dialog cancelled");
    }

    @Override
    public void onDialogDismissed() {
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Dialog dismissed");
    }

    /**
     * Called once for any failure of the dialog.
     */
    public void respondToError() {
    }
}
