/*
 * Holds the activity so that, once the game's web view is set up, onInitWebView can hand Burstly
 * both the activity and that view.
 */
package com.meldelix.zjmontopia.burstly;

import android.app.Activity;

import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import standin.Burstly;

/**
 * Links the game's page to Burstly ads.
 */
public class BurstlyManager {
	private final Activity mActivity;

	public BurstlyManager(Activity activity) {
		mActivity = activity;
	}

	public void onInitWebView(ZJCardWebView webView) {
		Burstly.attachWebView(mActivity, webView);
	}
}
