/*
 * Routes the two C2DM intent actions to the ZMPushNotificationManager that the subclass supplies.
 */
package com.meldelix.mobile.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.util.Log;

import org.json.JSONException;

/**
 * Receives the C2DM broadcasts: a registration id goes to the push notification manager's
 * didRegisterForPushNotifications, a message becomes a ZMPushNotification for
 * receivedPushNotification. A message without payload or with bad JSON is dropped. The app
 * subclasses this to name its manager and declares the subclass in its manifest.
 */
public abstract class ZMC2DMReceiver extends BroadcastReceiver
{
	private static final String TAG = ZMC2DMReceiver.class.getSimpleName();

	/**
	 * Called again for each broadcast, with the receiving context.
	 */
	protected abstract ZMPushNotificationManager getPushNotificationManager(Context context);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Calling equals on the constant copes with a null action; any other action reaches
		// neither branch and is ignored.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			// A failed registration has no id, which clears the saved token.
			getPushNotificationManager(context).didRegisterForPushNotifications(intent.getStringExtra("registration_id"));
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			// Either exception, whether from building the notification or from handing it on, is
			// logged, and the message is dropped instead of being thrown out of onReceive.
			try
			{
				ZMPushNotification notification = new ZMPushNotification(intent.getExtras());
				getPushNotificationManager(context).receivedPushNotification(context, notification);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Bad C2DM message", e);
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, "Bad C2DM message", e);
			}
		}
	}
}
