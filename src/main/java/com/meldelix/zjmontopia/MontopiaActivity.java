/*
 * Runs the game's main screen around a ZJCardWebView, adding hardware-key handling, sound
 * registration, purchase tracking and a refresh after long absences. lastAccessTime is stamped in
 * onPause and read in onResume: once the "LoginFinished" step is complete, a pause of at least
 * refresh_onrestart_seconds stops the sound and calls welcomebackHome. onRestart restores
 * background music saved in shared preferences on return from the Metaps menu, then handles any
 * pending push intent. Keys registered in registerSounds are the names passed to GameSoundManager
 * elsewhere, such as "SE02" for key presses.
 */
package com.meldelix.zjmontopia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meldelix.sdk.util.Log;
import com.meldelix.zjmontopia.burstly.BurstlyManager;
import com.meldelix.zjmontopia.casper.CasperManager;
import com.meldelix.zjmontopia.config.ZJCardConfig;
import com.meldelix.zjmontopia.debug.DebugPageHandler;
import com.meldelix.zjmontopia.metaps.MetapsManager;
import com.meldelix.zjmontopia.sound.GameSoundManager;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import java.sql.Time;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;

public class MontopiaActivity extends ZJCardActivity {
	private static final String TAG = MontopiaActivity.class.getSimpleName();

	/**
	 * Wall-clock milliseconds of the last pause or refresh; zero means nothing has been recorded
	 * yet, and onResume then skips the refresh check.
	 */
	private long lastAccessTime = 0;

	/**
	 * lastAccessTimeを設定することで、ログイン後のアプリ実行中の一時停止（バックグラウンドに処理を移す）
	 * 及び画面復帰後のアプリ実行中のHome画面更新を制御する。
	 */
	public void updateLastAccessTime() {
		lastAccessTime = System.currentTimeMillis();

		if (ZJCardConfig.getInstance().isDebug()) {
			Log.d(TAG, "updateLastAccessTime lastAccessTime=" + (new Time(lastAccessTime).toString()));
		}
	}

