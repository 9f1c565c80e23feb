/*
 * A title-less dialog on R.layout.dialog_loading. The constructor leaves the indicator images
 * still; startAnimation must be called to set them turning.
 */
package com.meldelix.zjmontopia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.meldelix.zjmontopia.R;

/**
 * Shows the loading indicator while the page works.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
	}

	/**
	 * Spins the two indicator images, one each way, until the dialog goes.
	 */
	public void startAnimation() {
		spin(R.id.imgLoadingM, 360f);
		spin(R.id.imgLoadingS, -360f);
	}

	private void spin(int imageId, float degrees) {
		// The pivot is at half the view's own width and height, so each image turns about its
		// centre. One full turn takes 1000 ms at constant speed, and the linear interpolator keeps
		// the speed even across repeats.
		RotateAnimation rotation = new RotateAnimation(0f, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(Animation.INFINITE);
		findViewById(imageId).startAnimation(rotation);
	}
}
