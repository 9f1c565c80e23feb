/*
 * Drives MultiStepManager with a Recorder whose methods are named as callbacks and append to a
 * list, so the list shows which callbacks ran and in what order. The tests cover prerequisite
 * cascades, posting from a background thread to the main looper, case handling in unregister,
 * uncomplete, a callback that cannot be called, and the outstanding-step log.
 */
package com.meldelix.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiStepManagerTest {
	/**
	 * Public, with public methods, because the manager is given the method name and calls it on
	 * this object.
	 */
	public static class Recorder {
		final List<String> calls = new ArrayList<String>();
		public void start() { calls.add("start"); }
		public void page() { calls.add("page"); }
		public void done() { calls.add("done"); }
	}

	private final Recorder rec = new Recorder();

	private MultiStepManager manager() {
		return new MultiStepManager(RuntimeEnvironment.getApplication());
	}

	@Test
	public void stepsWithPrerequisitesFireInOrderAndCascade() {
		MultiStepManager m = manager();
		// Start has no prerequisites and fires on registration. Page waits for Start and Login,
		// which is only ever completed, never registered. Completing Login fires Page, and Page's
		// completion fires Done.
		m.registerStep("Start", rec, "start");
		m.registerStep("Page", rec, "page", "Start", "Login");
		m.registerStep("Done", rec, "done", "Page");
		assertEquals(Arrays.asList("start"), rec.calls);
		m.completeStep("Login");
		assertEquals(Arrays.asList("start", "page", "done"), rec.calls);
		assertTrue(m.isStepComplete("Done"));
	}

	@Test
	public void callbackOffTheMainThreadIsPosted() throws Exception {
		final MultiStepManager m = manager();
		m.registerStep("Page", rec, "page", "Login");
		m.registerStep("Done", rec, "done", "Page");
		// Completing from a worker thread marks the steps complete at once. The callbacks wait in
		// the main looper until idle() runs them in order.
		Thread t = new Thread(() -> m.completeStep("Login"));
		t.start();
		t.join();
		assertTrue(rec.calls.isEmpty());
		assertTrue(m.isStepComplete("Done"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("page", "done"), rec.calls);
	}

	@Test
	public void unregisterRemovesOnlyTheLatestMatchIgnoringCase() {
		MultiStepManager m = manager();
		m.registerStep("Page", rec, "page", "Login");
		// unregister matches names ignoring case and removes only the later PAGE entry.
		// Prerequisites compare case-sensitively, though: completing "login" fires nothing, and
		// "Login" fires the remaining Page.
		m.registerStep("PAGE", rec, "done", "Login");
		m.unregisterStep("page");
		m.completeStep("login");
		assertTrue(rec.calls.isEmpty());
		m.completeStep("Login");
		assertEquals(Arrays.asList("page"), rec.calls);
	}

	@Test
	public void uncompleteDoesNotRequeueFiredEntries() {
		MultiStepManager m = manager();
		m.registerStep("Page", rec, "page", "Login");
		m.completeStep("Login");
		// Completing Login twice calls page only once. After uncompleteStep, the fired Page entry
		// does not come back, so the next completion calls only the newly registered Done.
		m.completeStep("Login");
		m.uncompleteStep("Login");
		assertFalse(m.isStepComplete("Login"));
		m.registerStep("Done", rec, "done", "Login");
		m.completeStep("Login");
		assertEquals(Arrays.asList("page", "done"), rec.calls);
	}

	@Test
	public void failedCallbackIsLoggedAndItsStepStillCascades() {
		MultiStepManager m = manager();
		// Recorder has no method named missing. The failure is logged as an error with its
		// exception, yet Bad still counts as complete and Done fires.
		m.registerStep("Bad", rec, "missing", "Login");
		m.registerStep("Done", rec, "done", "Bad");
		m.completeStep("Login");
		assertEquals(Arrays.asList("done"), rec.calls);
		assertTrue(ShadowLog.getLogsForTag("MultiStepManager").stream()
				.anyMatch(l -> l.type == android.util.Log.ERROR && l.throwable != null));
	}

	@Test
	public void outstandingStepsLogOnlyTheMissingSteps() {
		MultiStepManager m = manager();
		m.registerStep("Page", rec, "page", "Start", "Login");
		// A step with a null target and method is logged as null.null. Each waiting step is
		// followed by an indented line for every missing prerequisite, so Start, already complete,
		// is left out.
		m.registerStep("Quiet", null, null, "Login");
		m.completeStep("Start");
		ShadowLog.clear();
		m.logOutstandingSteps();
		assertEquals(Arrays.asList("outstanding step Page: Recorder.page", "   Login", "outstanding step Quiet: null.null", "   Login"),
				ShadowLog.getLogsForTag("MultiStepManager").stream().map(l -> l.msg).collect(Collectors.toList()));
	}
}
