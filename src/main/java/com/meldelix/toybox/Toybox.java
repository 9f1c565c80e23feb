/*
 * Static access point holding one AnalyticsManager and one LogManager, both created when the class
 * loads; each writes its input to the Android log under its own tag.
 */
package com.meldelix.toybox;

import android.util.Log;

/**
 * Entry point to the toybox services the library uses: analytics counts and the error log. Both
 * write what they are given to the device log.
 */
public class Toybox {
	private static final AnalyticsManager sAnalyticsManager = new AnalyticsManager();
	private static final LogManager sLogManager = new LogManager();

	public static AnalyticsManager getAnalyticsManager() {
		return sAnalyticsManager;
	}

	public static LogManager getLogManager() {
		return sLogManager;
	}

	public static class AnalyticsManager {
		private static final String TAG = "ToyboxAnalytics";

		/**
		 * Counts one event; the six names place it, value is the amount. Unused names are null.
		 */
		public void ztCount(String counter, String kingdom, String phylum, String className, String family, String value, String genus) {
			// Prints genus before value, whatever the parameter order; null names appear as
			// "null".
			Log.i(TAG, "count " + counter + " " + kingdom + " " + phylum + " " + className + " " + family + " " + genus + " = " + value);
		}
	}

	public static class LogManager {
		private static final String TAG = "ToyboxLog";

		public void add(String message) {
			Log.w(TAG, message);
		}
	}
}
