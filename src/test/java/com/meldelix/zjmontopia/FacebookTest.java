package com.meldelix.zjmontopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.meldelix.toybox.facebook.DefaultFacebookManager;
import com.meldelix.toybox.facebook.FacebookManagerTest;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.zjmontopia.controller.ZJCardSocialController;
import com.meldelix.zjmontopia.view.dialog.LoadingDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Facebook from the game page, with the stand-in graph and game server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	final DefaultFacebookManager fb = DefaultFacebookManager.getInstance();

	static void page(MontopiaActivity activity, String callback) {
		shadowOf(activity.getWebView()).getWebViewClient().shouldOverrideUrlLoading(activity.getWebView(), "zjcard://" + callback);
	}

	/**
	 * Counts exact matches, so waits can tell a second identical message from the first.
	 */
	static long logged(String message) {
		return ShadowLog.getLogsForTag("ZJCardSocialController").stream().filter(l -> l.msg.equals(message)).count();
	}

	/** The last transaction of this function that the game server got. */
	static JSONObject last(String function) {
		JSONObject last = null;
		for (JSONObject request : AppHost.server().requests()) {
			// Later matches replace earlier ones, so the last one wins; the result is null when
			// there is none.
			last = request.optString("function").equals(function) ? request : last;
		}
		return last;
	}

	static ActivityController<MontopiaActivity> loggedIn() {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		page(controller.get(), "loginFacebook");
		// Waits for exactly one successful add, which ends the login's round trip with the server.
		AppHost.idleUntil(() -> logged("onAddSocialNetworkSession : true") == 1);
		return controller;
	}

	SharedPreferences session() {
		// The same preferences the manager keeps its session in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	@Before
	public void graph() throws Exception {
		FacebookManagerTest.graph("");
	}

	/** Cancel, failure and a dismissed dialog report false; then login signs in and tells the server. */
	@Test
	public void loginFromPage() throws Exception {
		MontopiaActivity activity = AppHost.launch().get();
		// Cancel, failure and dismissal each add one more false callback, hence the counts 1, 2
		// and 3.
		Facebook.cancelNextDialog();
		page(activity, "loginFacebook");
		AppHost.idleUntil(() -> logged("onFacebookAppCallback : false") == 1);
		Facebook.failNextDialog();
		page(activity, "loginFacebook");
		AppHost.idleUntil(() -> logged("onFacebookAppCallback : false") == 2);
		Facebook.dismissNextDialog();
		page(activity, "loginFacebook");
		AppHost.idleUntil(() -> logged("onFacebookAppCallback : false") == 3);
		// None of them reached the game server.
		assertNull(last("addSocialNetworkSession"));

		page(activity, "loginFacebook");
		AppHost.idleUntil(() -> last("addSocialNetworkSession") != null);
		FacebookUser user = fb.getCurrentFacebookUser();
		assertEquals("Ann a@example.org", user.getFirstName() + " " + user.getEmail());
		assertEquals(50, user.getBitmap().getWidth());
		// fb_id is kept as a long.
		assertEquals(100, session().getLong("fb_id", 0));
		assertEquals(fb.getAccessToken(), session().getString("access_token", null));
		JSONObject auth = last("addSocialNetworkSession").getJSONObject("auth");
		// The transaction's auth carries the same token, user id and expiry that the manager
		// holds.
		assertEquals(fb.getAccessToken() + " 100 " + fb.getAccessExpires(),
				auth.getString("access_token") + " " + auth.getString("user_id") + " " + auth.getLong("expires"));
	}

	/** The logout dialog's button takes the session off the server, logs out and reloads the page. */
	@Test
	public void logoutDialog() throws Exception {
		ActivityController<MontopiaActivity> controller = loggedIn();
		String token = fb.getAccessToken();
		page(controller.get(), "showFacebookLogoutDialog");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> shadowOf(controller.get().getWebView()).getReloadInvocations() == 1);
		// The loading dialog shown during the request has been dismissed by the time the page
		// reloads.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(token, last("deleteSocialNetworkSession").getJSONObject("auth").getString("access_token"));
		assertFalse(fb.isSessionValid());
		// Logout empties the stored session.
		assertTrue(session().getAll().isEmpty());

		// A restart after logout sends foreground stats without a token.
		controller.pause().stop().restart().start();
		AppHost.idleUntil(() -> last("applicationWentToBackground") != null);
		assertFalse(last("applicationCameToForeground").getJSONObject("auth").has("access_token"));
	}

	/** The session the server gets, and the delegate's success and failure callbacks. */
	@Test
	public void sessionReachesServer() throws Exception {
		loggedIn();
		JSONObject session = last("addSocialNetworkSession").getJSONObject("params").getJSONObject("session");
		// The token is URL-encoded, so its "|" becomes "%7C".
		assertEquals(URLEncoder.encode(fb.getAccessToken(), "US-ASCII"), session.getString("access_token"));
		assertTrue(session.getString("access_token").contains("%7C"));
		assertEquals("100 1", session.getLong("user_id") + " " + session.getLong("SNID"));
		// expires is within a minute of the current time plus getAccessExpires().
		assertTrue(Math.abs(session.getLong("expires") - System.currentTimeMillis() - fb.getAccessExpires()) < 60000);

		// Makes the server fail that function, which the delegate logs as false.
		AppHost.server().fail("addSocialNetworkSession");
		ZJCardSocialController.getInstance().checkFacebookSession();
		AppHost.idleUntil(() -> logged("onAddSocialNetworkSession : false") == 1);
	}

	/** A restart restores the session and connects it; an unforced refresh waits four hours. */
	@Test
	public void restartKeepsSession() throws Exception {
		ActivityController<MontopiaActivity> first = loggedIn();
		FacebookUser user = fb.getCurrentFacebookUser();
		String token = fb.getAccessToken();
		// The first activity is destroyed. The new launch restores the session from preferences
		// and adds it to the server a second time.
		first.pause().stop().destroy();
		AppHost.launch();
		AppHost.idleUntil(() -> logged("onAddSocialNetworkSession : true") == 2);
		// A new user object is built, with the same id, name and token.
		assertNotSame(user, fb.getCurrentFacebookUser());
		assertEquals("100 Ann " + token, fb.getCurrentFacebookUser().getId() + " " + fb.getCurrentFacebookUser().getFirstName() + " " + fb.getAccessToken());

		List<String> got = new ArrayList<String>();
		SimpleFacebookListener listener = new SimpleFacebookListener() {
			public void onSuccess() { got.add("success"); }
			public void onError() { got.add("error"); }
		};
		fb.refreshCurrentUserInfo(ZJCardActivity.getInstance(), listener, false);
		AppHost.idleUntil(() -> got.size() == 1);
		// Within four hours an unforced refresh starts nothing, so nothing is refreshing.
		fb.refreshCurrentUserInfo(ZJCardActivity.getInstance(), listener, false);
		assertFalse(fb.isRefreshing(null));
		// 14401000 ms is four hours (14400000) plus one second, so the next unforced refresh runs.
		session().edit().putLong("last_updated", System.currentTimeMillis() - 14401000L).commit();
		fb.refreshCurrentUserInfo(ZJCardActivity.getInstance(), listener, false);
		AppHost.idleUntil(() -> got.size() == 2);
		assertEquals("[success, success]", got.toString());
	}
}
