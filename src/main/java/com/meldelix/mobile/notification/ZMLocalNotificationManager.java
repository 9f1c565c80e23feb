package com.meldelix.mobile.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base scheduler whose hooks are overridden by subclasses. It is also its own comparator, ordering
 * notifications by _fireWhenSeconds, earliest first.
 */
public abstract class ZMLocalNotificationManager implements Comparator<ZMNotification>
{
	private static final String TAG = ZMLocalNotificationManager.class.getSimpleName();

	protected Context _context;

	protected String _activity;

	public ZMLocalNotificationManager(Context context, String activity)
	{
		_context = context;
		_activity = activity;
		// Need to clean up any old notification that may exist.
		try
		{
			// SecurityException is only caught here. scheduleAllNotifications runs the same
			// cleanup without a catch.
			NotificationUtility.cleanUpNotifications(context);
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	public void cancelAllNotifications()
	{
		cancelAllNotifications(null);
	}

	public void cancelAllNotifications(Intent intent)
	{
		Log.d(TAG, "canceling all notifications");

		// accounting for canceled notifications
		trackCancelIntent(intent);

		// removing the notifications from the system
		trackAndCancelNotificationsRemaining();
	}

	public void scheduleAllNotifications()
	{
		scheduleAllNotifications(false, false);
	}

	/**
	 * Expired removal also fills in missing activities, and it must run before sorting and rate
	 * limiting so that those steps see only future notifications in time order. With
	 * skipFiltering, none of this runs.
	 */
	public void scheduleAllNotifications(boolean skipFiltering, boolean immediate)
	{
		Log.d(TAG, "scheduling all notifications");

		// 1. Remove all previously scheduled notifications
		NotificationUtility.cleanUpNotifications(_context);

		// 2. Build the list of all notifications which would need to be scheduled
		ArrayList<ZMNotification> notifications = buildAllNotifications();

		if (!skipFiltering)
		{
			// 3. Remove any invalid notifications.
			removeInvalidNotifications(notifications);

			// 4. Enforce do not disturb rule.
			enforceDoNotDisturb(notifications);

			// 5. Remove any expired notifications (they have a firing date that is in the past)
			//
			// 6. Set any notifications that do not have an _activity to the manager's default activity, this is
			// indicated by a null activity string.
			removeExpiredNotifications(notifications);

			// 7. Sort the set of notifications based on _fireWhenSeconds
			sortNotifications(notifications);

			// 8. Enforce rate limits on scheduled notifications.
			enforceRateLimits(notifications);
		}

		// 9. Schedule the notification alarm
		if (notifications != null && notifications.size() != 0)
		{
			// scheduleNow replaces every fire time, so times set by buildAllNotifications are
			// discarded. When filtering is skipped, it is the only place a missing activity gets
			// the default.
			if (immediate)
				scheduleNow(notifications);
			NotificationUtility.scheduleNotificationAlarm(_context, notifications);
		}
	}

	protected void scheduleNow(ArrayList<ZMNotification> notifications)
	{
		if (notifications == null || notifications.size() == 0)
			return;

		// Fire times are in seconds, so the millisecond clock is divided by 1000.
		long currentTime = getCurrentTime() / 1000;
		for (int i = notifications.size() - 1; i >= 0; i--)
		{
			ZMNotification z = notifications.get(i);
			// Fire 5 seconds from now, staggered by the index of the position.
			z._fireWhenSeconds = currentTime + 5 + i;
			// if we don't have an activity defined for the notification, 'steal' the manager assigned one
			if (z._activity == null)
				z._activity = _activity;
		}
	}

	protected void trackCancelIntent(Intent intent)
	{
		// Do nothing. Override to save custom behavior.
	}

	protected void trackAndCancelNotificationsRemaining()
	{
		// Do nothing by default.
	}

	// Override to supply the notifications to schedule.
	protected ArrayList<ZMNotification> buildAllNotifications()
	{
		return null;
	}

	protected void removeInvalidNotifications(ArrayList<ZMNotification> notifications)
	{
		// Do nothing by default.
	}

	protected void enforceDoNotDisturb(ArrayList<ZMNotification> notifications)
	{
		// Do nothing by default.
	}

	protected void enforceRateLimits(ArrayList<ZMNotification> notifications)
	{
		// Do nothing by default.
	}

	protected void removeExpiredNotifications(ArrayList<ZMNotification> notifications)
	{
		if (notifications == null || notifications.size() == 0)
			return;

		// remove any notifications in the past.
		long currentTime = getCurrentTime() / 1000;
		int lastIndex = notifications.size() - 1;
		// Iterating backwards keeps remove(i) from shifting entries not yet visited.
		for (int i = lastIndex; i >= 0; i --)
		{
			ZMNotification n = notifications.get(i);
			// A fire time equal to the current second counts as expired.
			if (n._fireWhenSeconds <= currentTime)
			{
				notifications.remove(i);
			}
			else
			{
				if (n._activity == null)
					n._activity = _activity;
			}
		}
	}

	protected Notification createLocalNotification(int iconId, String tickerText, String title, String text, PendingIntent pi, long fireWhenMillis)
	{
		Notification notification = new Notification(iconId, tickerText, fireWhenMillis);
		notification.setLatestEventInfo(_context, title, text, pi);
		// Assignment replaces any existing flags with auto-cancel alone, while vibrate is added to
		// the defaults.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		return notification;
	}

	/**
	 * Overridable clock in milliseconds. Every caller here divides it by 1000.
	 */
	protected long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	protected void sortNotifications(ArrayList<ZMNotification> notifications)
	{
		if (notifications == null || notifications.size() == 0)
			return;

		Collections.sort(notifications, this);
	}

	@Override
	public int compare(ZMNotification object1, ZMNotification object2)
	{
		return (int)(object1._fireWhenSeconds - object2._fireWhenSeconds);
	}
}
