/*
 * Holds one in-game message built from a JSON object, and initialize must run before the other
 * methods read its public fields. Required keys are read with get* calls, which throw
 * JSONException when a key is missing. Optional keys use opt* calls, which fall back to 0, false
 * or an empty string. The remaining methods read the parsed fields to find a button by view name,
 * decode the repeat frequency, test the message type and test whether an action string is
 * internal.
 */
package com.meldelix.mobile.message;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMSimpleMessage
{
	/**
	 * Type codes compared against _type; isBonusAwarded is the only check on them here.
	 */
	public static final byte TYPE_GOOD_NEWS = 0;
	public static final byte TYPE_BAD_NEWS = 1;
	public static final byte TYPE_FACT = 2;
	public static final byte TYPE_SALE = 3;
	public static final byte TYPE_BONUS_AWARED = 4;
	
	public static final String ACTION_GIFT_FRIENDS = "gift_friend";
	public static final String ACTION_MARKET = "store";
	public static final String ACTION_SETTINGS = "settings";
	public static final String ACTION_SGS = "sgs";
	
	public String _id;                 
	
	public String _title;              
	
	public String _body;               
	
	// minimum client version for this message
	public String _clientMinVer;
	
	// maximum client version for this message
	public String _clientMaxVer;       
	
	public int _minReputation;         
	
	// optional
	public int _maxReputation;         
	
	public int _minLevel;              
	
	// optional
	public int _maxLevel;              
	
	public int _type;                 
	
	public long _startDate;            
	
	public long _endDate;              
	
	public int _hudType;               
	
	public int _goalPriority;          
	
	public boolean _blocking;          
	
	public int _priority;              
	
	// "daily" or a number, see isDaily() and getFrequencyAsInt()
	public String _frequency;          
	
	public boolean _onceDaily;         
	
	public boolean _firstButtonOk;     
	
	public boolean _closeButton;       
	
	public String _icon;               
	
	public String _background;         
	
	public String[] _buttonActions;    
	
	public String[] _buttonLabels;     
	
	// An array of strings showing the types of rewards
	public String[] _bonusTypes;       
	
	// An array of integers showing the amounts of the above rewards
	public int[] _bonusAmounts;        
	
	public int _bonusConsecutiveDays;  
	
	public boolean _hasNPC = false;
	
	/**
	 * A missing id, clientmin, clientmax, priority, repeat or title aborts with JSONException, and
	 * any fields assigned before that point keep their new values.
	 */
	public void initialize(JSONObject data) throws JSONException
	{
		_id = data.getString("id");
		_clientMinVer = data.getString("clientmin");
		_clientMaxVer = data.getString("clientmax");
		_priority = data.getInt("priority");
		_frequency = data.getString("repeat");
		_blocking = data.optBoolean("blocking");
		
		_minReputation = data.optInt("repmin");
		_maxReputation = data.optInt("repmax");
		_minLevel = data.optInt("levelmin");
		_maxLevel = data.optInt("levelmax");
		_title = data.getString("title");
		_type = data.optInt("type");
		_startDate = data.optLong("start");
		_endDate = data.optLong("end");
		_hudType = data.optInt("hudType");
		_goalPriority = data.optInt("goalPriority");
		_onceDaily = data.optBoolean("isOnceDaily");
		_firstButtonOk = data.optBoolean("isFirstButtonOkay");
		_closeButton = data.optBoolean("displayCloseButton");
		_icon = data.optString("icon");
		_background = data.optString("backgroundImage");
		_body = data.optString("body");
        if (_body != null) {
            // The pattern "\\\\n" in Java source is the regex \\n, which matches a literal
            // backslash followed by n, so an escaped "Hi\nthere" from the server becomes two real
            // lines.
            _body = _body.replaceAll("\\\\n", "\n");
        }

		// Either result is null when the key is absent, is not an array, or holds only empty
		// strings; empty entries are dropped, so an index here can differ from its position in the
		// JSON.
		_buttonActions = extractArrayStrings(data, "action");
		_buttonLabels = extractArrayStrings(data, "button");
		
		// Bonus arrays stay null unless infoDict is present, and once it is present
		// consecutiveDaysPlayed is required.
		JSONObject infoDict = data.optJSONObject("infoDict");
		if (infoDict != null)
		{
			_bonusConsecutiveDays = infoDict.getInt("consecutiveDaysPlayed");
			
			// There are always four slots, day1 to day4; a missing day object gives a null type
			// and an amount of 0.
			_bonusTypes = new String[4];
			_bonusTypes[0] = extractBonusField(infoDict, "day1", "type");
			_bonusTypes[1] = extractBonusField(infoDict, "day2", "type");
			_bonusTypes[2] = extractBonusField(infoDict, "day3", "type");
			_bonusTypes[3] = extractBonusField(infoDict, "day4", "type");
			
			_bonusAmounts = new int[4];
			_bonusAmounts[0] = extractBonusFieldInt(infoDict, "day1", "amount");
			_bonusAmounts[1] = extractBonusFieldInt(infoDict, "day2", "amount");
			_bonusAmounts[2] = extractBonusFieldInt(infoDict, "day3", "amount");
			_bonusAmounts[3] = extractBonusFieldInt(infoDict, "day4", "amount");
		}
	}
	
	/**
	 * Search the actions for a view call with the given name. If
	 * found, return the index to that action in _buttonActions.
	 * 
	 * @param viewName The actual view name to search for.
	 * 
	 * @return Index into _buttonActions, or -1 if not found.
	 */
	public int findButtonShowViewActionIndex(String viewName)
	{
		if (viewName == null || _buttonActions == null || _buttonActions.length == 0)
			return -1;
		
		// Matching "&view=" plus the name finds a query parameter such as "...?a=1&view=shop" for
		// "shop"; because contains is used, "&view=shopping" would match too. The loop runs from
		// the end, so the last matching button wins.
		viewName = "&view=" + viewName;
		for (int i = _buttonActions.length - 1; i >= 0; i--)
		{
			if (_buttonActions[i] != null && _buttonActions[i].contains(viewName))
				return i;
		}
		
		return -1;
	}
	
	public boolean isDaily()
	{
		return "daily".equals(_frequency);
	}
	
	/**
	 * Gives 0 for "daily", null or any non-numeric text, because Integer.parseInt throws
	 * NumberFormatException in all these cases; "3" gives 3.
	 */
	public int getFrequencyAsInt()
	{
		int f = 0;
		try
		{
			f = Integer.parseInt(_frequency);
		}
		catch (NumberFormatException e)
		{
			// Do nothing.
		}
		return f;
	}
	
	public boolean isBonusAwarded()
	{
		return _type == TYPE_BONUS_AWARED;
	}
	
	public static boolean isInternalAction(String action)
	{
		if (action == null)
			return false;
		
		// A fixed English locale keeps lowercasing stable across device languages, so
		// "INTERNAL_foo" matches even on a Turkish locale.
		return action.toLowerCase(Locale.ENGLISH).startsWith("internal");
	}

	public boolean hasNPC()
	{
		return _hasNPC;
	}

	public void setHasNPC(boolean hasNPC)
	{
		_hasNPC = hasNPC;
	}

	/**
	 * A missing day makes extractBonusField return null, parseInt throws NumberFormatException,
	 * and the amount becomes 0; a day object without the field still throws JSONException.
	 */
	private int extractBonusFieldInt(JSONObject infoDict, String day, String field) throws JSONException
	{
		int value = 0;
		try
		{
			value = Integer.parseInt(extractBonusField(infoDict, day, field));
		}
		catch(NumberFormatException e)
		{
			// Do nothing.
		}
		return value;
	}
	
	private String extractBonusField(JSONObject infoDict, String day, String field) throws JSONException
	{
		JSONObject dayObject = infoDict.optJSONObject(day);
		if (dayObject == null)
			return null;
		
		return dayObject.getString(field);
	}
	
	/**
	 * Returns null instead of an empty array, so callers such as findButtonShowViewActionIndex
	 * must check for null.
	 */
	private String[] extractArrayStrings(JSONObject jsonDict, String key)
	{
		JSONArray jsonArray = null;
		try
		{
			jsonArray = jsonDict.getJSONArray(key);
		}
		catch (JSONException e)
		{
			// Do nothing.
		}
		// jsonArray is null when the key is absent or its value is not an array.
		int count = jsonArray == null ? 0 : jsonArray.length();
		if (count == 0)
		{
			return null;
		}
		else
		{
			ArrayList<String> array = new ArrayList<String>(count);
			for (int i = 0; i < count; i++)
			{
				String value = jsonArray.optString(i);
				if (value != null && value.length() > 0)
					array.add(value);
			}
			return array.toArray(new String[array.size()]);
		}
	}
}
