/*
 * Launches the app from its launcher entry and checks what start-up leaves behind. The manifest's
 * Application has set up configuration, step manager and controller. The step chain has loaded the
 * game page for the new session and hidden the splash and progress bar, and the web view has its
 * user agent and JavaScript bridges. Launch and conversion have been reported, and the foreground
 * stats reach the game server.
 */
package com.meldelix.zjmontopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.meldelix.zjmontopia.config.ZJCardConfig;

import java.util.Arrays;

import jp.appAdForce.android.AdManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Casper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** The manifest's Application set up config, steps and controller; the launcher opens the game screen. */
	@Test
	public void launcherStartsTheGameScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MontopiaApplication);
		assertNotNull(ZJCardApplication.getMultiStepManager());
		assertNotNull(ZJCardApplication.getController());
		// Read before launch(), which calls AppHost.server() and replaces the host with the free
		// port's.
		assertEquals("http://localhost:18980", ZJCardConfig.getInstance().getString("ZGameServerHostname"));

		MontopiaActivity activity = AppHost.launch().get();
		assertNotNull(activity.findViewById(R.id.montopia_webview));
	}

	/**
	 * The step chain gets a session for this device and loads the game page with it; the
	 * launch and conversion are reported and the foreground stats sent.
	 */
	@Test
	public void stepChainLoadsTheGamePageForTheSession() throws Exception {
		MontopiaActivity activity = AppHost.launch().get();

		String sessionId = ZJCardApplication.getController().getSessionId();
		assertNotNull(sessionId);
		String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
		// After launch the host is the test server, so the page URL starts with it and carries the
		// session id.
		assertTrue(url, url.startsWith(ZJCardConfig.getInstance().getString("ZGameServerHostname")));
		assertTrue(url, url.contains(sessionId));
		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

		String ua = activity.getWebView().getSettings().getUserAgentString();
		assertTrue(ua, ua.endsWith(" MeldelixBundleIdentifier/com.meldelix.zjmontopia MeldelixBundleVersion/1.0.0"));
		for (String bridge : new String[] { "android", "android_sound", "android_payment", "android_loading_dialog" }) {
			assertNotNull(bridge, shadowOf(activity.getWebView()).getJavascriptInterface(bridge));
		}
		assertEquals("com.meldelix.zjmontopia", AdManager.lastConversion());
		// Each Casper event is a list of name, activity and code.
		assertTrue(Casper.events().toString(), Casper.events().contains(Arrays.asList("appLaunch", activity, "5001")));
		// The foreground stats may arrive after launch returns, so the server's requests are
		// polled.
		AppHost.idleUntil(() -> {
			for (JSONObject request : AppHost.server().requests()) {
				if ("applicationCameToForeground".equals(request.optString("function"))) {
					return true;
				}
			}
			return false;
		});
	}
}
