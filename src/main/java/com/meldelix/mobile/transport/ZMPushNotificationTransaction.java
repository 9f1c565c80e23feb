/*
 * Builds push notification calls. Each method sets the function name and its parameters on the
 * inherited ZMTransaction. A second call on the same instance replaces the function name but keeps
 * the earlier parameters, so set up each instance with one method.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

/**
 * The game server's push notification calls: register this device's token, switch one push
 * notification setting, and report a received notification's info.
 */
public class ZMPushNotificationTransaction extends ZMTransaction
{
	private static final String CONTROLLER_NAME = "ZMPushNotificationController";

	/**
	 * A null controller name means the SDK's push notification controller.
	 */
	public ZMPushNotificationTransaction(String controllerName, ZMTransactionListener listener)
	{
		// Example: with null, addDeviceToken yields "ZMPushNotificationController.addDeviceToken".
		super(controllerName == null ? CONTROLLER_NAME : controllerName, listener);
	}

	public void addDeviceToken(String deviceToken)
	{
		setFunctionName("addDeviceToken");
		addParameter("deviceToken", deviceToken);
	}

	public void setSinglePnSetting(String pushNotificationSetting, boolean enabled)
	{
		setFunctionName("setSinglePnSetting");
		addParameter("setting", pushNotificationSetting);
		// The boolean is boxed and stored as JSON true or false.
		addParameter("enabled", enabled);
	}

	public void receivedPushNotificationInfo(JSONObject info)
	{
		setFunctionName("receivedPushNotificationInfo");
		// The info object is nested as is; a null info becomes JSON null through addParameter.
		addParameter("info", info);
	}
}
