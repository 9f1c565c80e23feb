package com.meldelix.mobile.notification;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed push message. The constructor throws IllegalArgumentException when the bundle has no
 * payload. It throws JSONException when the payload is not JSON or lacks the android object or its
 * alert.
 */
public class ZMPushNotification
{
	 private final String TAG = ZMPushNotification.class.getSimpleName(); 
	 
	 /* RECEIVED BUNDLE STRUCTURE ==================================================================
      *
      * key: "payload" -> value: { "android": { "alert": "foo", "badge": 1, "expiry": 9999999999, "eid": 111 }, "customKey": "customValue" }
      *
      * key: "from" -> value: the master sender id
      *
      * key: "collapse_key" -> value: "foo" // The collapse key of the notification.
	 */
    
	 private final String BUNDLE_KEY_PAYLOAD = "payload";
	 private final String BUNDLE_KEY_FROM = "from";
	 private final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
    
	 private final String PAYLOAD_JSON_KEY_ANDROID = "android";
	 private final String PAYLOAD_JSON_KEY_ALERT = "alert";
	 private final String PAYLOAD_JSON_KEY_BADGE_COUNT = "badge";
	 private final String PAYLOAD_JSON_KEY_EXPIRY = "expiry";
	 private final String PAYLOAD_JSON_KEY_EID = "eid";
    
	 private JSONObject _appData;		//Remaining payload after the android object is removed
	  
	 private String _message;			//Alert notice 
	 private int _badgeCount;			//push notification count
	 private long _expiry;				//Push notification expiration date
	 private int _eid;				 	//Push Notification EID
     private String _fromSenderId; 		//master sender id for the push notification
     private String _collapseKey;		//Collapse key for the push notification 

	 public ZMPushNotification(Bundle bundle) throws JSONException
	 {
		  _eid = 0;
        _fromSenderId = null;
        _collapseKey = null;
		  
		  if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
		     throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
		  }

		  Log.d(TAG, bundle.getString(BUNDLE_KEY_PAYLOAD));
		  
		  // The payload arrives as a JSON string, not as a nested bundle.
		  JSONObject payLoad = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
		  parseFromJson(payLoad);
		  
		  // The sender id and collapse key stay null when their keys are absent.
		  if (bundle.containsKey(BUNDLE_KEY_FROM)) {
            _fromSenderId = bundle.getString(BUNDLE_KEY_FROM);
        }


		  if (bundle.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
            _collapseKey = bundle.getString(BUNDLE_KEY_COLLAPSE_KEY);
        }
	}
	    
	/**
	 * Only alert is required. Badge, expiry and eid default to 0.
	 */
	private void parseFromJson(JSONObject jObj) throws JSONException
	{
		JSONObject androidObj;
		androidObj = jObj.getJSONObject(PAYLOAD_JSON_KEY_ANDROID);
		
		_message = androidObj.getString(PAYLOAD_JSON_KEY_ALERT);
		_badgeCount = androidObj.optInt(PAYLOAD_JSON_KEY_BADGE_COUNT, 0);
		_expiry = androidObj.optLong(PAYLOAD_JSON_KEY_EXPIRY, 0);
		_eid = androidObj.optInt(PAYLOAD_JSON_KEY_EID, 0);
		
		// This removes the android object from jObj itself, so _appData keeps only the custom
		// keys. With the structure above it would be {"customKey":"customValue"}.
		jObj.remove(PAYLOAD_JSON_KEY_ANDROID);
		_appData = jObj;
	}
	    
    
    public String getMessage() 
    {
		return _message;
	}
	
    public int getBadgeCount()
	{
		return _badgeCount;
	}

	public long getExpiry()
	{
		return _expiry;
	}
	
	public int getEID()
	{
		return _eid;
	}

	public JSONObject getAppData()
	{
		return _appData;
	}

    public String getFromSenderId()
    {
        return _fromSenderId;
    }

    public String getCollapseKey()
    {
        return _collapseKey;
    }
	
	@Override
	public String toString()
	{
		return "Message: "+ _message + ","
		 + "Badge: "+ _badgeCount + ","
		 + "Expiry: "+ _expiry+ ","
		 + "EID: "+ _eid + ","
         + "AppData: "+ _appData.toString();
	}
}
