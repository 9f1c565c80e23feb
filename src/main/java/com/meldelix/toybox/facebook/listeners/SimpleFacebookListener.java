/*
 * Plain success-or-error callback that carries no data.
 */
package com.meldelix.toybox.facebook.listeners;

public interface SimpleFacebookListener {
    public void onSuccess();

    public void onError();
}
