/*
 * Intercepts navigation: a zjcard URL becomes a reflective call and is never loaded, while
 * returning false for any other scheme lets the WebView load it normally.
 */
package com.meldelix.zjmontopia.view.webkit;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.util.Log;

import java.util.HashMap;

/**
 * The page calls the app by loading zjcard://METHOD?key=value&...: invokeObject's public method
 * METHOD(HashMap<String, String>) is called with the decoded parameters. Other URLs load as usual.
 */
public class ZJCardWebViewClient extends WebViewClient {
	private static final String TAG = ZJCardWebViewClient.class.getSimpleName();
	private static final String SCHEME = "zjcard";

	/**
	 * While this is null, every zjcard call fails inside the try and is only logged.
	 */
	public Object invokeObject;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!SCHEME.equals(uri.getScheme())) {
			return false;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		for (String key : uri.getQueryParameterNames()) {
			// For a key repeated in the query, only its first value is kept.
			params.put(key, uri.getQueryParameter(key));
		}
		try {
			invokeObject.getClass().getMethod(uri.getHost(), HashMap.class).invoke(invokeObject, params);
		} catch (Exception e) {
			Log.e(TAG, "could not call " + url, e);
		}
		return true;
	}
}
