/*
 * Runs the app's activity, or its live wallpaper when asked, under Robolectric and saves what they
 * draw as PNG files in target/start. Native graphics mode makes views and bitmaps draw real
 * pixels, so the saved images show the actual screen.
 */
package com.meldelix.zjmontopia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start command: runs the app from its manifest as Android does, with the stand-in game
 * server on loopback, prints the log and writes the screen to target/start/screen.png. With
 * -Dstart=wallpaper it runs the live wallpaper instead and writes its frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console, so the app's log appears with the run.
		ShadowLog.stream = System.out;
		File out = new File("target/start");
		out.mkdirs();
		// Any other value of the start property, or none, runs the activity.
		if ("wallpaper".equals(System.getProperty("start"))) {
			com.meldelix.zjmontopia.wallpaper.WallpaperHost.run(out);
			return;
		}
		MontopiaActivity activity = AppHost.launch().get();
		System.out.println("Game page: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
		System.out.println("Screen: " + screenshot(activity.getWindow().getDecorView(), new File(out, "screen.png")));
	}

	static File screenshot(View root, File file) throws Exception {
		// The bitmap takes the view's laid-out size, and createBitmap throws on a zero width or
		// height, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file.getAbsoluteFile();
	}
}
