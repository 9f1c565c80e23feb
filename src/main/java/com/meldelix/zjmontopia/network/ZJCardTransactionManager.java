/*
 * Callers add transactions from any thread. The first one added with sendNow while no sender is
 * running starts a sender thread, which takes transactions from the queue in order until the queue
 * is empty or stop is called. Each transaction is posted up to three times, with auth built from
 * the controller's session id and the stored access token, user id and expiry. The outcome is
 * handed to the main thread, and the sender waits for that before taking the next transaction.
 * getManager returns null until init has run.
 */
package com.meldelix.zjmontopia.network;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.sdk.util.Log;
import com.meldelix.zjmontopia.ZJCardApplication;
import com.meldelix.zjmontopia.config.ZJCardConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Sends queued transactions to the game server one at a time, off the main thread, as a POST of
 * {"controller", "function", "params", "auth"} to ZGameServerHostname + "/transaction". The
 * server answers {"success": bool, "result": {...}}. Each outcome is handed on the main thread to
 * the transaction's listener, its callback receiver and the manager's listener.
 */
public class ZJCardTransactionManager {
	private static final String TAG = ZJCardTransactionManager.class.getSimpleName();
	/**
	 * Tries per transaction, counting the first; if all three throw, the transaction is delivered
	 * as unreached.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * The pause follows every failed try, including the last, so a server that cannot be reached
	 * adds 3 × 500 = 1500 ms per transaction on top of the connection attempts.
	 */
	private static final long RETRY_DELAY_MILLIS = 500;
	private static ZJCardTransactionManager sManager;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<ZMTransaction> mQueue = new LinkedList<ZMTransaction>();
	/**
	 * The one thread allowed to send, or null when none is running; a sender that no longer
	 * matches this field ends at its next call to next().
	 */
	private Thread mSender;
	/**
	 * Told of every outcome after the transaction's own listener and receiver; it may be null.
	 */
	private ZMTransactionListener mZMListener;
	private String mAccessToken;
	private String mUserId;
	private Long mAccessExpires;

	public static void init() {
		// Replaces any earlier manager, together with its queue and auth values.
		sManager = new ZJCardTransactionManager();
	}

	public static ZJCardTransactionManager getManager() {
		return sManager;
	}

	public void setZMListener(ZMTransactionListener listener) {
		mZMListener = listener;
	}

	/**
	 * Without sendNow the transaction waits in the queue and goes with the next one sent now.
	 */
	public synchronized void addTransaction(ZMTransaction transaction, boolean sendNow) {
		mQueue.add(transaction);
		// Only one sender runs at a time; if one is already running, it picks this transaction up
		// from the queue.
		if (sendNow && mSender == null) {
			mSender = new Thread(new Runnable() {
				public void run() {
					sendQueue();
				}
			});
			mSender.start();
		}
	}

	/**
	 * The sender finishes the transaction in hand and sends no more until the next one sent now.
	 */
	public synchronized void stop() {
		// The queue is kept, so anything left in it goes with the next sender.
		mSender = null;
	}

	public synchronized void resetAndEmptyQueue() {
		// A running sender is not stopped; it finds the queue empty and ends.
		mQueue.clear();
	}

	public void logout() {
		updateAuthParameters(null, null, null);
	}

	public synchronized void updateAuthParameters(String accessToken, String userId, Long accessExpires) {
		mAccessToken = accessToken;
		mUserId = userId;
		mAccessExpires = accessExpires;
	}

	private synchronized ZMTransaction next() {
		// A sender that has been stopped, or replaced by a new thread after stop, gets null here
		// and ends.
		if (mSender != Thread.currentThread()) {
			return null;
		}
		// Clearing mSender under the same lock that addTransaction holds means a transaction added
		// after this point starts a new sender instead of being left in the queue.
		if (mQueue.isEmpty()) {
			mSender = null;
		}
		return mQueue.poll();
	}

