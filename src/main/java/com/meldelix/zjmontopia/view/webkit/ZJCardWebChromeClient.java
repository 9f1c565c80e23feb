package com.meldelix.zjmontopia.view.webkit;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.meldelix.sdk.util.Log;

/**
 * Passes the page's console messages to the log.
 */
public class ZJCardWebChromeClient extends WebChromeClient {
	private static final String TAG = ZJCardWebChromeClient.class.getSimpleName();

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		return true;
	}
}
