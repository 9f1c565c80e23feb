/*
 * Supplies one animated character whose twelve frames come from drawable resources m50001 to
 * m50012, in that order; Character paints one frame per draw call and then wraps back to the
 * first.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;

import com.meldelix.zjmontopia.R;

public class C5 extends Character {

    public C5(Context context, int x, int y) {
    	super(context, x, y);
	}
    
	/**
	 * Runs from the Character constructor, so the order of these calls is the playback order.
	 */
	@Override
	protected void setImages() {
		images.add(loadImage(R.drawable.m50001));
		images.add(loadImage(R.drawable.m50002));
		images.add(loadImage(R.drawable.m50003));
		images.add(loadImage(R.drawable.m50004));
		images.add(loadImage(R.drawable.m50005));
		images.add(loadImage(R.drawable.m50006));
		images.add(loadImage(R.drawable.m50007));
		images.add(loadImage(R.drawable.m50008));
		images.add(loadImage(R.drawable.m50009));
		images.add(loadImage(R.drawable.m50010));
		images.add(loadImage(R.drawable.m50011));
		images.add(loadImage(R.drawable.m50012));
	}

}
