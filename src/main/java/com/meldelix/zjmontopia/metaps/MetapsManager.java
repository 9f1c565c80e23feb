/*
 * Keeps the activity so that Metaps can be attached to the game's web view once it is set up, and
 * told each time the activity resumes.
 */
package com.meldelix.zjmontopia.metaps;

import android.app.Activity;

import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import standin.Metaps;

/**
 * Links the game's page to the Metaps offer wall.
 */
public class MetapsManager {
	private final Activity mActivity;

	public MetapsManager(Activity activity) {
		mActivity = activity;
	}

	public void onInitWebView(ZJCardWebView webView) {
		Metaps.attachWebView(mActivity, webView);
	}

	public void onResume() {
		Metaps.onResume(mActivity);
	}
}
