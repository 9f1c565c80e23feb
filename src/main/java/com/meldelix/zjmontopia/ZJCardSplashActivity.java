/*
 * Splash screen that hands off straight to MontopiaActivity.
 */
package com.meldelix.zjmontopia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the splash layout, then opens the game screen in its place.
 */
public class ZJCardSplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		startActivity(new Intent(this, MontopiaActivity.class));
		// finish removes the splash from the back stack, so Back from the game does not return to
		// it.
		finish();
	}
}
