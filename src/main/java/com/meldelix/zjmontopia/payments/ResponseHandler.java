/*
 * Logs each billing result under TAG and forwards it to the one observer held in a static field.
 * register and unregister set that field, and the package-private forwarders read it. Each
 * forwarder checks the field for null before calling the observer, so with no observer a result is
 * only logged.
 */
package com.meldelix.zjmontopia.payments;

import com.meldelix.sdk.util.Log;

/**
 * Passes billing results to the one registered PurchaseObserver. Results that arrive while none
 * is registered are dropped.
 */
public class ResponseHandler {
    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * Static, so a single observer serves every caller in the process and stays until unregister
     * clears it or register replaces it.
     */
    private static PurchaseObserver sPurchaseObserver;

    // A later registration replaces the earlier observer.
    public static void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    // Only the observer still registered is removed, so a newer registration stays.
    public static void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static void checkBillingSupportedResponse(boolean supported) {
        Log.d(TAG, "billing supported: " + supported);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    static void purchaseResponse(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
        Log.d(TAG, "purchase state " + purchaseState + " for " + itemId);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
        }
    }

    /**
     * The two responseCodeReceived overloads are chosen by the request's static type, and each
     * calls a different observer callback.
     */
    static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // request must not be null, because its mItemId is read for the log even when no observer
        // is registered.
        Log.d(TAG, "request purchase " + request.mItemId + ": " + responseCode);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        Log.d(TAG, "restore transactions: " + responseCode);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }
}
