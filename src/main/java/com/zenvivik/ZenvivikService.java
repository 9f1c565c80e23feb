/*
 * Each start command carries one action. An install referrer or purchase state change is written
 * to ReferrerDatabase and handed at once to a ReferrerSender or BillingSender thread. The senders
 * report back through further start commands. A completion action marks the matching install or
 * billing row sent. The boot action resends the newest install row unless that version was already
 * sent. Each command opens its own ReferrerDatabase, and START_NOT_STICKY means the system does
 * not recreate the service after a kill just to deliver a null intent.
 */
package com.zenvivik;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the installs and purchases that ZenvivikReceiver hands over, starts the senders that
 * post them to the tracker, marks what they delivered, and tells the registered listener each
 * outcome the senders report.
 */
public class ZenvivikService extends Service {

	// Intent actions from ZenvivikReceiver
	private static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String PURCHASE_STATE_CHANGED_ACTION = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Intent actions from ReferrerSender and BillingSender
	private static final String SEND_COMPLETED_ACTION = "com.zenvivik.action.SEND_COMPLETED";
	private static final String APP_BOOTED_ACTION = "com.zenvivik.action.APP_BOOTED";
	private static final String SEND_BILLING_COMPLETED_ACTION = "com.zenvivik.action.SEND_BILLING_COMPLETED";

	static String TAG = ZenvivikService.class.getCanonicalName();

	/**
	 * Static, so a listener set once serves every instance of the service; while it is null, the
	 * senders' outcomes are only recorded.
	 */
	static MessageListener listener = null;

	public static void setMessageListener(MessageListener messageListener) {
		listener = messageListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The service keeps nothing between commands, so it stops itself a minute after it came up;
	 * the next command starts it again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		new ServiceStopper(this).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, changes nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;

		ReferrerDatabase database = new ReferrerDatabase(this);

		if (INSTALL_REFERRER_ACTION.equals(action)) {
			recordInstall(database, intent);
		} else if (PURCHASE_STATE_CHANGED_ACTION.equals(action)) {
			recordPurchases(database, intent);
		} else {
			// The senders' outcomes; a failed send leaves its row unsent. Each one reaches the
			// listener on the main thread.
			if (SEND_COMPLETED_ACTION.equals(action)) {
				// An install row is identified by package name plus install date, the same pair
				// recordInstall checks before inserting.
				database.markReferrerSent(intent.getStringExtra("pkgName"), intent.getStringExtra("installDate"));
			} else if (APP_BOOTED_ACTION.equals(action)) {
				resendInstall(database, intent);
			} else if (SEND_BILLING_COMPLETED_ACTION.equals(action)) {
				database.markBillingSent(refererId(database, intent.getStringExtra("pkgName")), intent.getStringExtra("orderId"));
			}
			// Any other action also reaches this post, having changed nothing in the database.
			if (listener != null)
				new Handler(Looper.getMainLooper()).post(new MessageCallbackTask(this, action));
		}
		return START_NOT_STICKY;
	}

