/*
 * Supplies one animated character whose twelve frames come from drawable resources m40001 to
 * m40012, in that order; Character paints one frame per draw call and then wraps back to the
 * first.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;

import com.meldelix.zjmontopia.R;

public class C4 extends Character {

    public C4(Context context, int x, int y) {
    	super(context, x, y);
	}
    
	/**
	 * Runs from the Character constructor, so the order of these calls is the playback order.
	 */
	@Override
	protected void setImages() {
		images.add(loadImage(R.drawable.m40001));
		images.add(loadImage(R.drawable.m40002));
		images.add(loadImage(R.drawable.m40003));
		images.add(loadImage(R.drawable.m40004));
		images.add(loadImage(R.drawable.m40005));
		images.add(loadImage(R.drawable.m40006));
		images.add(loadImage(R.drawable.m40007));
		images.add(loadImage(R.drawable.m40008));
		images.add(loadImage(R.drawable.m40009));
		images.add(loadImage(R.drawable.m40010));
		images.add(loadImage(R.drawable.m40011));
		images.add(loadImage(R.drawable.m40012));
	}

}
