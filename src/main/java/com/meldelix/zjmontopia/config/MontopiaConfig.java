/*
 * Writes the game server host name from string resources, and the build's debug flag as the text
 * "true" or "false", into the shared ZJCardConfig.
 */
package com.meldelix.zjmontopia.config;

import android.content.Context;

import com.meldelix.zjmontopia.BuildConfig;
import com.meldelix.zjmontopia.R;

/**
 * Fills ZJCardConfig from the app's resources.
 */
public class MontopiaConfig {
	public static void init(Context context) {
		ZJCardConfig config = ZJCardConfig.getInstance();
		config.put("ZGameServerHostname", context.getString(R.string.game_server_host_name));
		config.put("Debug", String.valueOf(BuildConfig.DEBUG));
	}
}
