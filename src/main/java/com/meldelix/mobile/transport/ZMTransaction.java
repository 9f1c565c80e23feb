/*
 * Holds one server call: controller and function names, a JSON parameter object built up by
 * addParameter, the outcome listener, and an optional callback receiver. Subclasses fill in the
 * function and parameters, and the sender reads them back through the getters.
 */
package com.meldelix.mobile.transport;

import com.meldelix.zjmontopia.network.ZJCardTransactionReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a game server controller function: "Controller.function" with its parameters, and
 * the listener that is told the outcome.
 */
public class ZMTransaction
{
	protected String _controllerName;
	protected String _functionName;
	/**
	 * Created empty, so getParameters never returns null.
	 */
	protected JSONObject _parameters = new JSONObject();
	protected ZMTransactionListener _listener;
	protected ZJCardTransactionReceiver _callbackReceiver;

	public ZMTransaction(String controllerName, ZMTransactionListener listener)
	{
		_controllerName = controllerName;
		_listener = listener;
	}

	protected void setFunctionName(String functionName)
	{
		_functionName = functionName;
	}

	protected void addParameter(String key, Object value)
	{
		try
		{
			// Null maps to JSONObject.NULL because org.json's put with null removes the key; a
			// repeated key overwrites its value.
			_parameters.put(key, value == null ? JSONObject.NULL : value);
		}
		catch (JSONException e)
		{
			// The checked JSONException becomes unchecked and carries the offending key as its
			// message.
			throw new IllegalArgumentException(key, e);
		}
	}

	public String getFunctionName()
	{
		return _functionName;
	}

	public String getControllerFunctionName()
	{
		// Example: "Ctrl" and "fn" give "Ctrl.fn"; before setFunctionName it ends in ".null".
		return _controllerName + "." + _functionName;
	}

	public JSONObject getParameters()
	{
		return _parameters;
	}

	public ZMTransactionListener getListener()
	{
		return _listener;
	}

	public void setCallbackReceiver(ZJCardTransactionReceiver callbackReceiver)
	{
		_callbackReceiver = callbackReceiver;
	}

	public ZJCardTransactionReceiver getCallbackReceiver()
	{
		return _callbackReceiver;
	}
}
