package com.meldelix.zjmontopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.meldelix.sdk.util.UuidManager;
import com.meldelix.zjmontopia.config.ZJCardConfig;
import com.meldelix.zjmontopia.view.dialog.ErrorDialog;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The game screen's link to the stand-in game server: transactions, page and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class GameServerLinkTest {
	private static int count(String function) {
		int n = 0;
		// Scans every request in arrival order, so the count covers the whole test, including the
		// transactions sent at launch.
		for (JSONObject request : AppHost.server().requests()) {
			n += request.optString("function").equals(function) ? 1 : 0;
		}
		return n;
	}

	private static String lastUrl(MontopiaActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	private static Intent nextStarted() {
		// Each call consumes the intent it returns, so a later call yields the next started
		// activity, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The page's zjcard:// callbacks reach the controller with their parameters. */
	@Test
	public void pageCallbacksReachController() {
		MontopiaActivity activity = AppHost.launch().get();
		ZJCardWebView webView = activity.getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/montopia/entry/start"));
		// The url parameter is percent-encoded and must arrive decoded as the intent's data, e.g.
		// %3A%2F%2F becomes ://.
		assertTrue(client.shouldOverrideUrlLoading(webView, "zjcard://showExternalSite?url=http%3A%2F%2Fexample.org%2Fnews%3Fid%3D1"));
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/news?id=1", intent.getDataString());
		AppHost.login(activity);
	}

	/**
	 * After login, only an absence of refresh_onrestart_seconds reloads entry/start. The
	 * activity is instrumented so that its System.currentTimeMillis follows the looper's clock.
	 */
	@Test
	@Config(instrumentedPackages = "com.meldelix.zjmontopia.MontopiaActivity")
	public void longAbsenceReloadsEntry() {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		AppHost.login(controller.get());
		// The reload target is built from the configured host, the same value the app reads.
		String entry = ZJCardConfig.getInstance().getString("ZGameServerHostname") + "/montopia/entry/start";
		controller.pause().stop();
		// 599 seconds is one short of the 600 used below, so this return must not reload entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
		controller.restart().start().resume();
		assertNotEquals(entry, lastUrl(controller.get()));
		controller.pause();
		// 600 seconds reaches the threshold, so this resume reloads entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		controller.resume();
		assertEquals(entry, lastUrl(controller.get()));
	}

	/**
	 * With the server down the error dialog appears; its reload resyncs, the server says this
	 * version must update, and the updater's button opens the Market.
	 */
	@Test
	public void downServerThenUpdater() throws Exception {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		int downPort;
		// Port 0 asks for a free port. Closing the socket at once leaves nothing listening there,
		// so the app's connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			downPort = socket.getLocalPort();
		}
		ZJCardConfig.getInstance().put("ZGameServerHostname", "http://localhost:" + downPort);
		// The round trip makes the app send its stats to the changed host.
		controller.pause().stop().restart().start().resume();
		// the background and foreground stats transactions each run out of retries
		AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
		ErrorDialog error = (ErrorDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());

		// Set before the reload so that the resync it triggers gets the must-update answer.
		AppHost.server().setMustUpdate(true);
		error.findViewById(R.id.btnReload).performClick();
		assertFalse(error.isShowing());
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 2 counts the initUser from launch and the one sent by the reload's resync.
		assertEquals(2, count("initUser"));
		assertEquals("market://details?id=com.meldelix.zjmontopia", nextStarted().getDataString());
	}

	/**
	 * The start's first foreground stats carries initUser's session, so the ZMC badge
	 * count that the server holds for the device's user reaches the page at the start.
	 */
	@Test
	public void firstForegroundStatsCarriesTheSession() {
		// Set before launch so that the very first foreground stats finds the count.
		AppHost.server().setZmcCount(UuidManager.getUuid(RuntimeEnvironment.getApplication()), 7);
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		// The page receives the count as a javascript: URL that sets localStorage.
		AppHost.idleUntil(() -> lastUrl(controller.get()).startsWith("javascript:localStorage._zmc_count = 7;"));
		assertEquals(ZJCardApplication.getController().getSessionId(), sessionOf("applicationCameToForeground", 0));
	}

	/** A second start in the same process runs the chain anew and loads the page with its own session. */
	@Test
	public void secondStartLoadsThePageWithItsOwnSession() {
		MontopiaActivity first = AppHost.launch().get();
		AppHost.login(first);
		String firstSession = ZJCardApplication.getController().getSessionId();
		// No history has been set on the web view, so Back closes the first screen.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing());

		MontopiaActivity second = AppHost.launch().get();
		String session = ZJCardApplication.getController().getSessionId();
		// Each start gets its own session from the controller.
		assertNotEquals(firstSession, session);
		assertTrue(lastUrl(second), lastUrl(second).endsWith("/entry/start?session_id=" + session));
		AppHost.idleUntil(() -> count("applicationCameToForeground") == 2);
		assertEquals(session, sessionOf("applicationCameToForeground", 1));
	}

	/** The session id that the server got with the n-th call of the function. */
	private static String sessionOf(String function, int n) {
		for (JSONObject request : AppHost.server().requests()) {
			// n-- compares first and decrements after, so n = 1 skips the first match and returns
			// the second. A matching request must carry an auth object, or the chained call
			// throws.
			if (request.optString("function").equals(function) && n-- == 0) {
				return request.optJSONObject("auth").optString("session_id", null);
			}
		}
		return null;
	}

	/** A server in maintenance at start brings the maintenance page and removes the splash. */
	@Test
	public void maintenanceAtStart() {
		AppHost.server().setMaintenance(true);
		// The splash screen starts the game screen; nextStarted hands its intent to the second
		// build.
		Robolectric.buildActivity(SplashActivity.class).setup();
		MontopiaActivity activity = Robolectric.buildActivity(MontopiaActivity.class, nextStarted()).setup().get();
		String host = ZJCardConfig.getInstance().getString("ZGameServerHostname");
		// During maintenance the page loaded is the bare host URL.
		AppHost.idleUntil(() -> host.equals(lastUrl(activity)));
		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
	}

	/**
	 * The stats transactions of start and stop reach the server; welcomebackHome before login
	 * drops what is queued and gets a new session.
	 */
	@Test
	public void statsAndWelcomebackHomeBeforeLogin() {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		// Launch plus one round trip gives two foreground stats and one background.
		controller.pause().stop().restart().start().resume();
		AppHost.idleUntil(() -> count("applicationCameToForeground") == 2);
		assertEquals(1, count("applicationWentToBackground"));

		controller.pause().stop();
		String session = ZJCardApplication.getController().getSessionId();
		// Called after stop, with no login done in this test.
		controller.get().welcomebackHome();
		AppHost.idleUntil(() -> !session.equals(ZJCardApplication.getController().getSessionId()));
		assertEquals(2, count("initUser"));
		// Still 1 although there was a second stop: that background stats was dropped along with
		// the queue.
		assertEquals(1, count("applicationWentToBackground"));
		// The page is reloaded with the new session id at the end of its URL.
		AppHost.idleUntil(() -> lastUrl(controller.get()).endsWith("session_id=" + ZJCardApplication.getController().getSessionId()));
	}
}
