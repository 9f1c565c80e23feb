/*
 * Base for a looping sprite: a subclass fills images during construction, and setPosition maps its
 * fixed position in background-image coordinates to screen coordinates. Each draw call paints the
 * current frame and advances to the next one.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;

public abstract class Character {

    protected ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    protected int x, y;
    protected int baseX, baseY;
    protected int index = 0;
    protected Context context = null;

	public Character(Context context, int x, int y) {
		this.context = context;
		this.baseX = x;
		this.baseY = y;
		// This runs after context is assigned because loadImage reads it.
		setImages();
    }
	
	public void setPosition(int offsetX, int offsetY) {
		// For example, baseX 500 with a crop offset of 360 gives a screen x of 140.
		this.x = this.baseX - offsetX;
		this.y = this.baseY - offsetY;
	}
    
    public void draw(Canvas c) {
    	Bitmap image = images.get(index);
    	c.drawBitmap(image, x, y, null);
    	index++;
    	// With twelve frames, index runs from 0 to 11 and then wraps to 0.
    	if (index > images.size() - 1) index = 0;
    }
    
    public void recycle() {
    	for (Bitmap bmp : images) {
    		bmp.recycle();
    	}
    }
    
    protected Bitmap loadImage(int id) {
      Resources res = context.getResources();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPurgeable = true;
      return BitmapFactory.decodeResource(res, id, options);
	}
    
    protected abstract void setImages();
	
}
