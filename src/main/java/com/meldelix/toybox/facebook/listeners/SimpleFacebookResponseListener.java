/*
 * Success-or-error callback whose success carries the dialog's result Bundle.
 */
package com.meldelix.toybox.facebook.listeners;

import android.os.Bundle;

public interface SimpleFacebookResponseListener {
    /** values: what the dialog returned. */
    public void onSuccess(Bundle values);

    public void onError();
}
