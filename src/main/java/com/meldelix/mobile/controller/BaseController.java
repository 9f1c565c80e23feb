/*
 * Abstract base for an app controller: it builds a UserSettings from the given context and leaves
 * the sending of ZMTransactions to subclasses.
 */
package com.meldelix.mobile.controller;

import android.content.Context;

import com.meldelix.mobile.config.UserSettings;
import com.meldelix.mobile.transport.ZMTransaction;

/**
 * Base of an app's controller: holds the user's settings and sends transactions to the game
 * server by the app's own transport.
 */
public abstract class BaseController
{
	protected UserSettings _userSettings;

	public BaseController(Context context)
	{
		// Each controller builds its own UserSettings, so listeners added through getUserSettings
		// attach to this instance only.
		_userSettings = new UserSettings(context);
	}

	public UserSettings getUserSettings()
	{
		return _userSettings;
	}

	public abstract void sendTransaction(ZMTransaction transaction);
}
