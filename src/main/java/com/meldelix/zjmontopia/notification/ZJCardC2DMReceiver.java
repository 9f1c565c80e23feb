/*
 * Gives the base receiver the push notification manager owned by the application's controller, so
 * C2DM registrations and received messages reach ZJCardPushNotificationManager.
 */
package com.meldelix.zjmontopia.notification;

import android.content.Context;

import com.meldelix.mobile.notification.ZMC2DMReceiver;
import com.meldelix.mobile.notification.ZMPushNotificationManager;
import com.meldelix.zjmontopia.ZJCardApplication;

/**
 * The app's C2DM receiver: hands the broadcasts to the controller's push notification manager.
 */
public class ZJCardC2DMReceiver extends ZMC2DMReceiver {
	@Override
	protected ZMPushNotificationManager getPushNotificationManager(Context context) {
		return ZJCardApplication.getController().getPushNotificationManager();
	}
}
