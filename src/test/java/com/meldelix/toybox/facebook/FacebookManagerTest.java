/*
 * Drives DefaultFacebookManager as a game would, against a JSON graph file named by the
 * "facebook.graph" system property, and checks results by reading that file back. Before each
 * test, login() saves the proxy properties and starts the game server through AppHost. It then
 * writes a fresh graph, inits and logs in, and waits until Rec has recorded "success". Rec turns
 * every listener callback into a short string in the shared list got, which tests compare whole or
 * poll with AppHost.idleUntil. restoreProxy puts the proxy properties back afterwards, because
 * AppHost.server() overwrites them.
 */
package com.meldelix.toybox.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.FacebookSessionListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookResponseListener;
import com.meldelix.zjmontopia.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DefaultFacebookManager called as a game calls it, against the stand-in SDK's graph file. */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	/**
	 * App id given to init. Requests r1, r2 and r4 carry it and r3 does not, and an extended token
	 * must start with it followed by "|".
	 */
	static final String APP = "100000000000001";
	/**
	 * Obtained through getInstance rather than built per test, so login() runs init and login
	 * again before every test.
	 */
	final DefaultFacebookManager fb = DefaultFacebookManager.getInstance();
	/**
	 * Synchronized because callbacks may add to it off the test thread while idleUntil conditions
	 * read it.
	 */
	final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	final Rec rec = new Rec();
	/**
	 * AppHost.server() overwrites both keys, so their earlier values are kept in proxy for
	 * restoreProxy to put back.
	 */
	static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
	final Map<String, String> proxy = new HashMap<String, String>();
	Activity activity;
	File graph;

	/** Writes the graph file of user 100, friends 101-103 (101 and 103 use the app), and names it. */
	public static File graph(String more) throws IOException {
		// After the quote swap below, each \' becomes \", so a request's data field is a JSON
		// string that itself holds JSON. For game 7, a turn notice reads
		// {"game_id":"7","request_type":"turn_notification"}.
		String turn = "{\\'game_id\\':\\'%s\\',\\'request_type\\':\\'%s\\'}";
		// Entries are written with single quotes and swapped to double quotes at the end. The
		// argument more is spliced in after me/apprequests as further top-level entries; the tests
		// use it to give a second value for a key already present, and rely on that later value
		// being the one read. The friend list order (102, 101, 103) differs from the app-user list
		// (103, 101).
		String json = ("{'me':{'id':'100','first_name':'Ann','last_name':'Lee','email':'a@example.org','gender':'female',"
				+ "'friends':{'data':[{'id':'102','name':'cy'},{'id':'101','name':'Bo'},{'id':'103','name':'Di'}]}},"
				+ "'friends.getAppUsers':[103,101],'me/permissions':{'data':[{'email':1,'user_birthday':1,'publish_stream':1}]},"
				+ "'me/apprequests':{'data':[" + req("r1", APP, String.format(turn, 7, "turn_notification")) + ","
				+ req("r2", APP, String.format(turn, 8, "turn_notification")) + "," + req("r3", "9", String.format(turn, 7, "turn_notification"))
				+ "," + req("r4", APP, String.format(turn, 7, "gift")) + "]}" + more + "}").replace('\'', '"');
		// Each call makes a new file and repoints the property. The graph field keeps the file
		// from login(), so read() and data() go on opening that first file after a later call.
		File file = File.createTempFile("graph", ".json");
		Files.write(file.toPath(), json.getBytes());
		System.setProperty("facebook.graph", file.getPath());
		return file;
	}

	/**
	 * Built with single quotes like the rest, since graph() swaps them all at once; data goes in
	 * as a quoted string.
	 */
	private static String req(String id, String app, String data) {
		return "{'id':'" + id + "','application':{'id':'" + app + "'},'data':'" + data + "'}";
	}

	/**
	 * Reads the file afresh on each call, so it sees whatever the manager has written to the graph
	 * since.
	 */
	JSONObject read() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(graph.toPath())));
	}

	/** The "data" list at a graph path, as one string ("" while there is none). */
	String data(String path) {
		try {
			return read().getJSONObject(path).getJSONArray("data").toString();
		} catch (Exception e) {
			// Any failure, including a path the graph does not have yet, gives "". This lets
			// idleUntil conditions poll before the first write without throwing.
			return "";
		}
	}

	/**
	 * Runs what is already queued on the main looper once, without polling for a condition as
	 * AppHost.idleUntil does.
	 */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void login() throws Exception {
		// Saved before AppHost.server() replaces them.
		for (String key : PROXY) {
			proxy.put(key, System.getProperty(key));
		}
		AppHost.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		graph = graph("");
		fb.init(activity, APP);
		fb.login(activity, rec);
		// Waits for the argument-free onSuccess, then clears got so each test sees only its own
		// callbacks.
		AppHost.idleUntil(() -> got.contains("success"));
		got.clear();
	}

	@After
	public void restoreProxy() {
		for (String key : PROXY) {
			// A property that was unset is cleared again, because System.setProperty rejects a
			// null value.
			if (proxy.get(key) == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, proxy.get(key));
			}
		}
	}

	/** The me/permissions request decides valid or missing; a refused or expired token is invalid; no graph is an error. */
	@Test
	public void validateSession() throws Exception {
		fb.validateSession(rec);
		// With the initial graph's three permissions, the check reports valid.
		AppHost.idleUntil(() -> got.contains("valid"));
		// Repeats me/permissions without user_birthday, so the listener gets the one missing name
		// in a list.
		graph(",'me/permissions':{'data':[{'email':1,'publish_stream':1}]}".replace('\'', '"'));
		fb.validateSession(rec);
		AppHost.idleUntil(() -> got.contains("missing [user_birthday]"));

		// A stored token that the graph refuses. init must run again to load it from the
		// preferences before validating.
		activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", "999|x").commit();
		fb.init(activity, APP);
		fb.validateSession(rec);
		AppHost.idleUntil(() -> got.contains("invalid Invalid OAuth access token."));
		// Points the property at a path that does not exist, so the request fails and onError is
		// called.
		System.setProperty("facebook.graph", graph.getPath() + ".gone");
		fb.validateSession(rec);
		AppHost.idleUntil(() -> got.contains("error"));
		// An expiry of 1 makes the stored session expired. The assertion follows without idling,
		// so this result is reported before any graph request.
		activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putLong("expires_in", 1).commit();
		fb.init(activity, APP);
		fb.validateSession(rec);
		assertTrue(got.toString(), got.contains("invalid session is not valid"));
	}

	/** The feed and wall forms reach the wall with the parameters their comments give. */
	@Test
	public void feedAndWallForms() throws Exception {
		// Calls are made in this order so that me/feed holds the plain post at 0, the full form at
		// 1 and the dialog's post at 2.
		fb.postFeedMessageToWall(activity, "plain");
		fb.postFeedMessageToWall(activity, "Head", "Body", "http://g/main", "Play", "http://g/play", "http://g/i.png", Map.of("ref", "wall"));
		fb.postToWallDialog(activity);
		fb.postFeedMessageToFriendsWall(activity, 101, "hi \"Bo\"", "http://g/l", "Go \"now\"");
		fb.postMessageToFriendsWall(103, "graph post");
		// Lets the dialogs finish on the main looper. The graph post goes out as a request, so its
		// result is polled for.
		idle();
		AppHost.idleUntil(() -> data("103/feed").contains("graph post"));

		JSONArray mine = read().getJSONObject("me/feed").getJSONArray("data");
		assertEquals("plain", mine.getJSONObject(0).getString("attachment"));
		JSONObject post = mine.getJSONObject(1);
		// The full form's attachment is stored as JSON text, with the image as the first media
		// entry.
		JSONObject attachment = new JSONObject(post.getString("attachment"));
		assertEquals("Head Body http://g/main   image http://g/i.png", attachment.getString("name") + " " + attachment.getString("description") + " "
				+ attachment.getString("href") + " " + attachment.getString("caption") + " " + attachment.getJSONArray("media").getJSONObject(0).getString("type")
				+ " " + attachment.getJSONArray("media").getJSONObject(0).getString("src"));
		assertEquals("[{\"text\":\"Play\",\"href\":\"http:\\/\\/g\\/play\"}]", post.getString("action_links"));
		// uid is the logged-in user 100 and ref comes from the extra map; both are top-level
		// parameters beside the attachment.
		assertEquals("100 wall", post.getString("uid") + " " + post.getString("ref"));
		// The no-argument dialog leaves an entry with a single field.
		assertEquals(1, mine.getJSONObject(2).length());
		JSONObject friend = read().getJSONObject("101/feed").getJSONArray("data").getJSONObject(0);
		// Quotes in the message and the action text arrive unchanged, and target_id names the
		// friend.
		assertEquals("101 hi \"Bo\" Go \"now\"", friend.getString("target_id") + " " + friend.getString("attachment") + " "
				+ new JSONArray(friend.getString("action_links")).getJSONObject(0).getString("text"));
		assertEquals("graph post", read().getJSONObject("103/feed").getJSONArray("data").getJSONObject(0).getString("message"));
	}

	/** A request to one friend succeeds; an empty filter group is a cancel; a failed dialog an error. */
	@Test
	public void appRequests() throws Exception {
		// A request to one friend reports through the argument-free onSuccess. The filtered
		// request reports its recipients through onSuccess(Bundle).
		fb.makeAppRequest(activity, 102, "Join", "Invite", rec);
		fb.makeAppRequest(activity, "Play", null, rec, DefaultFacebookManager.APP_USERS);
		idle();
		// Recipients come out as 101 then 103, although friends.getAppUsers lists 103 first.
		assertEquals("[success, success 101,103]", got.toString());
		assertTrue(data("102/apprequests").contains("\"title\":\"Invite\""));
		assertTrue(data("103/apprequests").contains("\"message\":\"Play\""));

		// Every friend now uses the app, so the non-user group is empty. The final list shows that
		// this call adds nothing to got.
		graph(",'friends.getAppUsers':[101,102,103]".replace('\'', '"'));
		fb.makeAppRequest(activity, "Play", "t", rec, DefaultFacebookManager.APP_NON_USERS);
		// Makes the next dialog fail, which reaches the listener as "error".
		Facebook.failNextDialog();
		fb.makeAppRequest(activity, "Play", "t", rec);
		idle();
		assertEquals("[success, success 101,103, error]", got.toString());
	}

	/**
	 * A friend's picture comes from the stand-in once, reaches the listener and is kept in
	 * its cache file, which answers after a memory reset; two friends differ; a full reset drops it.
	 */
	@Test
	public void friendImage() throws Exception {
		// The first call returns a placeholder at once, loads the picture in the background and
		// reports it through onFriendImageLoaded.
		Bitmap placeholder = fb.getFBImage(activity, 101, true, false, rec);
		AppHost.idleUntil(() -> got.contains("image 101"));
		// The loaded picture is saved under the cache directory, named by the friend's id.
		File file = new File(activity.getCacheDir(), "facebook_images/101");
		assertTrue(file.exists());
		// With false the cache file survives (it is checked to be gone only after the true reset).
		// The next call therefore returns the saved picture at once, and its first pixel differs
		// from the placeholder's.
		fb.resetImageHandler(activity, false);
		Bitmap cached = fb.getFBImage(activity, 101, true, false, rec);
		assertNotEquals(placeholder.getPixel(0, 0), cached.getPixel(0, 0));
		fb.getFBImage(activity, 103, true, false, rec);
		AppHost.idleUntil(() -> got.contains("image 103"));
		assertNotEquals(cached.getPixel(0, 0), fb.getFBImage(activity, 103, false, true, null, false).getPixel(0, 0));
		// Only the two background loads reached the listener; the call answered from the cache
		// file added nothing.
		assertEquals("[image 101, image 103]", got.toString());
		// With true the cache file is deleted too, and the next call returns null.
		fb.resetImageHandler(activity, true);
		assertFalse(file.exists());
		assertNull(fb.getFBImage(activity, 101, true, true, null, false));
	}

	/** Only this app's turn notifications for the game are deleted. */
	@Test
	public void clearGameNotifications() throws Exception {
		// Of the four requests, only r1 is this app's turn notification for game 7. r2 is for game
		// 8, r3 belongs to another app and r4 is a gift.
		fb.clearGameNotifications(7);
		// Waits until r1 is gone while r2 can still be read, which rules out an empty or
		// unreadable file.
		AppHost.idleUntil(() -> !data("me/apprequests").contains("r1") && data("me/apprequests").contains("r2"));
		JSONArray left = read().getJSONObject("me/apprequests").getJSONArray("data");
		assertEquals("r2 r3 r4", left.getJSONObject(0).getString("id") + " " + left.getJSONObject(1).getString("id") + " " + left.getJSONObject(2).getString("id"));
	}

	/** A forced extension sets the new token and expiry and tells the caller. */
	@Test
	public void extendAccessToken() throws Exception {
		String token = fb.getAccessToken();
		// Unforced, the call returns true but the listener gets nothing.
		assertTrue(fb.extendAccessTokenIfNecessary(activity, rec, false));
		idle();
		assertTrue(got.isEmpty());
		long expires = fb.getAccessExpires();
		// Lets the clock move on so the new expiry can compare strictly greater.
		Thread.sleep(5);
		// Forced, the token is replaced and onComplete reports "extended".
		assertTrue(fb.extendAccessTokenIfNecessary(activity, rec, true));
		idle();
		assertEquals("[extended]", got.toString());
		assertNotEquals(token, fb.getAccessToken());
		assertTrue(fb.getAccessToken().startsWith(APP + "|") && fb.getAccessExpires() > expires);
	}

	/**
	 * One listener for every interface the manager calls back through, each method appending a
	 * fixed string. Every onError variant and onFacebookError give "error", and onSuccess(Bundle)
	 * records the first two recipients as "to[0],to[1]".
	 */
	class Rec implements FacebookLoginListener, SimpleFacebookResponseListener, FacebookSessionListener, FacebookFriendImageListener, Facebook.ServiceListener {
		public void onSuccess() { got.add("success"); }
		public void onSuccess(Bundle values) { got.add("success " + values.getString("to[0]") + "," + values.getString("to[1]")); }
		public void onError() { got.add("error"); }
		public void onCancel() { got.add("cancel"); }
		public void onInitialConnect() { }
		public void onDialogDismissed() { got.add("dismissed"); }
		public void onSessionValid() { got.add("valid"); }
		public void onSessionMissingPermissions(ArrayList<String> missing) { got.add("missing " + missing); }
		public void onSessionInvalid(FacebookError e) { got.add("invalid " + e.getMessage()); }
		public void onError(IOException e) { got.add("error"); }
		public void onFriendImageLoaded(long fbid, Bitmap image) { got.add("image " + fbid); }
		public void onComplete(Bundle values) { got.add("extended"); }
		public void onFacebookError(FacebookError e) { got.add("error"); }
		public void onError(Error e) { got.add("error"); }
	}
}
