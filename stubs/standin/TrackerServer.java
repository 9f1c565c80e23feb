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
import java.util.List;

/**
 * Stand-in for the install and purchase tracker (http://admin.tracker.example/sdk/referer/) that
 * ReferrerSender and BillingSender post to. It listens on the loopback address, keeps the body of
 * every POST it gets, and answers "correct!" to a well-formed one: a form-encoded body of
 * '&'-separated key=value pairs. Anything else, or every post while refusing, gets "incorrect".
 */
public final class TrackerServer {
	private final HttpServer server;
	private final List<String> received = new ArrayList<String>();
	private volatile boolean refusing;

	private TrackerServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the tracker on the loopback address; port 0 takes any free port. */
	public static TrackerServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			TrackerServer tracker = new TrackerServer(server);
			server.createContext("/", tracker::handle);
			server.start();
			return tracker;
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

	/** The bodies of the posts received so far, oldest first. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** While refusing, every post is answered "incorrect", as the tracker does when it turns one down. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (post) {
			synchronized (received) {
				received.add(body);
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		boolean wellFormed = post && type != null && type.startsWith("application/x-www-form-urlencoded") && isForm(body);
		byte[] answer = (wellFormed && !refusing ? "correct!" : "incorrect").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static boolean isForm(String body) {
		if (body.isEmpty())
			return false;
		for (String pair : body.split("&", -1)) {
			if (pair.indexOf('=') < 1)
				return false;
		}
		return true;
	}
}
