/*
 * Answers Graph requests from a local JSON file, on a new thread per call, where the SDK's runner
 * sends them over the network to Facebook.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: runs each request on its own thread
 * against the Graph file that Facebook describes, and gives the listener the answer there.
 *
 * A GET of a path answers what the file holds at it (with "fields": only those fields); a POST
 * adds an object of the parameters, with a new id, to the path's "data" list and answers its id;
 * a DELETE of an id removes that object from every "data" list and answers true. A request with
 * only a "method" parameter answers what the file holds at that method's name. A token not made
 * for this app, or a path the file lacks, answers an error object; a missing file calls
 * onFileNotFoundException, an unreadable one onIOException.
 */
public class AsyncFacebookRunner {
	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// This logout makes no network call and never calls the listener's error methods,
				// which the SDK's runner calls when its logout request fails.
				listener.onComplete(fb.logout(context), null);
			}
		}.start();
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(Bundle parameters, RequestListener listener) {
		request(null, parameters, "GET", listener, null);
	}

	/**
	 * No request here ever calls onMalformedURLException, which the SDK's runner calls for a bad
	 * URL.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = answer(graphPath, parameters, httpMethod);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		synchronized (Facebook.class) {
			JSONObject graph = Facebook.readGraph();
			try {
				if (!fb.graphAcceptsToken()) {
					return error("OAuthException", "Invalid OAuth access token.");
				}
				if (graphPath == null) {
					String method = parameters.getString("method");
					return graph.has(method) ? graph.get(method).toString() : error("GraphMethodException", "Unknown method " + method);
				}
				if (httpMethod.equals("DELETE")) {
					if (!Facebook.remove(graph, graphPath)) return error("GraphMethodException", "Unsupported delete request.");
					Facebook.writeGraph(graph);
					return "true";
				}
				if (httpMethod.equals("POST")) {
					JSONObject item = new JSONObject();
					for (String key : parameters.keySet()) {
						item.put(key, parameters.getString(key));
					}
					String id = Facebook.add(graph, graphPath, item);
					Facebook.writeGraph(graph);
					return new JSONObject().put("id", id).toString();
				}

				Object node = graph.opt(graphPath);
				if (node == null) return error("GraphMethodException", "Unsupported get request.");
				String fields = parameters.getString("fields");
				if (fields != null && node instanceof JSONObject) {
					JSONObject all = (JSONObject) node;
					JSONObject some = new JSONObject();
					for (String field : fields.split(",")) {
						if (all.has(field)) some.put(field, all.get(field));
					}
					node = some;
				}
				return node.toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
