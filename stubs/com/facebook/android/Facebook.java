/*
 * Keeps a session's token and expiry in memory and provides sign-in, dialogs and token renewal
 * without any network or UI. It shares the Graph JSON file with AsyncFacebookRunner through
 * readGraph, writeGraph, add and remove, all under a lock on this class.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Facebook object (sign-in, session and dialogs), as Facebook
 * can't be reached here.
 *
 * Sign-in needs no network: the login dialog makes the token "<app id>|<random hex>", valid for
 * two hours. There is no Facebook app to sign in through, so login always runs as a dialog.
 *
 * The Graph is a JSON file named by the system property "facebook.graph" (read at each request;
 * without it, requests fail as with no network). Its keys are Graph paths ("me",
 * "me/permissions", "me/apprequests", "<id>/feed", ...) and REST method names
 * ("friends.getAppUsers"); each holds that request's answer. See AsyncFacebookRunner.
 *
 * Dialogs end on the main thread with a result made from their parameters: "stream.publish"
 * adds a post of its parameters to "<target_id or me>/feed" and returns its post_id;
 * "apprequests" sends one request to "to", or to each friend of the "filter" group ("app_users",
 * "app_non_users", else all friends), and returns "request" and "to[i]", or nothing when there
 * is no one to send to. A test's cancelNextDialog, failNextDialog or dismissNextDialog makes the
 * next dialog end that way instead.
 */
public class Facebook {
	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onCancel();

