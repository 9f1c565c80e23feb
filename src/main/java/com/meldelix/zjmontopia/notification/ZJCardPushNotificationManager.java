/*
 * Created by ZJCardController, this class registers its own step, so C2DM registration waits for
 * LoginFinished, which the page completes through loginFinished. A received message is first
 * handled by the base manager. It is dropped if it has expired by the server-adjusted clock;
 * otherwise it becomes a single notification that reopens MontopiaActivity with the message's app
 * data.
 */
package com.meldelix.zjmontopia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meldelix.mobile.notification.ZMPushNotification;
import com.meldelix.mobile.notification.ZMPushNotificationManager;
import com.meldelix.sdk.util.Log;
import com.meldelix.zjmontopia.MontopiaActivity;
import com.meldelix.zjmontopia.R;
import com.meldelix.zjmontopia.ZJCardApplication;
import com.meldelix.zjmontopia.controller.ZJCardController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's push notification manager: registers with C2DM once login has finished, and shows a
 * received push notification as a notification that opens the game screen with its app data.
 */
public class ZJCardPushNotificationManager extends ZMPushNotificationManager {
	/**
	 * One fixed id, so a newer push notification replaces one that is still showing.
	 */
	private static final int NOTIFICATION_ID = 1;

	private Context mContext;

	public ZJCardPushNotificationManager(ZJCardController controller, Context context) {
		super(controller);
		mContext = context;
		// The step's target is this object and the method named here, which is called once
		// LoginFinished completes.
		ZJCardApplication.getMultiStepManager().registerStep("RegisterPushNotifications", this, "registerForPushNotifications", "LoginFinished");
	}

	/**
	 * Step callback once login has finished. A saved token is reused.
	 */
	public void registerForPushNotifications() {
		registerForPushNotifications(mContext, mContext.getString(R.string.c2dm_sender_id), false);
	}

	/**
	 * The notification opens MontopiaActivity with the app data, to which the eid is added, as
	 * pushAppData. A notification past its expiry is not shown.
	 */
	@Override
	public void receivedPushNotification(Context context, ZMPushNotification notification) {
		super.receivedPushNotification(context, notification);

		// An expiry of 0 means no expiry. Otherwise the expiry is compared with the
		// server-adjusted time: an expiry of 1000 against a time of 1200 drops the message, while
		// 1200 against 1000 shows it.
		if (notification.getExpiry() != 0 && notification.getExpiry() < getServerAdjustedTime()) {
			Log.i(TAG, "Push notification expired");
			return;
		}

		JSONObject appData = notification.getAppData();
		try {
			// An eid of 0 is left out. If the put fails, the error is logged and the notification
			// still goes out without the eid.
			if (notification.getEID() != 0) {
				appData.put("eid", notification.getEID());
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to add eid to the app data", e);
		}

		Intent intent = new Intent(context, MontopiaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("intentLaunchType", "pushNotification");
		// The app data travels as a JSON string extra, next to intentLaunchType, which marks the
		// launch as coming from a push notification.
		intent.putExtra("pushAppData", appData.toString());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so tapping the
		// notification opens the activity with the latest extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = context.getString(R.string.app_name);
		Notification n = new Notification(R.drawable.logo, notification.getMessage(), System.currentTimeMillis());
		n.setLatestEventInfo(context, title, notification.getMessage(), pi);
		// FLAG_AUTO_CANCEL removes the notification once it is tapped, and number shows the badge
		// count on it.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.number = notification.getBadgeCount();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, n);
	}
}
