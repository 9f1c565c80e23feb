/*
 * Application subclass that creates the app-wide MultiStepManager and ZJCardController once, in
 * onCreate, and hands them out through static getters.
 */
package com.meldelix.zjmontopia;

import android.app.Application;

import com.meldelix.toybox.MultiStepManager;
import com.meldelix.zjmontopia.controller.ZJCardController;
import com.zenvivik.ReferrerSender;

/**
 * Owns the step manager and the controller that the game screen's steps run through.
 */
public class ZJCardApplication extends Application {
	/**
	 * Null until onCreate runs; Android runs it before creating the app's activities.
	 */
	private static MultiStepManager sMultiStepManager;
	private static ZJCardController sController;

	public static MultiStepManager getMultiStepManager() {
		return sMultiStepManager;
	}

	public static ZJCardController getController() {
		return sController;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sMultiStepManager = new MultiStepManager(this);
		sController = new ZJCardController(this);

		// Without install info the sender tells the tracking service that the app booted.
		new ReferrerSender(this).start();
	}
}