		public void onDialogDismissed();
	}

	public interface ServiceListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(Error e);
	}

	static final String GRAPH_PROPERTY = "facebook.graph";
	private static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;
	private static final long EXTEND_AFTER = 24 * 60 * 60 * 1000L;
	private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

	private static String sNextDialogEnd;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private long mLastAccessUpdate;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public static void cancelNextDialog() {
		sNextDialogEnd = "cancel";
	}

	public static void failNextDialog() {
		sNextDialogEnd = "fail";
	}

	public static void dismissNextDialog() {
		sNextDialogEnd = "dismiss";
	}

	/**
	 * Signs in through the login dialog, asking for the permissions. activityCode would start a
	 * Facebook app for the result; there is none, so it is not used.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("scope", String.join(",", permissions));
		dialog(activity, "oauth", params, listener);
	}

	/**
	 * Login never starts an activity here (see authorize), so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * No dialog window is shown and the context is not used. The SDK's dialog opens a web view,
	 * while here the result is posted straight to the main thread.
	 */
	public void dialog(Context context, final String action, Bundle parameters, final DialogListener listener) {
		final Bundle params = new Bundle(parameters);
		final String end = sNextDialogEnd;
		sNextDialogEnd = null;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(end)) {
					listener.onCancel();
				} else if ("fail".equals(end)) {
					listener.onFacebookError(new FacebookError("The dialog failed"));
				} else if ("dismiss".equals(end)) {
					listener.onDialogDismissed();
				} else {
					Bundle values;
					try {
						values = complete(action, params);
					} catch (IOException e) {
						listener.onFacebookError(new FacebookError(e.getMessage()));
						return;
					}
					listener.onComplete(values);
				}
			}
		});
	}

	private Bundle complete(String action, Bundle params) throws IOException {
		Bundle values = new Bundle();
		if (action.equals("oauth")) {
			setAccessToken(newToken());
			setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
			values.putString("access_token", mAccessToken);
			values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
			return values;
		}
		if (!action.equals("stream.publish") && !action.equals("apprequests")) {
			values.putAll(params);
			return values;
		}

		synchronized (Facebook.class) {
			JSONObject graph = readGraph();
			try {
				JSONObject item = new JSONObject();
				for (String key : params.keySet()) {
					item.put(key, params.get(key));
				}

				if (action.equals("stream.publish")) {
					String target = params.getString("target_id", "me");
					values.putString("post_id", add(graph, target + "/feed", item));
				} else {
					List<String> recipients = new ArrayList<String>();
					if (params.containsKey("to")) {
						recipients.add(params.getString("to"));
					} else {
						recipients = group(graph, params.getString("filter", "all"));
					}
					if (recipients.isEmpty()) return values;

					item.put("application", new JSONObject().put("id", mAppId));
					item.put("id", String.valueOf(sNextId.incrementAndGet()));
					for (int i = 0; i < recipients.size(); i++) {
						add(graph, recipients.get(i) + "/apprequests", new JSONObject(item.toString()));
						values.putString("to[" + i + "]", recipients.get(i));
					}
					values.putString("request", item.getString("id"));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			writeGraph(graph);
		}
		return values;
	}

	/** The ids of the user's friends in the filter group. */
	private static List<String> group(JSONObject graph, String filter) {
		List<String> appUsers = new ArrayList<String>();
		JSONArray users = graph.optJSONArray("friends.getAppUsers");
		for (int i = 0; users != null && i < users.length(); i++) {
			appUsers.add(users.optString(i));
		}

		List<String> ids = new ArrayList<String>();
		JSONObject me = graph.optJSONObject("me");
		JSONObject friends = me != null ? me.optJSONObject("friends") : null;
		JSONArray data = friends != null ? friends.optJSONArray("data") : null;
		for (int i = 0; data != null && i < data.length(); i++) {
			String id = data.optJSONObject(i).optString("id");
			if (filter.equals("app_users") && !appUsers.contains(id)) continue;
			if (filter.equals("app_non_users") && appUsers.contains(id)) continue;
			ids.add(id);
		}
		return ids;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
		mLastAccessUpdate = System.currentTimeMillis();
	}

	/** The time the token expires, in ms since 1970; 0 never. */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Asks for a new token for a signed-in session. The listener gets "access_token" and
	 * "expires_in" (the new expiry time) on the main thread; this object keeps its token until
	 * the caller sets it. False without a token.
	 */
	public boolean extendAccessToken(Context context, final ServiceListener serviceListener) {
		// This stub never contacts a Facebook app: with a token it always returns true, where the
		// SDK returns false when it cannot bind to the Facebook app's service.
		if (mAccessToken == null) return false;

		final Bundle values = new Bundle();
		values.putString("access_token", newToken());
		values.putLong("expires_in", System.currentTimeMillis() + TOKEN_LIFETIME);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				serviceListener.onComplete(values);
			}
		});
		return true;
	}

	/**
	 * Extends a valid token that was set a day or more ago; otherwise nothing is needed (true).
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		if (isSessionValid() && System.currentTimeMillis() - mLastAccessUpdate >= EXTEND_AFTER) {
			return extendAccessToken(context, serviceListener);
		}
		return true;
	}

	/** Ends the session: the token and its expiry are dropped. */
	String logout(Context context) {
		// Ends the session only locally; the SDK's logout also asks the server to expire the
		// session.
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/** Whether the Graph takes this session's token: one made for this app. */
	boolean graphAcceptsToken() {
		return mAccessToken != null && mAccessToken.startsWith(mAppId + "|");
	}

	private String newToken() {
		return mAppId + "|" + UUID.randomUUID().toString().replace("-", "");
	}

	static JSONObject readGraph() throws IOException {
		String path = System.getProperty(GRAPH_PROPERTY);
		if (path == null) throw new IOException("No Graph: the system property " + GRAPH_PROPERTY + " is not set");

		InputStream in = new FileInputStream(path);
		try {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	static void writeGraph(JSONObject graph) throws IOException {
		OutputStream out = new FileOutputStream(new File(System.getProperty(GRAPH_PROPERTY)));
		try {
			out.write(graph.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/** Adds the item with a new id (unless it has one) to the "data" list at path; its id. */
	static String add(JSONObject graph, String path, JSONObject item) throws JSONException {
		if (!item.has("id")) item.put("id", String.valueOf(sNextId.incrementAndGet()));
		JSONObject node = graph.optJSONObject(path);
		if (node == null) {
			node = new JSONObject();
			graph.put(path, node);
		}
		if (!node.has("data")) node.put("data", new JSONArray());
		node.getJSONArray("data").put(item);
		return item.getString("id");
	}

	/** Removes the object with this id from every "data" list; whether there was one. */
	static boolean remove(JSONObject graph, String id) {
		boolean removed = false;
		for (Iterator<String> keys = graph.keys(); keys.hasNext();) {
			JSONObject node = graph.optJSONObject(keys.next());
			JSONArray data = node != null ? node.optJSONArray("data") : null;
			for (int i = data != null ? data.length() - 1 : -1; i >= 0; i--) {
				JSONObject item = data.optJSONObject(i);
				if (item != null && id.equals(item.optString("id"))) {
					data.remove(i);
					removed = true;
				}
			}
		}
		return removed;
	}
}
