/*
 * Hosts a live wallpaper engine in a test. The constructor finds and starts the engine, then
 * scroll, tap and idle feed it input and time, while every frame it draws lands in one shared
 * bitmap. Because lockCanvas always wraps that same bitmap, a saved or copied frame shows whatever
 * the engine drew last. posts counts finished frames, so a test can tell whether drawing has
 * stopped.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system's part for the live wallpaper under Robolectric (@GraphicsMode NATIVE): a 480x800
 * screen, the wallpaper service resolved from the manifest, its engine created, given a surface
 * and made visible. Robolectric's own surface gives no canvas, so this holder, put in the
 * engine's place, draws into the bitmap {@link #frame}.
 */
public class WallpaperHost extends BaseSurfaceHolder {
	public static final int W = 480, H = 800;
	public final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	public final WallpaperService.Engine engine;
	/**
	 * How many frames the engine has posted since construction; never reset.
	 */
	public int posts;

	public WallpaperHost() throws Exception {
		// At mdpi one dp is one pixel, so the screen configuration matches the W by H bitmap.
		RuntimeEnvironment.setQualifiers("w" + W + "dp-h" + H + "dp-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		// Takes the first service in this package that answers the wallpaper service intent;
		// get(0) throws if the manifest declares none.
		ResolveInfo info = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA).get(0);
		Class<? extends WallpaperService> c = Class.forName(info.serviceInfo.name).asSubclass(WallpaperService.class);
		// Builds and creates the service as Android would, then asks it for its engine.
		engine = Robolectric.buildService(c).create().get().onCreateEngine();
		// Reflection puts this holder in the engine's private mSurfaceHolder before onCreate, so
		// every canvas the engine locks afterwards comes from frame.
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, this);
		// The frame size is set before the callbacks, so the engine sees W by H whenever it asks
		// the holder.
		setSurfaceFrameSize(W, H);
		// The callbacks follow a real surface's life in order: engine created, surface created,
		// surface changed, then visible.
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBX_8888, W, H);
		engine.onVisibilityChanged(true);
	}

	/** The launcher scrolled to xOffset (0..1), five pages over the 1440 wide wallpaper. */
	public void scroll(float xOffset) {
		// An offset step of 0.25 means five pages. The pixel offset comes from the 1440 px width;
		// at xOffset 0.5 it is round(-0.5 * 960) = -480.
		engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0f, Math.round(-xOffset * (1440 - W)), 0);
	}

	public void tap(int x, int y) {
		// A tap command at screen coordinates, with no extras and no result wanted.
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
	}

	/** Lets the main looper's clock run on, so posted frames are drawn. */
	public static void idle(int millis) {
		// Advances Robolectric's looper clock instead of sleeping, so delayed posts due within
		// millis run at once.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	public File save(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}

	/** The start command: frames at three scroll offsets, three 80 ms animation frames, then hidden and destroyed. */
	public static void run(File outDir) throws Exception {
		// Scrolls to offsets 0, 0.5 and 1, saving after each, then advances the clock 80 ms three
		// times, saving after each.
		WallpaperHost host = new WallpaperHost();
		for (int i = 0; i <= 2; i++) {
			host.scroll(i / 2f);
			System.out.println("Wallpaper at offset " + i / 2f + ": " + host.save(new File(outDir, "wallpaper-offset" + i + ".png")));
		}
		for (int i = 1; i <= 3; i++) {
			idle(80);
			System.out.println("Wallpaper frame +" + i * 80 + " ms: " + host.save(new File(outDir, "wallpaper-frame" + i + ".png")));
		}
		// Hides the engine, then destroys the surface and the engine, the reverse of the
		// constructor's order.
		host.engine.onVisibilityChanged(false);
		host.engine.onSurfaceDestroyed(host);
		host.engine.onDestroy();
	}

	@Override
	public Canvas lockCanvas() {
		// Each lock gives a new Canvas over the same frame bitmap, so nothing is cleared between
		// frames unless the engine draws over it.
		return new Canvas(frame);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// Nothing is copied on post, because the frame is already in the bitmap; only the count
		// changes.
		posts++;
	}

	@Override
	public boolean onAllowLockCanvas() {
		return true;
	}

	@Override
	public void onUpdateSurface() {
	}

	@Override
	public void onRelayoutContainer() {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
