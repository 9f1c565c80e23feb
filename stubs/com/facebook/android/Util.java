package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Util: parses a Graph answer.
 */
public final class Util {
	/**
	 * The answer as a JSON object; an answer holding an "error" object throws that error's message
	 * as a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, bare true/false answers throw JSONException.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