	/**
	 * The three managers are built here, before onCreate, so mCasperManager already exists when
	 * onCreate calls appLaunch; the fields are inherited, not declared in this class.
	 */
	public MontopiaActivity() {
		mMetapsManager  = new MetapsManager(this);
		mCasperManager  = new CasperManager(this);
		mBurstlyManager = new BurstlyManager(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so the no-title and
		// fullscreen setup comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Reports launch with the game_id string resource only after the superclass has finished
		// its own setup.
		mCasperManager.appLaunch(getString(R.string.game_id));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ZJCardWebView webView = getWebView();
		boolean handled = false;

		// Back is intercepted only while the WebView has history; the script runs the page's own
		// window.goBack and does nothing if that is not a function. With no history, Back falls
		// through to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			GameSoundManager.getInstance().play("SE02");
			webView.loadUrl("javascript:(function(w){if(typeof w.goBack=='function')w.goBack();})(window)");
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			GameSoundManager.getInstance().play("SE02");
			// Menu opens the "menu" page with "default" and always consumes the key.
			webView.load("menu", "default");
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Stamp the time before pausing so onResume can measure how long the app stayed in the
		// background.
		updateLastAccessTime();
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The refresh check applies only after login, and only when a pause time has been stamped.
		if (ZJCardApplication.getMultiStepManager().isStepComplete("LoginFinished")) {
			// ログイン後でlastAccessTimeが設置されている場合
			if (lastAccessTime != 0) {
				long diff = System.currentTimeMillis() - lastAccessTime;
				Log.d(TAG, "refresh WebView onRestart: diff=" + diff);

				long refreshWebViewSeconds = getResources().getInteger(R.integer.refresh_onrestart_seconds);
				// Example: with refresh_onrestart_seconds at 300 the threshold is 300000 ms, so a
				// diff of 360000 ms refreshes while 120000 ms does not; the 1000L keeps the
				// product in long arithmetic.
				if (diff >= refreshWebViewSeconds * 1000L) {
					stopSound();
					// Restamps the time so the next measured gap starts from this refresh.
					updateLastAccessTime();

					welcomebackHome();
				}
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (ZJCardApplication.getMultiStepManager().isStepComplete("LoginFinished")) {
			// Metapsメニューから戻った場合に音楽を復帰させる
			SharedPreferences sharedPrefs = getSharedPreferences("isBackMetapsMenu", Context.MODE_PRIVATE);
			boolean isBackMetapsMenu = sharedPrefs.getBoolean("isBackMetapsMenu", false);
			// The flag is cleared and committed before the music is restored, so the restore
			// happens once per return from that menu.
			if (isBackMetapsMenu) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("isBackMetapsMenu", false);
				editor.commit();

				sharedPrefs = getSharedPreferences("backMetapsMusicName", Context.MODE_PRIVATE);
				// An empty saved name means no track to resume; the name is cleared afterwards in
				// either case.
				if (!sharedPrefs.getString("backMetapsMusicName", "").equals("")) {
					GameSoundManager.getInstance().loop(sharedPrefs.getString("backMetapsMusicName", ""));
				}
				editor = sharedPrefs.edit();
				editor.putString("backMetapsMusicName", "");
				editor.commit();
				Log.d(TAG, "back from Metaps menu");
			}
			// Pending push intents are handled here only after login is complete.
			if (hasPushIntent()) {
				handlePushNotification();
			}
		}
	}

	@Override
	public void onPurchaseCompleted(String itemId, int quantity, long purchaseTime, String devPayload) {
		String msg = getString(R.string.purchase_success_message);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

		AdManager adManager = getAdManager();
		// Conversion is sent only when an ad manager exists and devPayload is non-empty;
		// devPayload must then hold a decimal integer, which becomes the _price parameter, e.g.
		// "480" sends 480.
		if (adManager != null && devPayload != null && !devPayload.equals("")) {
			LtvManager ltvManager = new LtvManager(adManager);
			ltvManager.addParam("_price", Integer.parseInt(devPayload));
			ltvManager.sendLtvConversion(getResources().getInteger(R.integer.fox_cv_point));
		}
	}

	@Override
	public ZJCardWebView findWebView() {
		// The cast expects the montopia_webview view in the layout to be a ZJCardWebView.
		return (ZJCardWebView) findViewById(R.id.montopia_webview);
	}

	@Override
	public void removeSplash() {
		ImageView splash = (ImageView) findViewById(R.id.splash);
		// Each view is hidden only if it is currently visible, so a second call changes nothing.
		if (splash.getVisibility() == ImageView.VISIBLE) {
			splash.setVisibility(ImageView.GONE);
		}
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if (progressBar.getVisibility() == ProgressBar.VISIBLE) {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}
	
	@Override
	protected void registerSounds() {
		// Each name maps to a raw resource and is the key later passed to play or loop, e.g.
		// "SE02" for key presses and restored BGM names in onRestart.
		GameSoundManager.getInstance().register("BGM01", R.raw.bgm01);
		GameSoundManager.getInstance().register("BGM02", R.raw.bgm02);
		GameSoundManager.getInstance().register("BGM03", R.raw.bgm03);
		GameSoundManager.getInstance().register("BGM04", R.raw.bgm04);
		GameSoundManager.getInstance().register("BGM05", R.raw.bgm05);
		GameSoundManager.getInstance().register("BGM06", R.raw.bgm06);
		GameSoundManager.getInstance().register("BGM07", R.raw.bgm07);
		GameSoundManager.getInstance().register("BGM08", R.raw.bgm08);
		GameSoundManager.getInstance().register("BGM09", R.raw.bgm09);		
		GameSoundManager.getInstance().register("JINGLE01_INTRO", R.raw.jingle01_intro);
		GameSoundManager.getInstance().register("JINGLE01_LOOP", R.raw.jingle01_loop);
		GameSoundManager.getInstance().register("JINGLE02_INTRO", R.raw.jingle02_intro);
		GameSoundManager.getInstance().register("JINGLE02_LOOP", R.raw.jingle02_loop);
		GameSoundManager.getInstance().register("JINGLE03", R.raw.jingle03);
		GameSoundManager.getInstance().register("JINGLE04", R.raw.jingle04);
		GameSoundManager.getInstance().register("JINGLE05", R.raw.jingle05);
		GameSoundManager.getInstance().register("JINGLE06", R.raw.jingle06);
		GameSoundManager.getInstance().register("JINGLE07", R.raw.jingle07);
		GameSoundManager.getInstance().register("JINGLE08", R.raw.jingle08);
		GameSoundManager.getInstance().register("JINGLE09", R.raw.jingle09);
		GameSoundManager.getInstance().register("SE01", R.raw.se01);
		GameSoundManager.getInstance().register("SE02", R.raw.se02);
		GameSoundManager.getInstance().register("SE03", R.raw.se03);
		GameSoundManager.getInstance().register("SE04", R.raw.se04);
		GameSoundManager.getInstance().register("SE05", R.raw.se05);
		GameSoundManager.getInstance().register("SE06", R.raw.se06);
		GameSoundManager.getInstance().register("SE07", R.raw.se07);
		GameSoundManager.getInstance().register("SE08", R.raw.se08);
		GameSoundManager.getInstance().register("SE09", R.raw.se09);
		GameSoundManager.getInstance().register("SE10", R.raw.se10);
		GameSoundManager.getInstance().register("SE11", R.raw.se11);
		GameSoundManager.getInstance().register("SE12", R.raw.se12);
		GameSoundManager.getInstance().register("SE13", R.raw.se13);
		GameSoundManager.getInstance().register("SE14", R.raw.se14);
		GameSoundManager.getInstance().register("SE15", R.raw.se15);
		GameSoundManager.getInstance().register("SE16", R.raw.se16);		
		GameSoundManager.getInstance().register("SE17", R.raw.se17);
		GameSoundManager.getInstance().register("SE18", R.raw.se18);
		GameSoundManager.getInstance().register("SE19", R.raw.se19);
	}

	@Override
	protected View.OnClickListener getDebugHandler() {
		// Returns null outside debug mode, so no debug click handler is supplied then.
		return ZJCardConfig.getInstance().isDebug() ? new DebugPageHandler(this) : null;
	}
}
