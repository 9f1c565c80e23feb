/*
 * Links C2DM registration to the game server. A device token is kept in user settings under
 * "PushNotificationToken" and sent in a ZMPushNotificationTransaction through the controller.
 * RegisterTransactionListener then records the server outcome in the "PushNotifications" boolean.
 * Other methods send a single push setting or received notification info, with results only
 * logged. The receive, select, launch and key-change callbacks do nothing beyond logging.
 */
package com.meldelix.mobile.notification;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;
import com.meldelix.mobile.config.IKeyValueChangeListener;
import com.meldelix.mobile.controller.BaseController;
import com.meldelix.mobile.transport.ZMPushNotificationTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.sdk.util.Log;

import org.json.JSONObject;

/**
 * Core class which manages the interface between the Java code and transactions supporting
 * push notifications.
 */
public class ZMPushNotificationManager implements IKeyValueChangeListener
{
	protected static final String TAG = ZMPushNotificationManager.class.getSimpleName();
	
	protected BaseController _controller;

	public ZMPushNotificationManager(BaseController controller)
	{
		_controller = controller;
	}
	
	/**
	 * With force false and a token already saved, C2DM is not contacted and the stored token is
	 * simply re-sent to the server; saving a newly issued token is left to
	 * didRegisterForPushNotifications(String).
	 */
	public void registerForPushNotifications(Context context, String pushNotificationSenderId, boolean force)
	{
		if (force)
		{
			C2DMessaging.register(context, pushNotificationSenderId);
		}
		else if (!hasRegisteredForPushNotifications())
		{
			C2DMessaging.register(context, pushNotificationSenderId);
		}
		else
		{
			Log.i(TAG, "Using previously saved C2DM registration ID: " + getPushNotificationToken());
			
			// execute the callback as if the user had registered just now
			didRegisterForPushNotifications();
		}
	}
	
	/**
	 * Sends whatever token is already stored; when none is stored, registerTokenWithGameServer
	 * sets PushNotifications to false.
	 */
	public void didRegisterForPushNotifications()
	{
		registerTokenWithGameServer();
	}
	
	/**
	 * The token is saved first because registerTokenWithGameServer() reads it back from settings;
	 * reversing the order would send the previous token or none.
	 */
	public void didRegisterForPushNotifications(String deviceToken)
	{
		savePushNotificationToken(deviceToken);
		registerTokenWithGameServer();
	}
	
	public void savePushNotificationToken(String deviceToken)
	{
		_controller.getUserSettings().setString("PushNotificationToken", deviceToken);
	}
	
	public void clearPushNotificationToken()
	{
		_controller.getUserSettings().setString("PushNotificationToken", null);
	}
	
	public String getPushNotificationToken()
	{
		return _controller.getUserSettings().getString("PushNotificationToken", null);
	}
	
	/**
	 * Only the presence of a local token counts here; whether the server accepted it is tracked
	 * separately in the PushNotifications flag.
	 */
	public boolean hasRegisteredForPushNotifications()
	{
		return getPushNotificationToken() != null;
	}
	
	public void registerTokenWithGameServer()
	{
		String deviceToken = _controller.getUserSettings().getString("PushNotificationToken", null);
		registerTokenWithGameServer(deviceToken);
	}
	
	/**
	 * With a null token nothing is sent and the flag is set false at once; otherwise the flag is
	 * set later by RegisterTransactionListener when the transaction completes.
	 */
	public void registerTokenWithGameServer(String deviceToken)
	{
		if (deviceToken == null)
		{
			Log.w(TAG, "Could not register with game server: no push notification token saved");
			_controller.getUserSettings().setBoolean("PushNotifications", false);
		}
		else
		{	
			ZMPushNotificationTransaction trans = new ZMPushNotificationTransaction(null, new RegisterTransactionListener());
			trans.addDeviceToken(deviceToken);
			_controller.sendTransaction(trans);			
			
			Log.d(TAG, trans.getFunctionName() + " transaction submitted");
		}
	}
	
	public void receivedPushNotification(Context context, ZMPushNotification notification)
	{
		Log.i(TAG, notification.toString());
		
		// by default, do nothing
	}
	
	public void selectedPushNotification(Context context, String appData)
	{
		Log.i(TAG, "Selected push notfication " + appData);

		// by default, do nothing
	}
	
	public void processLaunchIntent(Intent intent)
	{
		// by default, do nothing
	}
	
	/**
	 * The DefaultTransactionListener only logs, so a failed update leaves no local trace.
	 */
	public void setPushNotificationSetting(String pushNotificationSetting, boolean enabled)
	{
		ZMPushNotificationTransaction trans = new ZMPushNotificationTransaction(null, new DefaultTransactionListener());
		trans.setSinglePnSetting(pushNotificationSetting, enabled);
		_controller.sendTransaction(trans);	
		
		Log.d(TAG, trans.getFunctionName() + " transaction submitted");
	}
	
	public void returnPushNotificationInfo(JSONObject eData)
	{				
		ZMPushNotificationTransaction trans = new ZMPushNotificationTransaction(null, new DefaultTransactionListener());
		trans.receivedPushNotificationInfo(eData);
		_controller.sendTransaction(trans);
		
		Log.d(TAG, trans.getFunctionName() + " transaction submitted");
	}
	
	/**
	 * Gets the current server adjusted time in seconds.
	 */
	protected long getServerAdjustedTime()
	{
		// Works in seconds, and the offset defaults to 0, which leaves local time unchanged; a
		// local time of 1000 s with an offset of -30 gives 970.
		long localTime = System.currentTimeMillis() / 1000;
		return localTime + _controller.getUserSettings().getInt("server_time_offset", 0);
	}
	
	public class DefaultTransactionListener implements ZMTransactionListener
	{
		@Override
		public void succeededWithResult(JSONObject result, ZMTransaction transaction)
		{
			Log.d(TAG, transaction.getFunctionName() + " succeeded");
		}
		
		@Override
		public void failedWithResult(JSONObject result, ZMTransaction transaction)
		{
			Log.e(TAG, transaction.getFunctionName() + " FAILED: " + result.toString());
		}
		
		@Override
		public void maxRetriesReached(ZMTransaction transaction)
		{
			Log.e(TAG, transaction.getFunctionName() + " max retries reached");
		}
	}
	
	/**
	 * Records the outcome: true on success, false on failure or once retries run out.
	 */
	public class RegisterTransactionListener implements ZMTransactionListener
	{
		@Override
		public void succeededWithResult(JSONObject result, ZMTransaction transaction)
		{
			Log.d(TAG, transaction.getFunctionName() + " succeeded");
			_controller.getUserSettings().setBoolean("PushNotifications", true);
		}
		
		@Override
		public void failedWithResult(JSONObject result, ZMTransaction transaction)
		{
			Log.e(TAG, transaction.getFunctionName() + " FAILED: " + result.toString());
			_controller.getUserSettings().setBoolean("PushNotifications", false);
		}
		
		@Override
		public void maxRetriesReached(ZMTransaction transaction)
		{
			Log.e(TAG, transaction.getFunctionName() + " max retries reached");
			_controller.getUserSettings().setBoolean("PushNotifications", false);
		}
	}

	/**
	 * The IKeyValueChangeListener callback has no reaction here.
	 */
	@Override
	public void keyChanged(String scope, String key, Object newValue, Object oldValue)
	{
		// by default, do nothing
	}
}
