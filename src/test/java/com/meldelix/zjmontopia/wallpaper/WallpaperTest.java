/*
 * Checks the wallpaper's drawing and its tap handling against pixels of the app's own drawables.
 * Each expected colour is read from the resource, decoded the way the engine decodes it, so the
 * test compares exact values rather than fixed colours. One test scrolls and lets time pass to
 * check cropping, character animation and that drawing stops when hidden. The other taps on and
 * beside the logo.
 */
package com.meldelix.zjmontopia.wallpaper;

import static com.meldelix.zjmontopia.wallpaper.WallpaperHost.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldelix.zjmontopia.MontopiaActivity;
import com.meldelix.zjmontopia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	/** Crop and characters follow the scroll offset, the logo stays, frames every 80 ms while visible. */
	@Test
	public void drawsScrolledFramesWhileVisible() throws Exception {
		WallpaperHost host = new WallpaperHost();
		host.scroll(0.25f); // crop at x 240 of 960, y 240: C1 (500,640) at (260,400)
		// A copy is needed because frame is the one bitmap every draw overwrites. b stays live and
		// changes with later draws.
		Bitmap a = host.frame.copy(Bitmap.Config.ARGB_8888, false);
		host.scroll(0.5f); // crop at x 480: C1 at (20,400)
		Bitmap b = host.frame;
		// A crop at x 240, y 240 puts wallpaper point (300,390) at screen (60,150); with the crop
		// at x 480 it is (540,390).
		assertEquals(pixel(R.drawable.wallpaper, 300, 390), a.getPixel(60, 150));
		assertEquals(pixel(R.drawable.wallpaper, 540, 390), b.getPixel(60, 150));
		assertNotEquals(a.getPixel(60, 150), b.getPixel(60, 150));
		// drawn so far: surface changed, made visible, two scrolls; (75,90) is inside each image
		assertEquals(pixel(R.drawable.m10003, 75, 90), a.getPixel(335, 490));
		assertEquals(pixel(R.drawable.m10004, 75, 90), b.getPixel(95, 490));
		// the logo's top right corner stays 10 px from the right edge, 50 px down
		int corner = pixel(R.drawable.logo, 211, 0);
		assertEquals(corner, a.getPixel(W - 11, 50));
		assertEquals(corner, b.getPixel(W - 11, 50));
		// The pixels just right of and just above the corner differ, so the logo is not drawn one
		// pixel further out.
		assertNotEquals(corner, b.getPixel(W - 10, 50));
		assertNotEquals(corner, b.getPixel(W - 11, 49));

		// After 80 ms the next animation frame, m10005, is drawn into the same bitmap b.
		WallpaperHost.idle(80);
		assertEquals(pixel(R.drawable.m10005, 75, 90), b.getPixel(95, 490));
		host.engine.onVisibilityChanged(false);
		int posts = host.posts;
		// Once the engine is hidden, a full second passes with no new post, so the frame timer has
		// stopped.
		WallpaperHost.idle(1000);
		assertEquals(posts, host.posts);
	}

	/** A tap on the logo starts the game in a new task; a tap beside it does nothing. */
	@Test
	public void tapOnLogoStartsGame() throws Exception {
		WallpaperHost host = new WallpaperHost();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		// Both taps are at x W-20, inside the logo's width; y 130 misses the logo and y 60 hits
		// it.
		host.tap(W - 20, 130);
		assertNull(shadow.getNextStartedActivity());
		host.tap(W - 20, 60);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(MontopiaActivity.class.getName(), intent.getComponent().getClassName());
		// The flags must be exactly NEW_TASK, since the wallpaper starts the activity from outside
		// any activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		// Resolving through the package manager shows the manifest declares the activity.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
	}

	/** A pixel of a drawable decoded as the engine decodes the wallpaper and the logo. */
	private static int pixel(int drawable, int x, int y) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 gives the expected colours the same rounding as the engine's bitmaps, so pixels
		// compare equal. The whole drawable is decoded on every call.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable, options).getPixel(x, y);
	}
}
