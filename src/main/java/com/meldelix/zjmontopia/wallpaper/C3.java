/*
 * Supplies one animated character whose twelve frames come from drawable resources m30001 to
 * m30012, in that order; Character paints one frame per draw call and then wraps back to the
 * first.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;

import com.meldelix.zjmontopia.R;

public class C3 extends Character {

    public C3(Context context, int x, int y) {
    	super(context, x, y);
	}
    
	/**
	 * Runs from the Character constructor, so the order of these calls is the playback order.
	 */
	@Override
	protected void setImages() {
		images.add(loadImage(R.drawable.m30001));
		images.add(loadImage(R.drawable.m30002));
		images.add(loadImage(R.drawable.m30003));
		images.add(loadImage(R.drawable.m30004));
		images.add(loadImage(R.drawable.m30005));
		images.add(loadImage(R.drawable.m30006));
		images.add(loadImage(R.drawable.m30007));
		images.add(loadImage(R.drawable.m30008));
		images.add(loadImage(R.drawable.m30009));
		images.add(loadImage(R.drawable.m30010));
		images.add(loadImage(R.drawable.m30011));
		images.add(loadImage(R.drawable.m30012));
	}

}
