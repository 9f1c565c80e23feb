/*
 * Runs a ZMLocalNotificationManager subclass under Robolectric with a fixed clock and three
 * notifications. The test reads the shadow alarm and notification managers to see what got
 * scheduled, what firing an alarm shows, and what cancelling leaves. The subclass overrides the
 * current time, the notification list and the cleanup hook.
 */
package com.meldelix.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import com.meldelix.zjmontopia.MontopiaActivity;
import com.meldelix.zjmontopia.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A library user's manager schedules, fires and cancels its local notifications. */
@RunWith(RobolectricTestRunner.class)
public class ZMLocalNotificationManagerTest {
	/**
	 * Seconds since the epoch. getCurrentTime returns it in milliseconds, and every fire time
	 * below is seconds multiplied by 1000.
	 */
	private static final long NOW = 1700000000L;

	static class GameManager extends ZMLocalNotificationManager {
		GameManager(Application app) {
			super(app, MontopiaActivity.class.getName());
		}

		@Override
		protected long getCurrentTime() {
			return NOW * 1000;
		}

		@Override
		protected ArrayList<ZMNotification> buildAllNotifications() {
			ArrayList<ZMNotification> list = new ArrayList<ZMNotification>();
			// The list runs later, expired, sooner. The assertions expect the expired one dropped
			// and the other two scheduled by fire time, sooner first. sooner has no activity of
			// its own.
			list.add(notification("later", NOW + 7200, "com.example.Other"));
			list.add(notification("expired", NOW - 60, "com.example.Other"));
			list.add(notification("sooner", NOW + 3600, null));
			return list;
		}

		@Override
		protected void trackAndCancelNotificationsRemaining() {
			NotificationUtility.cleanUpNotifications(_context);
		}

		private ZMNotification notification(String text, long when, String activity) {
			ZMNotification n = new ZMNotification();
			// The notification's time is given in milliseconds, while _fireWhenSeconds keeps
			// seconds.
			n._notification = createLocalNotification(R.drawable.logo, text, "Montopia", text, null, when * 1000);
			n._fireWhenSeconds = when;
			n._activity = activity;
			return n;
		}
	}

	@Test
	public void schedulesFiresAndCancels() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		GameManager manager = new GameManager(app);

		manager.scheduleAllNotifications();
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// sooner fires at (NOW + 3600) * 1000 = 1700003600000 ms, ahead of later at 1700007200000.
		assertEquals((NOW + 3600) * 1000, scheduled.get(0).getTriggerAtMs());
		assertEquals((NOW + 7200) * 1000, scheduled.get(1).getTriggerAtMs());

		// With (false, true) the same two notifications are set 5 and 6 seconds after NOW, in the
		// same order. The count stays 2, so the earlier alarms are replaced rather than added to.
		manager.scheduleAllNotifications(false, true);
		scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals((NOW + 5) * 1000, scheduled.get(0).getTriggerAtMs());
		assertEquals((NOW + 6) * 1000, scheduled.get(1).getTriggerAtMs());

		// Idling the main looper lets the fired alarm's work run. It shows one notification whose
		// ticker is its text. Its content intent opens MontopiaActivity, the class given to the
		// constructor, because sooner named no activity.
		alarms.fireAlarm(scheduled.get(0));
		shadowOf(app.getMainLooper()).idle();
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("sooner", shown.get(0).tickerText);
		PendingIntent open = shown.get(0).contentIntent;
		assertEquals(MontopiaActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

		manager.cancelAllNotifications();
		// Cancelling removes every scheduled alarm.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
