/*
 * Default AsyncFacebookRunner.RequestListener that sends its four failure callbacks (I/O, file not
 * found, malformed URL, Facebook error) to one warning log and respondToError. A completed
 * response is logged only in debug mode, and the state object passed with each request is ignored.
 */
package com.meldelix.toybox.facebook.listeners;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.ToyboxConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A request listener that only logs; override what matters. Every kind of failure goes to
 * respondToError.
 */
public class BaseFacebookRequestListener implements AsyncFacebookRunner.RequestListener {
    private static final String LOG_TAG = "FacebookRequestListener";

    @Override
    public void onComplete(String response, Object state) {
        // Only in debug mode is the whole response text written to the log.
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Request complete: " + response);
    }

    @Override
    public void onIOException(IOException e, Object state) {
        Log.w(LOG_TAG, "Request failed", e);
        respondToError();
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.w(LOG_TAG, "Request failed", e);
        respondToError();
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.w(LOG_TAG, "Request failed", e);
        respondToError();
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        Log.w(LOG_TAG, "Request failed", e);
        respondToError();
    }

    /**
     * Called once for any failure of the request.
     */
    public void respondToError() {
    }
}
