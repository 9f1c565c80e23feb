/*
 * Builds a market: URI to the app's own details page from the package name of ZJCardActivity's
 * current instance, so that instance must exist when getMarketURL runs.
 */
package com.meldelix.zjmontopia.services;

import com.meldelix.zjmontopia.ZJCardActivity;

/**
 * Where this app is updated: its page in the Market.
 */
public class Updater {
	private static final Updater sInstance = new Updater();

	public static Updater getInstance() {
		return sInstance;
	}

	public String getMarketURL() {
		return "market://details?id=" + ZJCardActivity.getInstance().getPackageName();
	}
}
