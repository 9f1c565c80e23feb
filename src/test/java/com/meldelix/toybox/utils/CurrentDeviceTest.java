/*
 * Checks the device facts CurrentDevice reads from secure settings, TelephonyManager, package
 * info, display metrics and ConnectivityManager. It also checks the defaults returned when a
 * service or the content resolver is missing, or the phone-state permission is denied.
 */
package com.meldelix.toybox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrentDeviceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 1280 by 800 dp at mdpi (160 dpi) is 8 by 5 inches, a diagonal of about 9.4, so both the
	 * xlarge and tablet checks hold.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
	public void deviceFactsComeFromBuildDisplayAndServices() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		shadowOf(telephony()).setDeviceId("ABC");
		assertEquals("a1d", CurrentDevice.getAndroidId(context));
		assertEquals("ABC", CurrentDevice.getDeviceId(context));
		// SHA-1 of "abc": the id is lowercased first.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CurrentDevice.getHashedTelephonyDeviceId(context));
		assertEquals("1.0.0", CurrentDevice.getPackageVersionName(context));
		assertEquals(1, CurrentDevice.getPackageVersionCode(context));
		// The expected form is tag, application class, version name, maker, model and release,
		// then a number after "at".
		assertTrue(CurrentDevice.getFullAppDetails(context, "t").matches("t " + context.getApplicationInfo().className
				+ " v1\\.0\\.0 on " + Build.MANUFACTURER + " " + Build.MODEL + "-" + Build.VERSION.RELEASE + " at \\d+"));
		assertEquals(160, CurrentDevice.getDevicePixelDensity(context));
		assertEquals(53, CurrentDevice.getPixelsForPoints(context, 24));
		assertTrue(CurrentDevice.isTablet(context));
		assertTrue(CurrentDevice.isDeviceXLarge(context));
		assertTrue(CurrentDevice.hasActiveNetwork(context));
	}

	/**
	 * 600 by 900 dp at 160 dpi is 3.75 by 5.625 inches, a diagonal of about 6.76: at least 6.7 but
	 * under seven.
	 */
	@Test
	@Config(qualifiers = "w600dp-h900dp-large-mdpi")
	public void largeScreenUnderSevenInchesIsNeitherXLargeNorTablet() {
		assertFalse(CurrentDevice.isDeviceXLarge(context));
		assertFalse(CurrentDevice.isTablet(context));
		assertTrue(CurrentDevice.isScreenSizeEqualOrGreater(context, 6.7));
	}

	@Test
	public void missingServicesGiveTheDefaults() {
		// Every service and the content resolver come back null, so each helper must give its
		// default instead of throwing.
		Context bare = new ContextWrapper(context) {
			@Override
			public Object getSystemService(String name) {
				return null;
			}

			@Override
			public ContentResolver getContentResolver() {
				return null;
			}
		};
		assertEquals("unknown", CurrentDevice.getAndroidId(bare));
		assertEquals("unknown", CurrentDevice.getDeviceId(bare));
		assertNull(CurrentDevice.getHashedTelephonyDeviceId(bare));
		assertEquals(-1, CurrentDevice.getDevicePixelDensity(bare));
		assertFalse(CurrentDevice.isTablet(bare));
		// Uses the real context, since bare has no connectivity service at all; here the service
		// exists but reports no active network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(CurrentDevice.hasActiveNetwork(context));
	}

	@Test
	public void deniedTelephonyGivesAnEmptyHashedId() {
		shadowOf(telephony()).setDeviceId("ABC");
		// A missing service gives null, but a denied permission gives an empty string.
		shadowOf(telephony()).setReadPhoneStatePermission(false);
		assertEquals("", CurrentDevice.getHashedTelephonyDeviceId(context));
	}
}
