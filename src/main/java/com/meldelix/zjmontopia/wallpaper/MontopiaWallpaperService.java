/*
 * Runs a live wallpaper that crops a tall background bitmap to the screen, pans it horizontally
 * with the launcher offset and overlays five looping characters and a logo. Each engine redraws
 * through drawFrame, which reschedules itself every 80 ms while visible. Visibility and surface
 * callbacks stop that loop by clearing the visible flag and removing the pending task. A tap on
 * the logo opens the main activity.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.meldelix.zjmontopia.MontopiaActivity;
import com.meldelix.zjmontopia.R;

import java.util.ArrayList;

public class MontopiaWallpaperService extends WallpaperService {

    private static final String TAG = "MontopiaWallpaper";
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new MontopiaWallpaperEngine();
    }

    class MontopiaWallpaperEngine extends Engine {

		/**
		 * These are drawn in list order, so later entries paint over earlier ones.
		 */
		private ArrayList<Character> characters;

        private boolean visible;
        
        private Bitmap image = null;
        private Bitmap logo = null;
        
        private float ratioW = 1.0f;
        private float ratioH = 1.0f;
        
        /**
         * This is the launcher's horizontal scroll fraction from onOffsetsChanged, in the range 0
         * to 1.
         */
        private float xOffset;
        
        private final Runnable drawTask = new Runnable() {
            
			@Override
			public void run() {
				drawFrame();
			}
		};

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.d(TAG, "onCreate");
            setTouchEventsEnabled(false);
            visible = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // RGB_565 stores two bytes per pixel instead of four and keeps no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
    		image = BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper, options);
    		logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
    		int sw = image.getWidth();
    		int sh = image.getHeight();
    		// scale factors relative to the 1440x1280 reference layout
    		ratioW = sw / (1440f);
    		// For example, a 720-pixel-wide image gives a ratioW of 0.5, which places C1 at x 250
    		// instead of 500.
    		ratioH = sh / (1280f);
            // instantiate the animated characters
    		characters = new ArrayList<Character>();
            characters.add(new C1(MontopiaWallpaperService.this, (int)(500f * ratioW), (int)(640 * ratioH)));
            characters.add(new C3(MontopiaWallpaperService.this, (int)(30f * ratioW), (int)(500f * ratioH)));
            characters.add(new C4(MontopiaWallpaperService.this, (int)(1260f * ratioW), (int)(490f * ratioH)));
            characters.add(new C5(MontopiaWallpaperService.this, (int)(980f * ratioW), (int)(830f * ratioH)));
            characters.add(new C6(MontopiaWallpaperService.this, (int)(220f * ratioW), (int)(800f * ratioH)));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "onDestroy");
            // The pending draw is removed before the bitmaps are recycled, so no queued frame
            // draws them after they are freed.
            handler.removeCallbacks(drawTask);
            // recycle bitmaps
            image.recycle();
            logo.recycle();
            for (Character c : characters) {
            	c.recycle();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceCreated");
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Log.d(TAG, "onSurfaceChanged");
            // Repaints at once for the new size and restarts the 80 ms loop if the engine is
            // visible.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            Log.d(TAG, "onSurfaceDestroyed");
            // Clearing the flag keeps drawFrame from reposting itself once the surface is gone.
            visible = false;
            handler.removeCallbacks(drawTask);
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
        	Log.d(TAG, "onDesiredSizeChanged:desiredWidth=" + desiredWidth + ", desiredHeight=" + desiredHeight);
        	drawFrame();
		}

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
        	this.xOffset = xOffset;
            // redraw at the new horizontal offset
        	drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(TAG, "onVisibilityChanged:" + visible);
            this.visible = visible;
            if (visible) {
                drawFrame();
            } else {
                // Removing the task ends the loop, and becoming visible again restarts it through
                // drawFrame.
                handler.removeCallbacks(drawTask);
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            if (WallpaperManager.COMMAND_TAP.equals(action) && logo != null) {
            	Rect r = getLogoRect();
            	if (r.contains(x, y)) {
            		// start Main Activity
					Intent intent = new Intent();
					Class<MontopiaActivity> clazz = MontopiaActivity.class;
					intent.setClassName(clazz.getPackage().getName(), clazz.getName());
					// This flag is required when an activity is started from a non-activity
					// context such as a service.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MontopiaWallpaperService.this.startActivity(intent);
            	}
            }
            // The base result is returned whether or not the tap hit the logo.
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

		/**
		 * Places the logo flush with the right edge of the display, inset by 10 reference pixels
		 * and 50 reference pixels from the top. The same rectangle serves both drawing and tap
		 * hit-testing. The horizontal position uses the display width, not the canvas width.
		 */
		private Rect getLogoRect() {
        	Rect rect = null;
        	if (logo != null) {
        		DisplayMetrics dm = getResources().getDisplayMetrics();
        		int w = logo.getWidth();
        		int h = logo.getHeight();
        		int x = dm.widthPixels - w - (int)(10f * ratioW);
        		int y = (int)(50f * ratioH);
        		rect = new Rect(x, y, x + w, y + h);
        	} else {
        		rect = new Rect(0, 0, 0, 0);
        	}
        	return rect;
        }
        
        /**
         * Synchronized so that calls on this engine, from callbacks and from the handler, do not
         * paint the surface at the same time.
         */
        private synchronized void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					int sw = image.getWidth();
		    		int sh = image.getHeight();
		    		int dw = c.getWidth();
		    		int dh = c.getHeight();
					// For example, a 1440-pixel image on a 720-pixel canvas with xOffset 0.5 gives
					// x 360, and the clamps keep the crop inside the image.
					int x = Math.round(xOffset * (sw - dw));
					if (x < 0) x = 0;
					if (x > sw - dw) x = sw - dw;
					// cut center part
					int y = sh/2 - dh/2;
					c.drawBitmap(image, new Rect(x, y, x+dw, y+dh), new Rect(0, 0, dw, dh), null);
					for (Character character : characters) {
						// Characters use the same crop origin as the background so they stay fixed
						// relative to it while it pans.
						character.setPosition(x, y);
						character.draw(c);
	            	}
					Rect r = getLogoRect();
					c.drawBitmap(logo, r.left, r.top, null);
				}
			} finally {
				if (c != null) {
					// The canvas is posted only if lockCanvas returned one, even when drawing
					// throws.
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing the task first keeps at most one pending task, even when callbacks call
			// drawFrame between ticks.
			handler.removeCallbacks(drawTask);
			if (visible) {
				// At 80 ms per tick, a twelve-frame character completes one cycle in about 0.96
				// seconds.
				handler.postDelayed(drawTask, 80);
			}
		}
    
    }

}
