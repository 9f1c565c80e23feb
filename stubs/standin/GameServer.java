package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server, on the loopback address. A transaction is a POST (any path) of
 * {"controller", "function", "params", "auth": {"session_id", "access_token", "user_id",
 * "expires"}}, answered {"success": bool, "result": {...}}: initUser {"device_id"} gives the
 * device's user a new session {"session_id", "user_id", "must_update"}; applicationCameToForeground
 * gives the user's ZMC badge count {"zmc_count"} once one is set; addSocialNetworkSession
 * {"session": {"SNID", "user_id", ...}} links the social user to the session's user, or, when
 * another user has it already, moves the device to that user; other functions succeed with {}.
 * In maintenance every transaction fails with {"maintenance": true}; a function made to fail
 * fails with {"error"}. As the host's HTTP proxy it hands Facebook's picture requests to
 * FacebookPictures; any other GET is answered with a small HTML game page.
 */
public final class GameServer {
	private final HttpServer server;
	private final List<JSONObject> requests = new ArrayList<JSONObject>();
	private final Map<String, String> devicesBySession = new HashMap<String, String>();
	private final Map<String, String> usersByDevice = new HashMap<String, String>();
	private final Map<String, Integer> zmcCounts = new HashMap<String, Integer>();
	private final Map<String, String> usersBySocialId = new HashMap<String, String>();
	private final Set<String> failing = new HashSet<String>();
	private boolean maintenance;
	private boolean mustUpdate;

	private GameServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on the loopback address; port 0 takes any free port. */
	public static GameServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			GameServer game = new GameServer(server);
			server.createContext("/", game::handle);
			server.start();
			return game;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The transactions received so far, oldest first. */
	public synchronized List<JSONObject> requests() {
		return new ArrayList<JSONObject>(requests);
	}

	/** From now on every call of the function fails. */
	public synchronized void fail(String function) {
		failing.add(function);
	}

	public synchronized void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	/** initUser tells the app that this version must update. */
	public synchronized void setMustUpdate(boolean mustUpdate) {
		this.mustUpdate = mustUpdate;
	}

	/** The ZMC badge count of the device's user. */
	public synchronized void setZmcCount(String deviceId, int count) {
		zmcCounts.put(deviceId, count);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		byte[] answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			try {
				answer = answer(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else if ((answer = FacebookPictures.answer(exchange.getRequestURI())) != null) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			answer = ("<html><head><title>Montopia</title></head><body><h1>Montopia</h1><p>" + exchange.getRequestURI().getPath() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		requests.add(request);
		String function = request.getString("function");
		JSONObject result = new JSONObject();
		if (maintenance) {
			return reply(false, result.put("maintenance", true));
		}
		if (failing.contains(function)) {
			return reply(false, result.put("error", function + " failed"));
		}
		if ("initUser".equals(function)) {
			String device = request.getJSONObject("params").getString("device_id");
			String session = UUID.randomUUID().toString().replace("-", "");
			devicesBySession.put(session, device);
			if (!usersByDevice.containsKey(device)) {
				usersByDevice.put(device, "u" + (usersByDevice.size() + 1));
			}
			result.put("session_id", session).put("user_id", usersByDevice.get(device)).put("must_update", mustUpdate);
			return reply(true, result);
		}
		String device = devicesBySession.get(request.getJSONObject("auth").optString("session_id"));
		if ("applicationCameToForeground".equals(function) && zmcCounts.containsKey(device)) {
			result.put("zmc_count", zmcCounts.get(device));
		} else if ("addSocialNetworkSession".equals(function) && device != null) {
			JSONObject session = request.getJSONObject("params").getJSONObject("session");
			String socialId = session.optString("SNID") + ":" + session.optString("user_id");
			if (usersBySocialId.containsKey(socialId)) {
				usersByDevice.put(device, usersBySocialId.get(socialId));
			} else {
				usersBySocialId.put(socialId, usersByDevice.get(device));
			}
		}
		return reply(true, result);
	}

	private static JSONObject reply(boolean success, JSONObject result) throws JSONException {
		return new JSONObject().put("success", success).put("result", result);
	}
}
