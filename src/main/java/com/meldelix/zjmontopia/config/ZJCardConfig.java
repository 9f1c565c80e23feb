/*
 * One shared map from setting names to string values. isDebug reads the "Debug" entry, so it stays
 * false until init has put "true" there.
 */
package com.meldelix.zjmontopia.config;

import java.util.HashMap;

/**
 * The app's settings by key, filled at start by MontopiaConfig.init.
 */
public class ZJCardConfig {
	private static final ZJCardConfig sInstance = new ZJCardConfig();

	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public static ZJCardConfig getInstance() {
		return sInstance;
	}

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public String getString(String key) {
		return mValues.get(key);
	}

	public boolean isDebug() {
		return Boolean.parseBoolean(getString("Debug"));
	}
}
