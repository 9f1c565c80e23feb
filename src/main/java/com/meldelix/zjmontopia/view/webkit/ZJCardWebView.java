/*
 * Builds each page URL from the configured ZGameServerHostname, the app_url_path string and
 * controller/action. It adds any parameters through Uri.Builder and loads the result. authenticate
 * is load with the single parameter session_id.
 */
package com.meldelix.zjmontopia.view.webkit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.meldelix.zjmontopia.R;
import com.meldelix.zjmontopia.config.ZJCardConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the game's pages: ZGameServerHostname + R.string.app_url_path + controller/action, with the
 * parameters as the query.
 */
public class ZJCardWebView extends WebView {
	public ZJCardWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(String controller, String action) {
		load(controller, action, null);
	}

	public void load(String controller, String action, HashMap<String, String> params) {
		String page = ZJCardConfig.getInstance().getString("ZGameServerHostname") + getContext().getString(R.string.app_url_path) + controller + "/" + action;
		Uri.Builder builder = Uri.parse(page).buildUpon();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// appendQueryParameter encodes each key and value, and a HashMap gives no fixed
				// parameter order. For authenticate("abc") the URL ends in
				// "entry/start?session_id=abc".
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		loadUrl(builder.build().toString());
	}

	/**
	 * Opens the game's entry page for the session.
	 */
	public void authenticate(String sessionId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("session_id", sessionId);
		load("entry", "start", params);
	}
}
