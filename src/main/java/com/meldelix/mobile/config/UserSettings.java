/*
 * Wraps a private SharedPreferences file named by SCOPE. The getters read it directly. The setters
 * read the old value, write the new one synchronously with commit, and then notify the listeners,
 * but only when the stored value really changed.
 */
package com.meldelix.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The user's settings, kept in SharedPreferences so that they survive restarts. Each listener is
 * told of every value that a set call changes.
 */
public class UserSettings
{
	/**
	 * Serves both as the preferences file name and as the scope passed to every listener.
	 */
	public static final String SCOPE = "UserSettings";

	protected SharedPreferences _preferences;
	protected ArrayList<IKeyValueChangeListener> _listeners = new ArrayList<IKeyValueChangeListener>();

	public UserSettings(Context context)
	{
		_preferences = context.getSharedPreferences(SCOPE, Context.MODE_PRIVATE);
	}

	public void addKeyValueChangeListener(IKeyValueChangeListener listener)
	{
		_listeners.add(listener);
	}

	public String getString(String key, String defaultValue)
	{
		return _preferences.getString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue)
	{
		return _preferences.getInt(key, defaultValue);
	}

	/**
	 * A null value removes the key.
	 */
	public void setString(String key, String value)
	{
		// Read before the write; getAll gives null for an absent key, so a first write sees
		// oldValue null.
		Object oldValue = _preferences.getAll().get(key);
		_preferences.edit().putString(key, value).commit();
		keyChanged(key, value, oldValue);
	}

	public void setBoolean(String key, boolean value)
	{
		Object oldValue = _preferences.getAll().get(key);
		_preferences.edit().putBoolean(key, value).commit();
		keyChanged(key, value, oldValue);
	}

	protected void keyChanged(String key, Object newValue, Object oldValue)
	{
		// A null new value fires only if a value existed; otherwise equals decides. Example:
		// setBoolean("sound", true) with true already stored fires nothing, while the same call
		// with the key absent fires with oldValue null.
		if (newValue == null ? oldValue != null : !newValue.equals(oldValue))
		{
			// Listeners run synchronously on the caller's thread, in the order added; a listener
			// added twice is called twice.
			for (IKeyValueChangeListener listener : _listeners)
			{
				listener.keyChanged(SCOPE, key, newValue, oldValue);
			}
		}
	}
}
