/*
 * Drives push notifications from the app's start: each test launches the activity through AppHost,
 * logs in, then waits until the game server has recorded the request it expects. received filters
 * that server's request log by function name, and registrations counts C2DM registration
 * broadcasts. Together they let a test check what the app sent without reaching into it. The
 * server is stopped after each test.
 */
package com.meldelix.zjmontopia.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.c2dm.C2DMessaging;
import com.meldelix.mobile.config.UserSettings;
import com.meldelix.zjmontopia.AppHost;
import com.meldelix.zjmontopia.MontopiaActivity;
import com.meldelix.zjmontopia.ZJCardApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, messages and settings from the app's start, with the stand-in game server and the C2DM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** The params of the server's requests of that function, oldest first. */
	private static List<JSONObject> received(String function) {
		// A request for another function is skipped; one with no params object adds null, since
		// optJSONObject returns null then.
		List<JSONObject> params = new ArrayList<JSONObject>();
		for (JSONObject request : AppHost.server().requests()) {
			if (function.equals(request.optString("function"))) {
				params.add(request.optJSONObject("params"));
			}
		}
		return params;
	}

	/** The "PushNotifications" setting as the user settings store it. */
	private boolean pushSetting(boolean defaultValue) {
		// defaultValue decides the answer while the setting is absent. Callers pass the opposite
		// of the value they wait for, so a setting not yet written never ends the wait.
		return app.getSharedPreferences(UserSettings.SCOPE, Context.MODE_PRIVATE).getBoolean("PushNotifications", defaultValue);
	}

	private static UserSettings settings() {
		return ZJCardApplication.getController().getUserSettings();
	}

	private int registrations() {
		int count = 0;
		// Counts every broadcast with the C2DM registration action over the whole test, across
		// both launches.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += C2DMessaging.REGISTRATION.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void registersAfterLoginThenReusesToken() {
		AppHost.login(AppHost.launch().get());
		// Waits until PushNotifications is stored as true, which the test takes as the end of
		// registration and of the addDeviceToken call.
		AppHost.idleUntil(() -> pushSetting(false));
		String token = settings().getString("PushNotificationToken", null);
		assertEquals(token, received("addDeviceToken").get(0).optString("deviceToken"));

		// The app starts again, and the server now refuses the token.
		AppHost.server().fail("addDeviceToken");
		// Runs the application's start again in the same process, so stored settings, the token
		// among them, are still there as after a restart.
		app.onCreate();
		AppHost.login(AppHost.launch().get());
		// The default true keeps this wait going until the refused addDeviceToken turns the stored
		// setting false.
		AppHost.idleUntil(() -> !pushSetting(true));
		// The second start sends the saved token again. A count of one registration broadcast
		// shows it did not ask C2DM for a new one.
		assertEquals(token, received("addDeviceToken").get(1).optString("deviceToken"));
		assertEquals(1, registrations());
	}

	private void deliver(String payload) {
		Bundle message = new Bundle();
		// A null payload leaves the key out entirely, giving a message with no payload at all.
		if (payload != null) {
			message.putString("payload", payload);
		}
		C2DMessaging.deliver(app, message);
		// Idling runs whatever the delivery posted to the main thread, so any notification exists
		// when the caller looks.
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void messageOpensGameScreenWithItsData() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Neither a message without a payload nor truncated JSON may show a notification.
		deliver(null);
		deliver("{\"android\":");
		assertEquals(0, shadowOf(notifications).size());

		deliver("{\"android\":{\"alert\":\"Hi\",\"badge\":2,\"eid\":7},\"sendkey\":\"k1\"}");
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// Launching with the notification's saved content intent opens the activity as a tap
		// would. After login, the app reports the sendkey to the server and loads the PushNotified
		// page with eid and sendkey as query parameters.
		MontopiaActivity activity = AppHost.launch(shadowOf(shown.contentIntent).getSavedIntent()).get();
		AppHost.login(activity);
		AppHost.idleUntil(() -> received("receivedPushNotificationInfo").size() == 1);
		assertEquals("k1", received("receivedPushNotificationInfo").get(0).getJSONObject("info").getString("sendkey"));
		Uri page = Uri.parse(shadowOf(activity.getWebView()).getLastLoadedUrl());
		assertTrue(page.getPath().endsWith("Entry/PushNotified"));
		assertEquals("7", page.getQueryParameter("eid"));
		assertEquals("k1", page.getQueryParameter("sendkey"));
	}

	@Test
	public void settingReachesServer() {
		AppHost.login(AppHost.launch().get());
		// Turning one setting off must send setSinglePnSetting with that setting's name.
		ZJCardApplication.getController().getPushNotificationManager().setPushNotificationSetting("friendGift", false);
		AppHost.idleUntil(() -> received("setSinglePnSetting").size() == 1);
		JSONObject params = received("setSinglePnSetting").get(0);
		assertEquals("friendGift", params.optString("setting"));
		// The default of true makes a missing enabled field fail this check instead of passing as
		// false.
		assertEquals(false, params.optBoolean("enabled", true));
	}
}
