package standin;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Burstly ads SDK: logs each call it is given and keeps it, in order, as the
 * call's name followed by its values.
 */
public final class Burstly {
	private static final String TAG = "Burstly";

	private static final List<List<Object>> sEvents = new ArrayList<List<Object>>();

	public static void attachWebView(Activity activity, WebView webView) {
		record("attachWebView", activity, webView);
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
