/*
 * Holds a process-wide debug flag for cross promotion; setDebugMode stores it and logs each change
 * at debug level.
 */
package com.meldelix.sdk.msc;

import com.meldelix.sdk.util.Log;

/**
 * Cross promotion. Debug mode is switched on by the app when its config is in debug.
 */
public class XPromoActivity {
	private static final String TAG = XPromoActivity.class.getSimpleName();

	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
		Log.d(TAG, "debug mode " + debugMode);
	}
}
