/*
 * Supplies one animated character whose twelve frames come from drawable resources m60001 to
 * m60012, in that order; Character paints one frame per draw call and then wraps back to the
 * first.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;

import com.meldelix.zjmontopia.R;

public class C6 extends Character {

    public C6(Context context, int x, int y) {
    	super(context, x, y);
	}
    
	/**
	 * Runs from the Character constructor, so the order of these calls is the playback order.
	 */
	@Override
	protected void setImages() {
		images.add(loadImage(R.drawable.m60001));
		images.add(loadImage(R.drawable.m60002));
		images.add(loadImage(R.drawable.m60003));
		images.add(loadImage(R.drawable.m60004));
		images.add(loadImage(R.drawable.m60005));
		images.add(loadImage(R.drawable.m60006));
		images.add(loadImage(R.drawable.m60007));
		images.add(loadImage(R.drawable.m60008));
		images.add(loadImage(R.drawable.m60009));
		images.add(loadImage(R.drawable.m60010));
		images.add(loadImage(R.drawable.m60011));
		images.add(loadImage(R.drawable.m60012));
	}

}