	private void sendQueue() {
		ZMTransaction transaction;
		while ((transaction = next()) != null) {
			JSONObject answer = null;
			// The loop stops at the first answer that parses; a server answer with success false
			// is not retried, because only thrown exceptions lead to another try. For example, if
			// the first try throws and the second answers, there is one 500 ms pause.
			for (int tries = 1; answer == null && tries <= MAX_RETRIES; tries++) {
				try {
					answer = post(transaction);
				} catch (Exception e) {
					Log.w(TAG, transaction.getControllerFunctionName() + " failed, try " + tries, e);
					try {
						// An interrupt only cuts the pause short; the retries continue.
						Thread.sleep(RETRY_DELAY_MILLIS);
					} catch (InterruptedException ie) {
					}
				}
			}
			// answer is still null here when all three tries threw.
			deliver(transaction, answer);
		}
	}

	private JSONObject post(ZMTransaction transaction) throws Exception {
		// A null value leaves its key out of the auth object, so requests before initUser or after
		// logout carry no session or token.
		JSONObject auth = new JSONObject();
		// The session id is read from the controller on every request, so the session stored from
		// initUser's answer is used from the next transaction on.
		auth.put("session_id", ZJCardApplication.getController().getSessionId());
		// The lock keeps the token, user id and expiry from a single updateAuthParameters call
		// together.
		synchronized (this) {
			auth.put("access_token", mAccessToken);
			auth.put("user_id", mUserId);
			auth.put("expires", mAccessExpires);
		}
		String name = transaction.getControllerFunctionName();
		JSONObject request = new JSONObject();
		// Everything before the last dot of getControllerFunctionName becomes the controller; a
		// name with no dot makes substring throw, which counts as a failed try.
		request.put("controller", name.substring(0, name.lastIndexOf('.')));
		request.put("function", transaction.getFunctionName());
		request.put("params", transaction.getParameters());
		request.put("auth", auth);

		// If init has not filled the host name, the URL starts with "null" and construction
		// throws, which counts as a failed try.
		URL url = new URL(ZJCardConfig.getInstance().getString("ZGameServerHostname") + "/transaction");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		// The output stream is closed before the response is read, so the whole body is sent
		// first. An HTTP error status makes getInputStream throw, so it is retried like a network
		// error.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * A null answer means the server could not be reached within the retries. Returns once the
	 * answer has been handed on, so that the next transaction carries what this one set (such as
	 * initUser's session).
	 */
	private void deliver(final ZMTransaction transaction, final JSONObject answer) {
		// Counted down on the main thread after the last callback; the sender thread waits on it.
		final CountDownLatch handedOn = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			public void run() {
				// A server that was reached but omits success, or sends false, counts as failed;
				// result is null when the answer has no result object.
				boolean succeeded = answer != null && answer.optBoolean("success");
				JSONObject result = answer == null ? null : answer.optJSONObject("result");
				// The order is the transaction's listener, then its receiver, then the manager's
				// listener, so initUser's session is stored before ZJCardTransactionController
				// sees the result.
				tell(transaction.getListener(), transaction, answer != null, succeeded, result);
				if (transaction.getCallbackReceiver() != null) {
					transaction.getCallbackReceiver().onTransactionResult(transaction, succeeded, result);
				}
				tell(mZMListener, transaction, answer != null, succeeded, result);
				handedOn.countDown();
			}
		});
		try {
			handedOn.await();
		} catch (InterruptedException e) {
			// An interrupted wait restores the interrupt flag and returns without waiting for
			// delivery.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Turns the two flags into one callback: maxRetriesReached when the server was not reached,
	 * succeededWithResult when it was reached and succeeded, and otherwise failedWithResult, whose
	 * result may be null.
	 */
	private static void tell(ZMTransactionListener listener, ZMTransaction transaction, boolean reached, boolean succeeded, JSONObject result) {
		if (listener == null) {
			return;
		}
		if (!reached) {
			listener.maxRetriesReached(transaction);
		} else if (succeeded) {
			listener.succeededWithResult(result, transaction);
		} else {
			listener.failedWithResult(result, transaction);
		}
	}
}
