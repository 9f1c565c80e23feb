/*
 * Only purchase-state broadcasts are handled: the signed data is copied onto an explicit intent
 * for BillingService, which parses it in onStartCommand and then stops. Broadcasts with other
 * actions are ignored.
 */
package com.meldelix.zjmontopia.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's billing receiver. ZenvivikReceiver forwards the Market's billing broadcasts here; a
 * purchase state change is handed, with its signed data, to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
            // The action is kept on the new intent because onStartCommand checks it.
            Intent service = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
            service.setClass(context, BillingService.class);
            service.putExtra(Consts.INAPP_SIGNED_DATA, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            context.startService(service);
        }
    }
}
