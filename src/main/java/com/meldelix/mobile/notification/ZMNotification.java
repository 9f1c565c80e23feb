/*
 * Data holder for one scheduled notification; NotificationUtility.scheduleNotificationAlarm reads
 * all three fields and may set the notification's contentIntent.
 */
package com.meldelix.mobile.notification;

import android.app.Notification;

/**
 * One local notification to schedule: the notification to show, when to show it, and the activity
 * it opens.
 */
public class ZMNotification
{
	public Notification _notification;	// built by the manager's createLocalNotification

	public long _fireWhenSeconds;		// fire time in seconds since the epoch

	public String _activity;			// class name of the activity to open; null takes the manager's default
}
