/*
 * Reacts to two kinds of broadcast. On the install-referrer action it gathers the app's own
 * package name, label and version from PackageManager. It then starts ZenvivikService with those
 * values, a GMT timestamp and the referrer, and forwards the intent. For the three billing actions
 * it starts the service only for purchase-state-changed, passing the signed data, but forwards all
 * three. loadReceiverMetaData must run first in each branch, because startInstallService uses the
 * package manager it stores and forwarding reads the meta-data it stores. A null intent or any
 * other action does nothing.
 */
package com.zenvivik;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

/**
 * Handles install-referrer and billing broadcasts: records each through ZenvivikService, then passes
 * the same intent to the receivers listed in this receiver's manifest meta-data.
 */
public class ZenvivikReceiver extends BroadcastReceiver {
	
	// Intent Actions
	private static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER"; 
	private static final String FORWARD_REFERRER_ACTION = "com.zenvivik.FORWARD_REFERRER"; 
	private static final String AUTO_SEND_ACTION = "com.zenvivik.AUTO_SEND"; 
	private static final String FORWARD_BILLING_ACTION = "com.zenvivik.FORWARD_BILLING";
	private static final String PURCHASE_STATE_CHANGED_ACTION = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final String IN_APP_NOTIFY_ACTION = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String RESPONSE_CODE_ACTION = "com.android.vending.billing.RESPONSE_CODE";
	
	// Intent Extras	
	private static final String INAPP_SIGNED_DATA_KEY = "inapp_signed_data";
	
	static String TAG = ZenvivikReceiver.class.getCanonicalName();
	/**
	 * These three fields are filled by loadReceiverMetaData on each handled broadcast.
	 */
	private PackageManager packageManager = null; 
	private ActivityInfo receiverInfo = null;
	private Bundle metaData = null;

	private static void doNothing() {}

	private void loadReceiverMetaData(Context context) {
		
		packageManager = context.getPackageManager();
		
		try {

			// GET_META_DATA is required for receiverInfo.metaData to be filled in.
			receiverInfo = packageManager.getReceiverInfo(new ComponentName(context, ZenvivikReceiver.class), PackageManager.GET_META_DATA);
			if (receiverInfo != null && receiverInfo.metaData != null)
				metaData = receiverInfo.metaData;

		} catch (PackageManager.NameNotFoundException e) {
			// When the component cannot be found, all three fields are cleared, so forwarding does
			// nothing.
			packageManager = null;
			receiverInfo = null;
			metaData = null;
		}
		
	}

	/**
	 * Only the meta-data entry named metaDataName is used. Its value is a semicolon-separated list
	 * of class names: "a.B;c.D" gives two receivers. Each one is created through its no-argument
	 * constructor and called directly with the same context and intent. An error from one target
	 * is swallowed so the remaining targets still run.
	 */
	private void forwardToMetaReceivers(Context context, Intent intent, String metaDataName) {
		
		if (metaData != null) {	

			for (String key : metaData.keySet()) {
                		
				if (key.equals(metaDataName)) {
					
					Log.i(TAG, "META DATA " + metaDataName + " IS DETECTED.");

					String[] targetReceivers = metaData.getString(key).split(";");
					
					for(int i = 0; i < targetReceivers.length; i++) {
						
						try {
							Log.i(TAG, "PASS INTENT TO " + targetReceivers[i]);
							BroadcastReceiver receiverInstance = (BroadcastReceiver) Class.forName(targetReceivers[i]).newInstance();
							receiverInstance.onReceive(context, intent);
						}
						catch (InstantiationException e) { }
						catch (IllegalAccessException e) { }
						catch (ClassNotFoundException e) { }
						catch (Exception e) { }

					}
				}
			}
		}
		
	}
	private static void startBillingService(Context context, String action, String signedData) {

		Intent intent;
		
		try {

			// The service is addressed explicitly by class, and receives the action, this app's
			// package name and the signed data, which is null when the extra is absent.
			intent = new Intent(context, ZenvivikService.class);
			
			intent.setAction(action);
			intent.putExtra("pkgName", context.getPackageName());
			intent.putExtra("signedData", signedData);

			context.startService(intent);
			
		}
		catch(Exception e) { e.printStackTrace(); }
		
	}
	
	private void startInstallService(Context context, String action, String installDate, String referrer) {

		try {
			
	        // Looks up the app's own package. If that lookup fails, the stack trace is printed and
	        // no service is started.
	        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
	        
	        String appName = (String) packageManager.getApplicationLabel(applicationInfo);
	        String pkgName = packageInfo.packageName;
	        int verCode = packageInfo.versionCode;
	        String verName = packageInfo.versionName;
			
			Intent intent = new Intent(context, ZenvivikService.class);
			
			intent.setAction(action);
			intent.putExtra("pkgName", pkgName);
			intent.putExtra("appName", appName);
			intent.putExtra("verCode", verCode);
			intent.putExtra("verName", verName);
			intent.putExtra("installDate", installDate);
			intent.putExtra("referrer", referrer);

			context.startService(intent);
			
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		
	}

	private static void logDebug(String message) {
		Log.d(TAG, message);
	}

	private static void logDebugLine(String message) {
		Log.d(TAG, message);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The current time in GMT text form becomes the installDate extra.
		String installDate = (new Date()).toGMTString();
		String intentAction = (intent != null) ? intent.getAction() : null;
		String signedData;

		if (intentAction != null) {
		
    		if (INSTALL_REFERRER_ACTION.equals(intentAction)) {

			    loadReceiverMetaData(context);
			    
	    		String referrer	= intent.getStringExtra("referrer"); 	    		
	        	startInstallService(context, intentAction, installDate, referrer);
				forwardToMetaReceivers(context, intent, FORWARD_REFERRER_ACTION);
	    	}
	    	else if (PURCHASE_STATE_CHANGED_ACTION.equals(intentAction) || IN_APP_NOTIFY_ACTION.equals(intentAction) ||
            	RESPONSE_CODE_ACTION.equals(intentAction)) {
	    		
	    		loadReceiverMetaData(context);
	    		
			    // Only this action passes signed data on to the service; the other two billing
			    // actions are forwarded only.
			    if(PURCHASE_STATE_CHANGED_ACTION.equals(intentAction)) {
			    	
		    		signedData = intent.getStringExtra(INAPP_SIGNED_DATA_KEY);
			    	startBillingService(context, intentAction, signedData);
	
			    }
			    
				forwardToMetaReceivers(context, intent, FORWARD_BILLING_ACTION);
				
	    	}
    	
		}
		
	}

}
