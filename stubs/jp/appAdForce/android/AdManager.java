package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the F.O.X ad-tracking SDK's AdManager: sendConversion logs the app's install
 * conversion and keeps the package it was sent for.
 */
public class AdManager {
	static final String TAG = "F.O.X";

	private static String sLastConversion;

	private final Context mContext;

	public AdManager(Context context) {
		mContext = context;
	}

	public void sendConversion() {
		sLastConversion = mContext.getPackageName();
		Log.i(TAG, "conversion package=" + sLastConversion);
	}

	String getPackageName() {
		return mContext.getPackageName();
	}

	/** The package of the last conversion sent, or null. */
	public static String lastConversion() {
		return sLastConversion;
	}
}
