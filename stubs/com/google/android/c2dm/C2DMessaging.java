package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

/**
 * Stand-in for Google's C2DM push service on the device. register answers with the REGISTRATION
 * broadcast a real device would get, and deliver hands a message to the app as the RECEIVE
 * broadcast the service would send.
 */
public class C2DMessaging {
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * The registration id is made from the app's package and the sender id, so the same app and
	 * sender always get the same id.
	 */
	public static void register(Context context, String senderId) {
		// Unlike C2DM, where the device asks Google's servers and the id arrives later, the
		// REGISTRATION broadcast goes out at once.
		String id = Base64.encodeToString((context.getPackageName() + ":" + senderId).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		Intent intent = new Intent(REGISTRATION);
		intent.putExtra("registration_id", id);
		send(context, intent);
	}

	public static void deliver(Context context, Bundle message) {
		Intent intent = new Intent(RECEIVE);
		intent.putExtras(message);
		send(context, intent);
	}

	private static void send(Context context, Intent intent) {
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
