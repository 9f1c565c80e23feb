package com.meldelix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Provides a way of storing and managing UUIDs.
 *
 */
public class UuidManager {

	public static final String BACKUP_PERFERENCES_FILE_NAME = "uuid_preferences";
	private static final String UUID_KEY = "uuid";
	private static final String TAG = "UuidManager";
	/**
	 * Process-wide cache. Once filled, getUuid never reads preferences again.
	 */
	private static String mUuid = null;

	/**
	 * Returns the cached UUID if one has been retrieve, or returns the backup key.
	 * Generates a new UUID if none are present in either area.
	 * 
	 * */
	public static String getUuid(Context context) {
		if (mUuid == null) {
			mUuid = restore(context);
			if (mUuid == null) {
				// A new id is made only when nothing is stored, so the same id survives restarts
				// until the preferences are cleared.
				mUuid = generateNewUuid();
				Log.d(TAG, "Saving UUID: " + mUuid);
				save(mUuid, context);
			}
		}
		else {
			Log.d(TAG, "UUID already exists: " + mUuid);
		}
		return mUuid;
	}
	
	/**
	 * Generates a new UUID using android's default methods for obtaining a unique identifier.
	 *
	 */
	private static String generateNewUuid() {
		String uuid = UUID.randomUUID().toString();
		// Dashes are removed and letters lowercased, so 36 characters become 32 hex characters.
		uuid = uuid.toLowerCase().replace("-", "");
		Log.d(TAG, "Generating a new UUID: " + uuid);
		return uuid;
	}
	
	private static String restore(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String ret = preferences.getString(UUID_KEY, null);
		Log.d(TAG, "Retrieving key: " + UUID_KEY + " with value: " + ret);
		return ret;
	}
	
	/**
	 * Overwrites the stored id but leaves mUuid unchanged, so getUuid keeps returning the cached
	 * value in this process.
	 */
	public static void save(String uuid, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(UUID_KEY, uuid);
		editor.commit();
		Log.d(TAG, "Backing up locally in shared preferences: " + UUID_KEY + " value: " + uuid);
	}
}
