/*
 * Every click asks the activity's web view to load "debug" with "index"; the clicked view itself
 * is ignored.
 */
package com.meldelix.zjmontopia.debug;

import android.view.View;

import com.meldelix.zjmontopia.MontopiaActivity;

/**
 * The debug button's click: opens the game's debug page in the web view.
 */
public class DebugPageHandler implements View.OnClickListener {
	private final MontopiaActivity mActivity;

	public DebugPageHandler(MontopiaActivity activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		mActivity.getWebView().load("debug", "index");
	}
}
