/*
 * Port 0 lets the system choose the port. Both senders get the same URL, so one tracker receives
 * every post.
 */
package com.zenvivik;

import standin.TrackerServer;

/**
 * Starts the stand-in tracker on a free loopback port and points both senders at it, for the
 * tests (the senders' URL fields are visible only in this package).
 */
public final class TrackerHost {
	private TrackerHost() {
	}

	public static TrackerServer start() {
		TrackerServer tracker = TrackerServer.start(0);
		ReferrerSender.refererUrl = "http://localhost:" + tracker.getPort() + "/sdk/referer/";
		BillingSender.billingUrl = ReferrerSender.refererUrl;
		return tracker;
	}
}
