/*
 * Starts the app in tests as Android would, with a GameServer on loopback that also acts as the
 * HTTP proxy. server() keeps one server per Robolectric Application in static state and rewrites
 * the game host setting and proxy properties on every call. launch() calls it, builds each
 * activity the previous one started, and waits for the "RemoveSplash" step. login() sends the
 * page's login callback, and idleUntil polls the main looper.
 */
package com.meldelix.zjmontopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.meldelix.zjmontopia.config.ZJCardConfig;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/**
 * The host's part in tests and in the start command: starts activities from the manifest as
 * Android does, with the stand-in game server running on loopback.
 */
public final class AppHost {
	/**
	 * The running server and the Application it was started for. A different Application means a
	 * new test, so the server is replaced.
	 */
	private static GameServer sServer;
	private static Application sServerApp;

	private AppHost() {
	}

	/**
	 * The stand-in game server, started anew for each test's application on a free port that the
	 * app's setting then names. This host reaches no outside address: other HTTP requests (such as
	 * Facebook's pictures) go to the stand-in as their proxy.
	 */
	public static GameServer server() {
		if (sServerApp != RuntimeEnvironment.getApplication()) {
			stopServer();
			// Port 0 lets the system pick a free port, which is read back through getPort.
			sServer = GameServer.start(0);
			sServerApp = RuntimeEnvironment.getApplication();
		}
		// Set on every call, not just at start, since tests may clear the proxy properties between
		// calls.
		ZJCardConfig.getInstance().put("ZGameServerHostname", "http://localhost:" + sServer.getPort());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		return sServer;
	}

	public static void stopServer() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/** Starts the manifest's MAIN/LAUNCHER activity and follows it to the game screen. */
	public static ActivityController<MontopiaActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the match to this app's own manifest.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		return launch(main.setClassName(app, info.activityInfo.name));
	}

	/**
	 * Starts the activity that the intent names, then each activity it starts, until the game
	 * screen's step chain has removed the splash.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<MontopiaActivity> launch(Intent intent) {
		server();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<? extends Activity> controller = null;
		// Each activity is set up (created, started, resumed) and any activity it started is taken
		// next. The loop ends when none was started, leaving controller on the last one.
		while (intent != null) {
			try {
				// The intent must name a component explicitly.
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				controller = Robolectric.buildActivity(type, intent).setup();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		idleUntil(() -> ZJCardApplication.getMultiStepManager().isStepComplete("RemoveSplash"));
		// The cast holds only if the last started activity is a MontopiaActivity.
		return (ActivityController<MontopiaActivity>) controller;
	}

	/** The page's callback that tells the app that login finished. */
	public static void login(ZJCardActivity activity) {
		ZJCardWebView webView = activity.getWebView();
		// Fed straight to the WebViewClient, as if the page had navigated to it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "zjcard://loginFinished");
		idleUntil(() -> ZJCardApplication.getMultiStepManager().isStepComplete("LoginFinished"));
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		// Idles before each check so queued tasks run first. The check comes before the deadline
		// test, so a condition met late still passes.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for a condition");
			}
			try {
				// Sleeping gives background threads time to post their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
