/*
 * One callback per outcome of FacebookManager.validateSession; the two error callbacks separate a
 * refused session from a network failure.
 */
package com.meldelix.toybox.facebook.listeners;

import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Outcome of validateSession.
 */
public interface FacebookSessionListener {
    public void onSessionValid();

    /** missingPermissions: the required permissions the session lacks, never empty. */
    public void onSessionMissingPermissions(ArrayList<String> missingPermissions);

    /** Facebook refused the session; log in again. */
    public void onSessionInvalid(FacebookError e);

    /** Facebook could not be reached; the session may still be good. */
    public void onError(IOException e);
}
