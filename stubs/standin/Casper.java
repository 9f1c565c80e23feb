package standin;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Casper tracking SDK: logs each event it is given and keeps it, in order, as
 * the event's name followed by its values.
 */
public final class Casper {
	private static final String TAG = "Casper";

	private static final List<List<Object>> sEvents = new ArrayList<List<Object>>();

	public static void appLaunch(Activity activity, String gameId) {
		record("appLaunch", activity, gameId);
	}

	public static void attachWebView(Activity activity, WebView webView) {
		record("attachWebView", activity, webView);
	}

	public static void ftueComplete(String gameId, String snId, String snUid) {
		record("ftueComplete", gameId, snId, snUid);
	}

	/** The events given so far, oldest first. */
	public static List<List<Object>> events() {
		return sEvents;
	}

	private static void record(Object... event) {
		Log.i(TAG, Arrays.toString(event));
		sEvents.add(Arrays.asList(event));
	}
}
