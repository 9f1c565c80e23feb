/*
 * Both methods set the function name and put the session map, converted to a JSON object, into the
 * "session" parameter. The listener given at construction receives the server's answer.
 * deleteSocialNetworkSession differs only in letting a null session through.
 */
package com.meldelix.zjmontopia.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Connects a social network session (see ZJCardSocialManager.getFacebookSession) to the player
 * on the game server, or removes it. The session goes as the parameter "session".
 */
public class ZJConnectTransaction extends ZMTransaction {
	public ZJConnectTransaction(ZMTransactionListener listener) {
		super("ZJConnectController", listener);
	}

	public void addSocialNetworkSession(Map<String, Object> session) {
		setFunctionName("addSocialNetworkSession");
		addParameter("session", new JSONObject(session));
	}

	/**
	 * A null session is sent as null.
	 */
	public void deleteSocialNetworkSession(Map<String, Object> session) {
		setFunctionName("deleteSocialNetworkSession");
		addParameter("session", session == null ? null : new JSONObject(session));
	}
}
