/*
 * Forwards in-app billing callbacks to the ZJCardActivity singleton: whether billing is supported,
 * completed purchases, and failed or cancelled purchase requests. Only the PURCHASED state is
 * passed on; other purchase states are dropped. A RESULT_OK request response and every
 * restore-transactions response are ignored.
 */
package com.meldelix.zjmontopia.payments;

import android.os.Handler;

import com.meldelix.zjmontopia.ZJCardActivity;

public class ZJCardPurchaseObserver extends PurchaseObserver {
    private static final String TAG = ZJCardPurchaseObserver.class.getSimpleName();

    public ZJCardPurchaseObserver(Handler handler) {
        // The activity is fetched through ZJCardActivity.getInstance() at construction, so that
        // instance must already exist before this observer is built.
        super(ZJCardActivity.getInstance(), handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        ZJCardActivity.getInstance().setBillingSupported(supported);

    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            ZJCardActivity.getInstance().onPurchaseCompleted(itemId, quantity, purchaseTime, developerPayload);
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // RESULT_OK does nothing here; a user cancel gets its own callback, and every other code
        // shows the purchase error dialog.
        if (responseCode != Consts.ResponseCode.RESULT_OK) {
            if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                ZJCardActivity.getInstance().onPurchaseUserCanceled();
            } else {
                ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_PURCHAGE_ERROR);
            }
        }
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
    }
}
