/*
 * Callback for changes in a key-value store, given the key and both values.
 */
package com.meldelix.mobile.config;

/**
 * Told when a value of a key-value store changes; scope names the store.
 */
public interface IKeyValueChangeListener
{
	public void keyChanged(String scope, String key, Object newValue, Object oldValue);
}
