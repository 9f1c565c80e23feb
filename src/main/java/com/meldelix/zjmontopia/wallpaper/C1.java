/*
 * Supplies one animated character whose twelve frames come from drawable resources m10001 to
 * m10012, in that order; Character paints one frame per draw call and then wraps back to the
 * first.
 */
package com.meldelix.zjmontopia.wallpaper;

import android.content.Context;

import com.meldelix.zjmontopia.R;

public class C1 extends Character {

    public C1(Context context, int x, int y) {
    	super(context, x, y);
	}
    
	/**
	 * Runs from the Character constructor, so the order of these calls is the playback order.
	 */
	@Override
	protected void setImages() {
		images.add(loadImage(R.drawable.m10001));
		images.add(loadImage(R.drawable.m10002));
		images.add(loadImage(R.drawable.m10003));
		images.add(loadImage(R.drawable.m10004));
		images.add(loadImage(R.drawable.m10005));
		images.add(loadImage(R.drawable.m10006));
		images.add(loadImage(R.drawable.m10007));
		images.add(loadImage(R.drawable.m10008));
		images.add(loadImage(R.drawable.m10009));
		images.add(loadImage(R.drawable.m10010));
		images.add(loadImage(R.drawable.m10011));
		images.add(loadImage(R.drawable.m10012));
	}

}
