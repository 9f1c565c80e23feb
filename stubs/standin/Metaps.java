package standin;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Metaps offer-wall SDK: logs each call it is given and keeps it, in order, as
 * the call's name followed by its values.
 */
public final class Metaps {
	private static final String TAG = "Metaps";

	private static final List<List<Object>> sEvents = new ArrayList<List<Object>>();

	public static void attachWebView(Activity activity, WebView webView) {
		record("attachWebView", activity, webView);
	}

	public static void onResume(Activity activity) {
		record("onResume", activity);
	}

	/** The calls given so far, oldest first. */
	public static List<List<Object>> events() {
		return sEvents;
	}

	private static void record(Object... event) {
		Log.i(TAG, Arrays.toString(event));
		sEvents.add(Arrays.asList(event));
	}
}
