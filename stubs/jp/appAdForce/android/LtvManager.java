package jp.appAdForce.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the F.O.X ad-tracking SDK's LtvManager: sendLtvConversion logs the LTV conversion
 * at its point with the parameters added, and keeps the last point and parameters sent.
 */
public class LtvManager {
	private static int sLastPoint;
	private static Map<String, Integer> sLastParams;

	private final AdManager mAdManager;
	private final Map<String, Integer> mParams = new LinkedHashMap<String, Integer>();

	public LtvManager(AdManager adManager) {
		mAdManager = adManager;
	}

	public void addParam(String name, int value) {
		mParams.put(name, value);
	}

	public void sendLtvConversion(int point) {
		sLastPoint = point;
		sLastParams = new LinkedHashMap<String, Integer>(mParams);
		Log.i(AdManager.TAG, "LTV conversion package=" + mAdManager.getPackageName() + " point=" + point + " params=" + mParams);
	}

	public static int lastPoint() {
		return sLastPoint;
	}

	/** The parameters of the last LTV conversion sent, or null if none was sent since reset. */
	public static Map<String, Integer> lastParams() {
		return sLastParams;
	}

	public static void reset() {
		sLastPoint = 0;
		sLastParams = null;
	}
}
