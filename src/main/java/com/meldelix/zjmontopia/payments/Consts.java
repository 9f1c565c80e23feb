/*
 * Shared names for the billing broadcast's action and its signed-data extra, used by both
 * BillingReceiver and BillingService, plus two enums that turn the Market's integers into
 * constants.
 */
package com.meldelix.zjmontopia.payments;

/**
 * The Market billing protocol's values: response codes and purchase states are sent as their
 * position in these enums.
 */
public class Consts {
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            // Overloads the enum's built-in valueOf(String) with a position lookup: 4 gives
            // RESULT_ITEM_UNAVAILABLE, and an index outside 0 to 6 throws
            // ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            // 0, 1 and 2 give PURCHASED, CANCELED and REFUNDED; any other index throws
            // ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }
}
