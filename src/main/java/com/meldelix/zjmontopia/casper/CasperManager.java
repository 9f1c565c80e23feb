/*
 * Keeps the activity given at construction and passes it to Casper with the game id or the web
 * view; ftueComplete needs no activity and forwards only the game and player ids.
 */
package com.meldelix.zjmontopia.casper;

import android.app.Activity;

import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import standin.Casper;

/**
 * Reports the game's launches and first-time user experience (FTUE) completions to Casper
 * tracking.
 */
public class CasperManager {
	private final Activity mActivity;

	public CasperManager(Activity activity) {
		mActivity = activity;
	}

	public void appLaunch(String gameId) {
		Casper.appLaunch(mActivity, gameId);
	}

	public void onInitWebView(ZJCardWebView webView) {
		Casper.attachWebView(mActivity, webView);
	}

	public void ftueComplete(String gameId, String snId, String snUid) {
		Casper.ftueComplete(gameId, snId, snUid);
	}
}
