/*
 * Schedules local notifications through AlarmManager and removes them again.
 * scheduleNotificationAlarm sets one broadcast alarm per ZMNotification and saves how many it set
 * in a private preferences file. cleanUpNotifications reads that count, cancels request codes 0 to
 * count-1 and resets the count. When an alarm fires, AlarmReceiver takes the Notification and id
 * out of the intent extras and posts them. Call cleanUpNotifications before scheduling a new list:
 * scheduling overwrites the count, so alarms of a longer earlier list at positions beyond the new
 * size could no longer be found.
 */
package com.meldelix.mobile.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Schedules local notifications as alarms. Each alarm carries its notification to AlarmReceiver,
 * which shows it when the alarm fires.
 */
public class NotificationUtility
{
	/**
	 * These keys are shared by the scheduling side and AlarmReceiver; both must use the same
	 * names.
	 */
	private static final String PREFS_NAME = "ZMNotification";
	private static final String PREF_ALARM_COUNT = "alarmCount";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_NOTIFICATION = "notification";

	/**
	 * Cancels the alarms set by the last scheduleNotificationAlarm, also those of an earlier run
	 * of the app.
	 */
	public static void cleanUpNotifications(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int count = prefs.getInt(PREF_ALARM_COUNT, 0);
		for (int i = 0; i < count; i++)
		{
			// This Intent carries no extras, but PendingIntent matching ignores extras, so the
			// AlarmReceiver component plus request code i finds the alarm set under the same code.
			alarmManager.cancel(PendingIntent.getBroadcast(context, i, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
		}
		// Resetting to zero makes a second cleanup call do nothing.
		prefs.edit().putInt(PREF_ALARM_COUNT, 0).commit();
	}

	/**
	 * One alarm per notification, at its _fireWhenSeconds. The list position is the alarm's
	 * request code and the notification's id.
	 */
	public static void scheduleNotificationAlarm(Context context, ArrayList<ZMNotification> notifications)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < notifications.size(); i++)
		{
			ZMNotification n = notifications.get(i);
			if (n._activity != null)
			{
				Intent open = new Intent().setClassName(context, n._activity);
				// Request code i also keeps the content PendingIntents apart; FLAG_UPDATE_CURRENT
				// replaces a leftover one with the same code.
				n._notification.contentIntent = PendingIntent.getActivity(context, i, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}

			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra(EXTRA_ID, i);
			intent.putExtra(EXTRA_NOTIFICATION, n._notification);
			PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Seconds become milliseconds in long arithmetic, e.g. 90 gives 90000. RTC_WAKEUP
			// wakes the device at that wall-clock time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, n._fireWhenSeconds * 1000, pi);
		}
		// The count is saved only after every alarm is set; cleanUpNotifications relies on it.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_ALARM_COUNT, notifications.size()).commit();
	}

	/**
	 * Shows the notification of a fired alarm.
	 */
	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A missing id gives 0. notify with an id already shown replaces that notification, so
			// positions reused by a later schedule overwrite earlier ones.
			notificationManager.notify(intent.getIntExtra(EXTRA_ID, 0), notification);
		}
	}
}