	/**
	 * first_install is the version code first installed, update_from the newest version recorded
	 * before (-1 for none) and update_count the version changes since the first install.
	 */
	private void recordInstall(ReferrerDatabase database, Intent intent) {
		String pkgName = intent.getStringExtra("pkgName");
		String installDate = intent.getStringExtra("installDate");
		String referrer = intent.getStringExtra("referrer");
		int verCode = intent.getIntExtra("verCode", -1);
		// stats holds first version, newest version and update count. A stats[1] of -1 means no
		// earlier row, which makes this the first install.
		int[] stats = database.getInstallStats(pkgName);
		boolean first = stats[1] == -1;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		ContentValues row = new ContentValues();
		row.put("referrer", referrer);
		row.put("date", installDate);
		row.put("appname", intent.getStringExtra("appName"));
		row.put("pkgname", pkgName);
		row.put("vercode", verCode);
		row.put("vername", intent.getStringExtra("verName"));
		row.put("brand", Build.BRAND);
		row.put("manufacturer", Build.MANUFACTURER);
		row.put("model", Build.MODEL);
		row.put("osver", Build.VERSION.RELEASE);
		row.put("operator", telephony.getNetworkOperatorName());
		row.put("country", telephony.getNetworkCountryIso());
		row.put("first_install", first ? verCode : stats[0]);
		row.put("update_from", stats[1]);
		// With stats {3, 4, 1} and verCode 5 the row gets first_install 3, update_from 4 and
		// update_count 2, while verCode 4 again keeps the count at 1. A first install at verCode 5
		// gets 5, -1 and 0.
		row.put("update_count", first ? 0 : stats[2] + (verCode != stats[1] ? 1 : 0));
		// Null when the referrer is null or has no referer_id pair.
		row.put("referer_id", queryValue(referrer, "referer_id"));
		row.put("sent", 0);

		// A repeated package and install date inserts no second row, but the send below still runs
		// every time.
		if (!database.referrerExists(pkgName, installDate))
			database.insertReferrer(row);

		HashMap<String, String> values = new HashMap<String, String>();
		// installInfo casts every value to String and parses the numeric ones, so Integer columns
		// such as vercode 5 become "5" here. A null operator or country stays null, which
		// installInfo skips.
		for (Map.Entry<String, Object> entry : row.valueSet())
			values.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : null);
		// The sender gets the row built here even when the insert was skipped.
		new ReferrerSender(this, installInfo(values)).start();
	}

	/**
	 * Nothing is sent when the newest row of this version went already.
	 */
	private void resendInstall(ReferrerDatabase database, Intent intent) {
		String pkgName = intent.getStringExtra("pkgName");
		// A missing verCode extra is looked up as -1.
		if (database.isSentForVersion(pkgName, intent.getIntExtra("verCode", -1)))
			return;

		// installInfo expects String values under the column names and parses vercode,
		// first_install, update_from and update_count as integers.
		HashMap row = database.getReferrerRecord(pkgName);
		// A null or empty record, meaning no install was recorded, sends nothing.
		if (row != null && !row.isEmpty())
			new ReferrerSender(this, installInfo(row)).start();
	}

	/**
	 * The signed data is the Market's JSON, whose "orders" each become one record. The package
	 * name goes in as the signature, so that the sender's reply names the package again.
	 */
	private void recordPurchases(ReferrerDatabase database, Intent intent) {
		String pkgName = intent.getStringExtra("pkgName");
		// Read once before the loop, so every order in this intent carries the same referer id.
		String refererId = refererId(database, pkgName);
		try {
			// A missing "orders" array leaves the loop with zero passes. signedData that is not a
			// JSON object lands in the catch with nothing recorded. A non-object element throws
			// midway, after the earlier orders were already stored and sent.
			JSONArray orders = new JSONObject(intent.getStringExtra("signedData")).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseRecord record = new PurchaseRecord();
				record.setSignature(pkgName);
				record.setRefererId(refererId);
				record.setOrderId(order.optString("orderId"));
				record.setProductId(order.optString("productId"));
				record.setPurchaseTime(order.optString("purchaseTime"));
				record.setPurchaseState(order.optInt("purchaseState"));
				record.setDeveloperPayload(order.optString("developerPayload", null));

				ContentValues row = new ContentValues();
				row.put("referer_id", refererId);
				row.put("order_id", order.optString("orderId"));
				row.put("product_id", order.optString("productId"));
				row.put("purchase_time", order.optString("purchaseTime"));
				row.put("purchase_state", order.optInt("purchaseState"));
				// Unlike the record, which gets null, a missing payload is stored here as the
				// empty string, because this optString has no null fallback.
				row.put("developer_payload", order.optString("developerPayload"));
				row.put("sent", 0);
				// No existence check is made here, unlike the install path.
				database.insertBillingRecord(row);

				// One sender per order, started only after its row is written.
				new BillingSender(this, record).start();
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad signed data: " + e);
		}
	}

	/**
	 * The referer id of the package's newest install row, sent or not, or "" when there is none;
	 * markBillingSent matches "" with any id.
	 */
	private static String refererId(ReferrerDatabase database, String pkgName) {
		// The newest row for the package by _id, limited to one.
		Cursor cursor = database.getReadableDatabase().query("mst_referrer", new String[] {"referer_id"},
				"pkgname = ?", new String[] {pkgName}, null, null, "_id DESC", "1");
		// An empty referer_id column also gives "".
		String refererId = (cursor.moveToNext() && cursor.getString(0) != null) ? cursor.getString(0) : "";
		cursor.close();
		database.close();
		return refererId;
	}

	/**
	 * The parameter is a raw Map so that both recordInstall's string map and getReferrerRecord's
	 * record fit. vercode, first_install, update_from and update_count must be present as numeric
	 * strings, or Integer.parseInt throws and nothing is sent.
	 */
	private static InstallInfo installInfo(Map row) {
		InstallInfo info = new InstallInfo();
		info.setReferrer((String) row.get("referrer"));
		info.setDate((String) row.get("date"));
		info.setAppName((String) row.get("appname"));
		info.setPkgName((String) row.get("pkgname"));
		info.setVerCode(Integer.parseInt((String) row.get("vercode")));
		info.setVerName((String) row.get("vername"));
		info.setBrand((String) row.get("brand"));
		info.setManufacturer((String) row.get("manufacturer"));
		info.setModel((String) row.get("model"));
		info.setOsVer((String) row.get("osver"));
		// Operator, country and referer id are optional and stay unset on the info when null.
		if (row.get("operator") != null)
			info.setOperator((String) row.get("operator"));
		if (row.get("country") != null)
			info.setCountry((String) row.get("country"));
		info.setFirstInstall(Integer.parseInt((String) row.get("first_install")));
		info.setUpdateFrom(Integer.parseInt((String) row.get("update_from")));
		info.setUpdateCount(Integer.parseInt((String) row.get("update_count")));
		if (row.get("referer_id") != null)
			info.setRefererId((String) row.get("referer_id"));
		return info;
	}

	/**
	 * The value of key in a query such as "utm_source=x&referer_id=42", or null.
	 */
	private static String queryValue(String query, String key) {
		if (query == null)
			return null;
		// The first pair with the key wins, and its value is not URL-decoded.
		// "a=1&referer_id=42&referer_id=7" gives "42", "referer_id=" gives "", and "xreferer_id=9"
		// does not match.
		for (String pair : query.split("&")) {
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		}
		return null;
	}
}
