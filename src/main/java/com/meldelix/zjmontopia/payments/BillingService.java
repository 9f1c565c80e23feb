/*
 * Works in two roles. Used directly by the activity, setContext must come first, so the instance
 * has the base context it otherwise lacks before Market.bind is handed this.
 * checkBillingSupported, requestPurchase and restoreTransactions then call the Market
 * synchronously and pass its integer answer, as a ResponseCode, to ResponseHandler. Started as a
 * service, it only parses one purchase-state broadcast's signed data and then stops itself.
 */
package com.meldelix.zjmontopia.payments;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.meldelix.sdk.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Market;

/**
 * The app's side of the Market's in-app billing. The activity uses an instance as a plain object
 * (setContext, then the requests), whose answers go to ResponseHandler. The Market's purchase-state
 * changes start it as a service through BillingReceiver.
 */
public class BillingService extends Service {
    private static final String TAG = BillingService.class.getSimpleName();

    private Market mMarket;

    /**
     * A purchase of one item. The Market's answer comes back as the response code; a purchase that
     * went through is reported later as a purchase state change.
     */
    public class RequestPurchase {
        public final String mItemId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            mItemId = itemId;
            mDeveloperPayload = developerPayload;
        }

        /**
         * Returns true whatever code the Market gives; only ResponseHandler learns the code.
         */
        boolean run() {
            int responseCode = bindToMarket().requestPurchase(mItemId, mDeveloperPayload);
            // valueOf treats the code as a position in ResponseCode, so 0 becomes RESULT_OK and 1
            // becomes RESULT_USER_CANCELED.
            ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(responseCode));
            return true;
        }
    }

    /**
     * Asks the Market for every item this user owns; they come back as purchase state changes.
     */
    public class RestoreTransactions {

        boolean run() {
            int responseCode = bindToMarket().restoreTransactions();
            ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(responseCode));
            return true;
        }
    }

    public void setContext(Context context) {
        // A second call on the same instance throws IllegalStateException, because a
        // ContextWrapper accepts its base context only once.
        attachBaseContext(context);
    }

    // Binds on first use and again after unbind.
    private Market bindToMarket() {
        if (mMarket == null) {
            mMarket = Market.bind(this);
        }
        return mMarket;
    }

    public void unbind() {
        mMarket = null;
    }

    /**
     * The answer also goes to the registered observer's onBillingSupported.
     */
    public boolean checkBillingSupported() {
        int responseCode = bindToMarket().checkBillingSupported();
        // Only RESULT_OK counts as supported. Any other code, such as RESULT_BILLING_UNAVAILABLE,
        // gives false both in the return value and in what ResponseHandler passes on.
        boolean supported = Consts.ResponseCode.valueOf(responseCode) == Consts.ResponseCode.RESULT_OK;
        ResponseHandler.checkBillingSupportedResponse(supported);
        return supported;
    }

    /**
     * Returns true once the request has been sent to the Market.
     */
    public boolean requestPurchase(String itemId, String developerPayload) {
        return new RequestPurchase(itemId, developerPayload).run();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with another action, is skipped, but this start is still stopped.
        if (intent != null && Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        }
        // stopSelf with this startId stops the service only if no later start has arrived, so
        // overlapping broadcasts are each processed. START_NOT_STICKY means the system does not
        // recreate the service after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Each order of the signed data is one item, reported with its state to ResponseHandler.
     */
    private void purchaseStateChanged(String signedData) {
        try {
            // If the signed data has no orders array, or an order lacks purchaseState, productId
            // or purchaseTime, a JSONException is thrown and the loop ends, so later orders are
            // not reported.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                // Each order is reported as a quantity of one; a missing developerPayload becomes
                // an empty string.
                ResponseHandler.purchaseResponse(purchaseState, order.getString("productId"), 1, order.getLong("purchaseTime"),
                        order.optString("developerPayload"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse the signed purchase data", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service works through onStartCommand or as a plain object.
        return null;
    }
}
