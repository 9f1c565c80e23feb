package com.meldelix.sdk.util;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Shared int status codes, network ids and auth key names for social calls.
 */
public class SocialUtil {

	
	/******************************************************
	 AUTHENTICATION ERRORS
	 ******************************************************/
	public static final int STATUS_NOT_REGISTERED  		    = 400;	//call SocialManager register before calling any other socical method
	/**
	 * Status codes run from 400 to 429 with no repeats. A new code needs an unused value so
	 * callers comparing ints can still tell codes apart.
	 */
	public static final int STATUS_UNSUPPORTED_NETWORK      = 401;
	public static final int STATUS_SESSION_NOT_ACTIVE 	    = 402;  //session cookie does not exist or is expired/revoked
	public static final int STATUS_MISSING_INPUT 		    = 403;
	public static final int STATUS_LOGIN_CANCELLED 		    = 404;
	public static final int STATUS_LOGIN_FAILED 		    = 405;
	public static final int STATUS_LOGIN_SESSION_INVALID    = 406;  //login was attempted and failed due to an invalid session cookie
	public static final int STATUS_LOGIN_GET_USER_INFO_FAILED    = 407;  //login was successfull but we failed to get user info
	public static final int STATUS_LOGIN_TOKEN_EXTENDED     = 408;
	public static final int STATUS_LOGOUT_FAILED            = 409;  //logout was attempted and failed
    public static final int STATUS_USER_NOT_LOGGED_IN  	    = 410;	//use is not logged in
    
    /******************************************************
	 API ERRORS
	 ******************************************************/
    public static final int STATUS_GET_FRIENDS_FAILED            = 411;  //get friends was attempted and failed
    /**
     * API failure codes continue the same sequence at 411 to 420.
     */
    public static final int STATUS_ADD_FRIENDS_FAILED            = 412;  //add friend was attempted and failed
    public static final int STATUS_GET_APP_USING_FRIENDS_FAILED = 413;  
    public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED = 414;  
    public static final int STATUS_ADD_NEIGHBORS_FAILED = 415;  //add neighbors failed
    public static final int STATUS_GET_NEIGHBORS_FAILED = 416; //failed to get the neighbors
    public static final int STATUS_REMOVE_NEIGHBORS_FAILED = 417; //failed to remove a neighbor
    public static final int STATUS_SEND_REQUEST_FAILED = 418; //failed to send a request.
    public static final int STATUS_PUBLISH_FEED_FAILED = 419; //failed to publish feed.
    public static final int STATUS_USER_MAPPING_FAILED = 420; //failed to do user mapping.
    
    
    /******************************************************
	  DAPI ERRORS
	 ******************************************************/
    public static final int STATUS_DAPI_CALL_FAILED = 421; 		  //call to the DAPI server failed
    /**
     * DAPI failure codes take 421 to 423.
     */
    public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR = 422; //response form DAPI server does not contain valid json string
    public static final int STATUS_INVALID_DAPI_CALL = 423;       //user passed method name is not valid
	
    /******************************************************
	  SDK UI ERRORS
	 ******************************************************/
    public static final int STATUS_AUTH_SESSION_NOT_SET = 424;    //access token not found in the auth session;
    /**
     * Dialog failure and dialog cancel have separate codes, so a cancel can be told apart from an
     * error.
     */
    public static final int STATUS_FEED_DIALOG_FAILED = 425; //general error occured on the feed dialog
    public static final int STATUS_FEED_DIALOG_CANCELLED = 426;   
    
    public static final int STATUS_REQUEST_DIALOG_FAILED = 427; //general error occured on the request dialog
    public static final int STATUS_REQUEST_DIALOG_CANCELLED = 428;  
    
    /******************************************************
      METHOD ERRORS
	 ******************************************************/
    public static final int STATUS_ERROR = 429; 
 
	
	/******************************************************
	                      SNIDS
    *******************************************************/
	public static final int ZDC_SNID = 18;
	/**
	 * Network ids are 1, 18 and 24, all distinct from one another.
	 */
	public static final int FB_SNID = 1;
	public static final int MOBILE_SNID = 24;
	
	/******************************************************
	   User Auth details - Access tokens,  APIKEYS... etc
	 ******************************************************/
	public static final String SNID = "snid";
	/**
	 * These are key names, not values. Each string is the literal name of that detail, e.g.
	 * ACCESS_TOKEN is "access_token".
	 */
	public static final String ZID = "zid";
	public static final String SNUID = "snUid";
	public static final String APP_ID = "app_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES = "expires";
    public static final String APP_SECRET = "app_secret";
    
    /**
   	 * callback interface for asynchronous social requests.
   	 *@type <ResponseType> type of data that will be returned for successful requests.
   	 */
	public interface SocialResponseListener <ResponseType> {
		/**
		 * errorResponse carries text for the given int errorCode.
		 */
		public void onError(int errorCode, String errorResponse);
		/**
		 * Receives the result typed by ResponseType.
		 */
		public void onRequestComplete(ResponseType responseObject);
	}
	         /** Method to convert ArrayList<Friends> into JSONArray of <zids>*/	
			public static JSONArray getZidsArray(ArrayList<Friend> friendList) {
				// A null or empty list gives null, not an empty array, so callers must check for
				// null before use.
				JSONArray zidsArray = null;
				if(friendList !=null && friendList.size()!=0) {
					zidsArray = new JSONArray();
					for(Friend friend : friendList) {
						// One entry per friend in list order; duplicate zids are kept.
						zidsArray.put(friend.mZid);
						}
					}
				return zidsArray;
			}	
}
