/*
 * Subclasses implement the four callbacks, and ResponseHandler calls the package-private post
 * methods. Each post method captures its arguments and posts a Runnable to the handler, so the
 * callback runs later on the handler's thread rather than inside the caller's call.
 */
package com.meldelix.zjmontopia.payments;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing results that ResponseHandler dispatches. Each callback runs through the
 * handler given here, so on the thread that owns it (the activity's main thread).
 */
public abstract class PurchaseObserver {
    /**
     * The handler decides which thread the callbacks run on; a Handler created on the main thread
     * gives main-thread callbacks.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    /**
     * The request lets a subclass tell which purchase the code belongs to, through its item id and
     * payload.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    void postBillingSupported(final boolean supported) {
        // The posted Runnable runs after the work already queued on the handler's thread, even
        // when the caller is on that thread.
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime,
            final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
