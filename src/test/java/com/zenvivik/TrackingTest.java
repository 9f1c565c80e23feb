/*
 * Tests tracking from broadcast to tracker post. Each test sends a broadcast; runUntil then pumps
 * the main looper and hands every started ZenvivikService intent to one service instance,
 * recording the actions it handled. Outcomes are checked through the tracker's received posts and
 * SQL queries on the ReferrerDatabase tables mst_referrer and trn_billing. setUp waits for the
 * boot action and then clears handled, so each test counts only its own actions.
 */
package com.zenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.TrackerServer;

/**
 * Broadcasts go to the manifest's receiver; the services it and the senders start are run as
 * Android runs them: ZenvivikService's commands in one instance, the others kept for a look.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private static final String ACTION = "com.zenvivik.action.";
	private static final String REFERRER = "utm_source=test&referer_id=42";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The actions of the ZenvivikService commands run so far, in order; tests wait on this list
	 * and check it.
	 */
	private final List<String> handled = new ArrayList<String>();
	/**
	 * Starts of any other service, kept so a test can check what was forwarded.
	 */
	private final List<Intent> otherServices = new ArrayList<Intent>();
	/**
	 * Created on the first ZenvivikService start and reused, so every command reaches one
	 * instance.
	 */
	private ServiceController<ZenvivikService> service;
	private TrackerServer tracker;

	@Before
	public void setUp() {
		tracker = TrackerHost.start();
		// The app's start told the service that it booted; with nothing recorded nothing goes.
		runUntil(() -> handled.contains(ACTION + "APP_BOOTED"));
		handled.clear();
	}

	@After
	public void tearDown() {
		// Clearing the static listener keeps one test's listener from hearing the next test's
		// messages.
		ZenvivikService.setMessageListener(null);
		tracker.stop();
	}

	/** The referrer is recorded, posted with the device's fields and marked sent. */
	@Test
	public void installReferrerIsRecordedPostedAndMarkedSent() {
		broadcastInstall();
		runUntil(() -> handled.contains(ACTION + "SEND_COMPLETED"));

		// One form-encoded post: the referrer string first, then date and device fields, with
		// referer_id again at the end.
		assertEquals(1, tracker.received().size());
		String post = tracker.received().get(0);
		assertTrue(post, post.startsWith(REFERRER + "&date="));
		assertTrue(post, post.contains("&pkgname=com.meldelix.zjmontopia&vercode=1&vername=1.0.0&brand="));
		assertTrue(post, post.contains("&model=") && post.contains("&osver=") && post.endsWith("&referer_id=42"));
		// column returns the rows as a list string, so "[1]" means exactly one row, marked sent.
		assertEquals("[1]", column("SELECT sent FROM mst_referrer"));
	}

	/** A refused post leaves the row unsent; the next app start sends it. */
	@Test
	public void refusedInstallIsSentAtTheNextAppStart() {
		tracker.setRefusing(true);
		broadcastInstall();
		runUntil(() -> handled.contains(ACTION + "SEND_FAILED"));
		assertEquals("[0]", column("SELECT sent FROM mst_referrer"));

		tracker.setRefusing(false);
		// Runs the app's start again; its boot action sends the row left unsent.
		app.onCreate();
		runUntil(() -> handled.contains(ACTION + "SEND_COMPLETED"));
		assertEquals(2, tracker.received().size());
		// The resent post is identical to the refused one, date included, so it is rebuilt from
		// the stored row.
		assertEquals(tracker.received().get(0), tracker.received().get(1));
		assertEquals("[1]", column("SELECT sent FROM mst_referrer"));
	}

	/**
	 * After the install was delivered, both orders are recorded and posted with its referer
	 * id and marked sent; the app's billing receiver gets the broadcast.
	 */
	@Test
	public void purchaseOrdersAreRecordedPostedAndMarkedSent() {
		broadcastInstall();
		runUntil(() -> handled.contains(ACTION + "SEND_COMPLETED"));
		// Cleared so the wait below counts only the billing commands.
		handled.clear();
		// Two orders in one broadcast; o2 has no developerPayload.
		String signedData = "{\"nonce\":7,\"orders\":["
				+ "{\"orderId\":\"o1\",\"packageName\":\"com.meldelix.zjmontopia\",\"productId\":\"gem10\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"100\"},"
				+ "{\"orderId\":\"o2\",\"packageName\":\"com.meldelix.zjmontopia\",\"productId\":\"gem50\",\"purchaseTime\":1700000001000,\"purchaseState\":0}]}";
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "sig"));
		// Waits for two commands, one for each order.
		runUntil(() -> handled.size() == 2);

		assertEquals("[" + ACTION + "SEND_BILLING_COMPLETED, " + ACTION + "SEND_BILLING_COMPLETED]", handled.toString());
		// Ordering by order_id descending fixes the list: o2 then o1, each with referer id 42 from
		// the install and sent set to 1.
		assertEquals("[o2 42 1, o1 42 1]", column("SELECT order_id || ' ' || referer_id || ' ' || sent FROM trn_billing ORDER BY order_id DESC"));
		String posts = tracker.received().toString();
		assertTrue(posts, posts.contains("referer_id=42&order_id=o1&product_id=gem10&purchase_time=1700000000000&purchase_state=0&developer_payload=100"));
		// o2 is posted with an empty developer_payload because it has none.
		assertTrue(posts, posts.contains("referer_id=42&order_id=o2&product_id=gem50&purchase_time=1700000001000&purchase_state=0&developer_payload="));

		// The broadcast must also start the app's BillingService with the signed data unchanged.
		// That start is in otherServices because runUntil runs only ZenvivikService.
		boolean forwarded = false;
		for (Intent intent : otherServices) {
			forwarded |= intent.getComponent().getClassName().equals("com.meldelix.zjmontopia.payments.BillingService")
					&& signedData.equals(intent.getStringExtra("inapp_signed_data"));
		}
		assertTrue(otherServices.toString(), forwarded);
	}

	/** A tracker that can't be reached is a failed send, and the rows stay unsent. */
	@Test
	public void unreachableTrackerIsAFailedSend() {
		// With the tracker stopped before any send, the connection itself fails rather than being
		// refused.
		tracker.stop();
		broadcastInstall();
		runUntil(() -> handled.contains(ACTION + "SEND_FAILED"));
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"orders\":[{\"orderId\":\"o4\"}]}"));
		runUntil(() -> handled.contains(ACTION + "SEND_BILLING_FAILED"));
		assertEquals("[0]", column("SELECT sent FROM mst_referrer"));
		assertEquals("[0]", column("SELECT sent FROM trn_billing"));
	}

	/** The registered listener hears each outcome, on the main thread. */
	@Test
	public void listenerHearsEachOutcomeOnTheMainThread() {
		List<String> heard = new ArrayList<String>();
		ZenvivikService.setMessageListener(message -> {
			// If the listener runs off the main thread, this assertion throws before heard grows,
			// so the wait below times out.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			heard.add(message);
		});
		broadcastInstall();
		runUntil(() -> heard.size() == 1);
		// Refusing is turned on only after the first outcome, so the install succeeds and the
		// order fails.
		tracker.setRefusing(true);
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"orders\":[{\"orderId\":\"o3\"}]}"));
		runUntil(() -> heard.size() == 2);

		assertEquals("[" + ACTION + "SEND_COMPLETED, " + ACTION + "SEND_BILLING_FAILED]", heard.toString());
	}

	private void broadcastInstall() {
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
	}

	private void broadcast(Intent intent) {
		// Limiting the intent to the app's package delivers it only to the app's own receivers.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		// Idling runs the receiver, which starts the services that runUntil then runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the started services until the condition holds; fails after 20 s. */
	private void runUntil(BooleanSupplier condition) {
		// The deadline uses the real clock, not the looper's, since the tracker answers over a
		// real loopback socket.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; handled " + handled, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService hands out each started intent once, oldest first, until none
			// remain.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (!intent.getComponent().getClassName().equals(ZenvivikService.class.getName())) {
					otherServices.add(intent);
					continue;
				}
				if (service == null)
					service = Robolectric.buildService(ZenvivikService.class, intent).create();
				// Start ids follow the count of handled actions plus one.
				service.withIntent(intent).startCommand(0, handled.size() + 1);
				// Only actions in the com.zenvivik.action. namespace are recorded.
				if (intent.getAction().startsWith(ACTION))
					handled.add(intent.getAction());
			}
			// Idling again runs what the commands posted back to the main thread, such as listener
			// calls.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives work off the main thread, such as the posts to the
				// tracker, time to finish between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private String column(String sql) {
		List<String> values = new ArrayList<String>();
		// A new database helper is opened for each query; the try closes the cursor.
		try (Cursor cursor = new ReferrerDatabase(app).getReadableDatabase().rawQuery(sql, null)) {
			while (cursor.moveToNext())
				values.add(cursor.getString(0));
		}
		return values.toString();
	}
}
