/*
 * Drives the launched game screen through Robolectric and checks it from outside: key presses,
 * calls into the page's JavaScript bridges, dialogs, the debug button and lifecycle changes. The
 * @Before hook collects every MediaPlayer the app creates into one list. The played, playing and
 * playingNow helpers filter that list by raw resource and by shadow state, so sound assertions
 * count players rather than calls. Bridge calls go through call, which looks up the interface
 * registered on the shadow web view and invokes only methods annotated @JavascriptInterface. Each
 * test gets its activity from AppHost.launch, and the tests that need a user first run
 * AppHost.login.
 */
package com.meldelix.zjmontopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.meldelix.zjmontopia.config.ZJCardConfig;
import com.meldelix.zjmontopia.view.dialog.LoadingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Casper;

/** The game screen from the app's start: keys, bridges, dialogs, debug and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * Only grows during a test. JUnit makes a new instance for each test method, so it starts
	 * empty every time. Comparing its size before and after a call shows whether that call created
	 * any player.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	/**
	 * Must run before the activity is launched, because the create listener only records players
	 * made after it is set.
	 */
	@Before
	public void recordPlayers() {
		// Each raw file plays for one second; every player the app makes is kept here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	/** Menu plays SE02 and opens the menu page; Back, now with history, plays SE02 and runs the page's goBack. */
	@Test
	public void menuAndBackKeysDriveThePage() {
		MontopiaActivity activity = AppHost.launch().get();
		// press sends both DOWN and UP, so a handler on either edge of the key sees it.
		press(activity, KeyEvent.KEYCODE_MENU);
		String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.contains("menu/default"));
		// playing rather than played: the SE02 player must still be started when checked, and it
		// must be the only one so far.
		assertEquals(1, playing(R.raw.se02).size());

		// With history, Back turns from closing the screen into the page's own back navigation.
		shadowOf(activity.getWebView()).setCanGoBack(true);
		press(activity, KeyEvent.KEYCODE_BACK);
		url = shadowOf(activity.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:") && url.contains("w.goBack()"));
		// played counts every SE02 player made, whatever its state, so 2 means Menu and Back each
		// made their own.
		assertEquals(2, played(R.raw.se02).size());
		assertFalse(activity.isFinishing());
	}

	/** Back without history is left to Android: the screen closes, silently. */
	@Test
	public void backWithoutHistoryClosesTheScreen() {
		MontopiaActivity activity = AppHost.launch().get();
		shadowOf(activity.getWebView()).setCanGoBack(false);
		press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		// An empty played list proves no SE02 player was ever created for this Back.
		assertTrue(played(R.raw.se02).isEmpty());
	}

	/** The page saved the music and left for the offer wall; on return that music loops, once. */
	@Test
	public void returnFromOfferWallLoopsTheSavedMusicOnce() throws Exception {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		MontopiaActivity activity = controller.get();
		AppHost.login(activity);
		// Each key is stored in a preferences file of the same name, which is where prefs reads it
		// back below.
		call(activity, "android", "sharedPreferencesPutString", "backMetapsMusicName", "BGM03");
		call(activity, "android", "sharedPreferencesPutBoolean", "isBackMetapsMenu", true);

		// A full background and foreground round trip is what makes the activity look at the saved
		// flags.
		controller.pause().stop().restart().resume();
		assertEquals(1, playing(R.raw.bgm03).size());
		assertTrue(playing(R.raw.bgm03).get(0).isLooping());
		// Both values are cleared after use, the flag to false and the music name to an empty
		// string, which keeps the next round trip silent.
		assertFalse(prefs(activity, "isBackMetapsMenu").getBoolean("isBackMetapsMenu", true));
		assertEquals("", prefs(activity, "backMetapsMusicName").getString("backMetapsMusicName", null));

		// played still counts one BGM03 player after the second round trip, so no new one was
		// created.
		controller.pause().stop().restart().resume();
		assertEquals(1, played(R.raw.bgm03).size());
	}

	/** The android bridge tracks FTUE, writes prefs, measures the display and shows a toast. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void androidBridgeAnswersThePage() throws Exception {
		MontopiaActivity activity = AppHost.launch().get();
		// Casper.events holds each tracked event as a list of strings; the newest must be the
		// event name followed by the three arguments in order.
		call(activity, "android", "sendTackingFtueComplete", "game7", "1", "uid9");
		assertEquals(Arrays.asList("ftueComplete", "game7", "1", "uid9"), Casper.events().get(Casper.events().size() - 1));

		call(activity, "android", "sharedPreferencesPutString", "nickname", "mon");
		call(activity, "android", "sharedPreferencesPutBoolean", "tutorialDone", true);
		assertEquals("mon", prefs(activity, "nickname").getString("nickname", null));
		assertTrue(prefs(activity, "tutorialDone").getBoolean("tutorialDone", false));

		// Width and height match the 360dp by 640dp screen set by the qualifiers above.
		assertEquals(360, call(activity, "android", "getDeviceWidth"));
		assertEquals(640, call(activity, "android", "getDeviceHeight"));
		assertEquals(160, call(activity, "android", "getDeviceDpi"));
		assertEquals(142, call(activity, "android", "getOptimizedDpi"));

		call(activity, "android", "showToast", "Welcome!");
		assertEquals("Welcome!", ShadowToast.getTextOfLatestToast());
	}

	/** The sound bridge plays the 39 sounds by name, can be switched off, and is silent while inactive. */
	@Test
	public void soundBridgePlaysWhileActiveAndEnabled() throws Exception {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		MontopiaActivity activity = controller.get();
		// Walks every field of R.raw, so each raw file added to the app is covered. The bridge
		// name is the resource name upper-cased with Locale.ROOT, e.g. se02 becomes SE02, with no
		// locale-specific case mapping.
		for (Field raw : R.raw.class.getFields()) {
			call(activity, "android_sound", "play", raw.getName().toUpperCase(Locale.ROOT));
			// The resource name is the assertion message, so a failure names the sound.
			assertEquals(raw.getName(), 1, playing(raw.getInt(null)).size());
		}
		// Baseline for proving that the calls below create no player.
		int made = mPlayers.size();
		// An unknown name must be ignored without throwing; an exception would surface through
		// invoke and fail the test.
		call(activity, "android_sound", "play", "NO_SUCH_SOUND");
		call(activity, "android_sound", "setEnabled", false);
		assertEquals(false, call(activity, "android_sound", "isEnabled"));
		// Switching sound off stops everything already started, not only later sounds.
		assertTrue(playingNow().isEmpty());
		call(activity, "android_sound", "loop", "BGM01");
		call(activity, "android_sound", "setEnabled", true);
		assertEquals(true, call(activity, "android_sound", "isEnabled"));
		// An unchanged count shows that neither the unknown name nor the loop while disabled made
		// a player.
		assertEquals(made, mPlayers.size());

		// The sequence is a JSON array in a string; only its first entry starts at once.
		call(activity, "android_sound", "sequence", "[\"JINGLE01_INTRO\",\"JINGLE01_LOOP\"]");
		assertEquals(1, playing(R.raw.jingle01_intro).size());
		assertTrue(playing(R.raw.jingle01_loop).isEmpty());
		// 1500 ms passes the one-second duration from recordPlayers, so the intro completes and
		// the next entry starts looping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(playing(R.raw.jingle01_intro).isEmpty());
		assertTrue(playing(R.raw.jingle01_loop).get(0).isLooping());

		// While paused, the bridge must create no player for either a one-shot or a looped sound.
		controller.pause();
		made = mPlayers.size();
		call(activity, "android_sound", "play", "SE01");
		call(activity, "android_sound", "loop", "BGM02");
		assertEquals(made, mPlayers.size());
	}

	/** The loading dialog bridge shows the dialog with its spinning indicator, then dismisses it. */
	@Test
	public void loadingDialogBridgeShowsAndDismisses() throws Exception {
		MontopiaActivity activity = AppHost.launch().get();
		call(activity, "android_loading_dialog", "show");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertTrue(dialog.isShowing());
		// Both loading images must carry an animation while the dialog shows.
		assertNotNull(dialog.findViewById(R.id.imgLoadingM).getAnimation());
		assertNotNull(dialog.findViewById(R.id.imgLoadingS).getAnimation());

		call(activity, "android_loading_dialog", "dismiss");
		assertFalse(dialog.isShowing());
	}

	/** With debug on, a button at the top right opens the debug page, and XPromo is in debug mode. */
	@Test
	public void debugButtonOpensTheDebugPage() {
		// Set before launch so the activity already sees it when it builds its views.
		ZJCardConfig.getInstance().put("Debug", "true");
		MontopiaActivity activity = AppHost.launch().get();
		assertTrue(xpromoDebugModeOn());
		ImageButton button = debugButton(activity);
		// The cast holds because the button's parent is a RelativeLayout. getRules is indexed by
		// the rule verb, and TRUE there means the rule is set.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

		button.performClick();
		String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.contains("debug/index"));
	}

	/** With debug off there is no debug button and XPromo stays out of debug mode. */
	@Test
	public void noDebugButtonWithDebugOff() {
		MontopiaActivity activity = AppHost.launch().get();
		assertNull(debugButton(activity));
		assertFalse(xpromoDebugModeOn());
	}

	/** Whether the app switched XPromo's debug mode on, as XPromo logs it. */
	private static boolean xpromoDebugModeOn() {
		// Searches Robolectric's captured log for that tag for this exact message; any other
		// wording counts as off.
		return ShadowLog.getLogsForTag("XPromoActivity").stream().anyMatch(l -> l.msg.equals("debug mode true"));
	}

	/** Pause and resume pause and resume the music and the web view; destroy unbinds billing and releases the sound. */
	@Test
	@Config(shadows = TimersShadow.class)
	public void lifecyclePausesResumesAndReleases() throws Exception {
		ActivityController<MontopiaActivity> controller = AppHost.launch();
		MontopiaActivity activity = controller.get();
		// Starts a looped track so there is a player whose state the lifecycle changes can be
		// watched on.
		call(activity, "android_sound", "loop", "BGM04");
		MediaPlayer music = playing(R.raw.bgm04).get(0);

		controller.pause();
		assertEquals(State.PAUSED, shadowOf(music).getState());
		assertEquals(View.INVISIBLE, activity.getWebView().getVisibility());
		// sPaused is only set through TimersShadow, so true proves pause reached the web view's
		// pauseTimers.
		assertTrue(TimersShadow.sPaused);

		controller.resume().windowFocusChanged(true);
		assertEquals(State.STARTED, shadowOf(music).getState());
		assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
		assertFalse(TimersShadow.sPaused);
		// Non-null while the activity is resumed, which is the bound state that destroy must undo.
		assertNotNull(market(activity));

		controller.pause().stop().destroy();
		// END is the shadow's state after release.
		assertEquals(State.END, shadowOf(music).getState());
		assertNull(market(activity));
	}

	/** The stock web view shadow leaves the timers out; this one keeps whether they are paused. */
	@Implements(WebView.class)
	public static class TimersShadow extends ShadowWebView {
		/**
		 * Static so the test can read it without reaching the shadow instance; the test only reads
		 * it after a pause or resume has written it.
		 */
		static boolean sPaused;

		@Implementation
		protected void pauseTimers() {
			sPaused = true;
		}

		@Implementation
		protected void resumeTimers() {
			sPaused = false;
		}
	}

	/** The billing service's link to the Market; null once unbound. */
	private static Object market(ZJCardActivity activity) throws Exception {
		// Reads the private field by reflection on whatever class getBillingService returns; if
		// mMarket is renamed, this throws NoSuchFieldException.
		Field field = activity.getBillingService().getClass().getDeclaredField("mMarket");
		field.setAccessible(true);
		return field.get(activity.getBillingService());
	}

	/**
	 * Sends DOWN then UP, as a physical key press would.
	 */
	private static void press(MontopiaActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Calls a bridge method as the page does: by the bridge's name, and only if the page may call it. */
	private static Object call(ZJCardActivity activity, String bridge, String name, Object... args) throws Exception {
		// Looks up the object the activity registered under that bridge name on its web view.
		Object target = shadowOf(activity.getWebView()).getJavascriptInterface(bridge);
		// getMethods includes inherited public methods. The first method with a matching name
		// wins, so overloads are not told apart and args must fit that one.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
				// invoke unboxes arguments such as true for primitive parameters and boxes the
				// result, so getDeviceWidth comes back as an Integer that assertEquals compares
				// with 360.
				return method.invoke(target, args);
			}
		}
		// Also reached when the method exists but lacks @JavascriptInterface, since the page could
		// not call it either.
		throw new AssertionError(bridge + "." + name + " cannot be called from the page");
	}

	private static SharedPreferences prefs(Context context, String name) {
		// The name is used as the preferences file name, matching how the bridge writes each key
		// to its own file.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static ImageButton debugButton(MontopiaActivity activity) {
		// Returns the first ImageButton directly under rootLayout; nested buttons are not found,
		// and null means there is none.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof ImageButton) {
				return (ImageButton) root.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Every player ever made for the resource, in creation order, whatever its state.
	 */
	private List<MediaPlayer> played(int resId) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		for (MediaPlayer player : mPlayers) {
			if (shadowOf(player).getSourceResId() == resId) {
				players.add(player);
			}
		}
		return players;
	}

	private List<MediaPlayer> playing(int resId) {
		List<MediaPlayer> players = played(resId);
		// Keeps only those players that are also started right now.
		players.retainAll(playingNow());
		return players;
	}

	/**
	 * Only STARTED counts; paused, completed or released players are left out.
	 */
	private List<MediaPlayer> playingNow() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		for (MediaPlayer player : mPlayers) {
			if (shadowOf(player).getState() == State.STARTED) {
				players.add(player);
			}
		}
		return players;
	}
}
