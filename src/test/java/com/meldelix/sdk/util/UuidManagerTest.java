/*
 * Checks that UuidManager's id persists across what these tests treat as a new process. The
 * @Before step clears the private static mUuid by reflection, so the next getUuid must read the
 * stored id instead of its cache.
 */
package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UuidManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// A new process starts with the static cache empty.
	@Before
	public void newProcess() throws Exception {
		// The name must match UuidManager's private static field, or every test fails here with
		// NoSuchFieldException.
		Field cache = UuidManager.class.getDeclaredField("mUuid");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	@Test
	public void uuidIsOne32HexIdThatSurvivesANewProcess() throws Exception {
		String id = UuidManager.getUuid(context);
		// The id must be 32 lowercase hex characters; the message shows the id on failure.
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		assertEquals(id, UuidManager.getUuid(context));
		newProcess();
		assertEquals(id, UuidManager.getUuid(context));
	}

	@Test
	public void savedIdIsReadOnlyByTheNextProcess() throws Exception {
		String id = UuidManager.getUuid(context);
		// save stores the new id without touching the cache, so this process keeps the old id. The
		// saved one only appears after the cache is cleared.
		UuidManager.save("0123456789abcdef0123456789abcdef", context);
		assertEquals(id, UuidManager.getUuid(context));
		newProcess();
		assertEquals("0123456789abcdef0123456789abcdef", UuidManager.getUuid(context));
	}
}
