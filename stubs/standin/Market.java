package standin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Market's in-app billing service, the billing host that the app binds to. It
 * answers as for an unpaid user: a purchase comes back RESULT_USER_CANCELED and nothing is owned,
 * unless a test's own call makes an item owned or the next purchase succeed or fail. Purchase
 * state changes go out as the Market sends them: a PURCHASE_STATE_CHANGED broadcast whose signed
 * data is the JSON of the orders.
 */
public final class Market {
	private static final String TAG = "Market";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ERROR = 6;

	private static final int PURCHASED = 0;

	private static boolean sBillingSupported = true;
	// The answer to the next purchase; null answers as the user canceling.
	private static Integer sNextPurchase;
	// productId -> the order that made it owned.
	private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();
	private static int sOrderCount;

	private final Context mContext;

	private Market(Context context) {
		mContext = context;
	}

	public static Market bind(Context context) {
		return new Market(context);
	}

	public int checkBillingSupported() {
		return sBillingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * Unlike the Market, which answers with a purchase intent to launch and reports the outcome
	 * later, this returns the outcome code directly.
	 */
	public int requestPurchase(String productId, String developerPayload) {
		if (!sBillingSupported) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		Integer answer = sNextPurchase;
		sNextPurchase = null;
		if (answer == null) {
			return RESULT_USER_CANCELED;
		}
		if (answer == RESULT_OK) {
			JSONObject order = order(productId, developerPayload);
			sOwned.put(productId, order);
			sendPurchaseStateChanged(Collections.singleton(order));
		}
		return answer;
	}

	public int restoreTransactions() {
		if (!sBillingSupported) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		if (!sOwned.isEmpty()) {
			sendPurchaseStateChanged(sOwned.values());
		}
		return RESULT_OK;
	}

	// Calls a test may make.

	public static void setBillingSupported(boolean supported) {
		sBillingSupported = supported;
	}

	/** The user owns the item as if bought now with this payload. */
	public static void own(String productId, String developerPayload) {
		sOwned.put(productId, order(productId, developerPayload));
	}

	/** RESULT_OK makes the next purchase go through; another code makes it fail with that code. */
	public static void answerNextPurchase(int responseCode) {
		sNextPurchase = responseCode;
	}

	/** Back to the unpaid user: billing supported, nothing owned, purchases canceled. */
	public static void reset() {
		sBillingSupported = true;
		sNextPurchase = null;
		sOwned.clear();
	}

	private static JSONObject order(String productId, String developerPayload) {
		try {
			sOrderCount++;
			JSONObject order = new JSONObject();
			order.put("orderId", "order-" + sOrderCount);
			order.put("productId", productId);
			order.put("purchaseTime", System.currentTimeMillis());
			order.put("purchaseState", PURCHASED);
			order.put("developerPayload", developerPayload);
			return order;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendPurchaseStateChanged(Collection<JSONObject> orders) {
		try {
			JSONObject data = new JSONObject();
			JSONArray list = new JSONArray();
			for (JSONObject order : orders) {
				// Orders go only to the app that asked, so they carry its package name.
				list.put(new JSONObject(order.toString()).put("packageName", mContext.getPackageName()));
			}
			data.put("orders", list);
			String signedData = data.toString();
			Log.i(TAG, "PURCHASE_STATE_CHANGED " + signedData);

			// Unlike the Market, this broadcast comes straight away rather than after
			// IN_APP_NOTIFY and GET_PURCHASE_INFORMATION, carries no inapp_signature extra, and
			// its data has no nonce and its orders no notificationId.
			Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			intent.setPackage(mContext.getPackageName());
			intent.putExtra("inapp_signed_data", signedData);
			mContext.sendBroadcast(intent);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
