/*
 * Checks how ZMSimpleMessage.initialize reads a message's JSON into its fields. The cases are:
 * every field present, a missing required key, button lists with empty entries, bonus days in
 * infoDict, and the internal action prefix. Several fields are joined into one string so that a
 * single assertion covers a group. The message helper wraps relaxed JSON, with unquoted keys and
 * single quotes, in braces, which JSONObject accepts.
 */
package com.meldelix.mobile.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ZMSimpleMessageTest {
	/**
	 * Keys every message here carries, ending in a comma so each test appends its own. repeat is
	 * left to each test.
	 */
	private static final String REQUIRED = "id:'m1',clientmin:'1.0',clientmax:'2.0',priority:5,title:'Hi',";

	private static ZMSimpleMessage message(String json) throws JSONException {
		ZMSimpleMessage m = new ZMSimpleMessage();
		m.initialize(new JSONObject("{" + json + "}"));
		return m;
	}

	@Test
	public void messageWithEveryFieldFillsEveryField() throws JSONException {
		// In Java source, 'One\\\\nTwo' is JSON text with two backslashes, which parses to a
		// literal backslash followed by n. The assertion below expects a real newline, so
		// initialize turns that pair into a line break.
		ZMSimpleMessage m = message(REQUIRED + "repeat:'daily',blocking:true,repmin:1,repmax:9,"
				+ "levelmin:2,levelmax:8,type:4,start:1000,end:2000,hudType:3,goalPriority:7,isOnceDaily:true,"
				+ "isFirstButtonOkay:true,displayCloseButton:true,icon:'i.png',backgroundImage:'b.png',"
				+ "body:'One\\\\nTwo',action:['internal:close','go&view=shop'],button:['Close','Shop'],"
				+ "infoDict:{consecutiveDaysPlayed:3,day1:{type:'coin',amount:'10'},day2:{type:'gem',amount:'1'},"
				+ "day3:{type:'coin',amount:'20'},day4:{type:'card',amount:'2'}}");
		assertEquals("m1|1.0|2.0|5|Hi|daily|true", m._id + "|" + m._clientMinVer + "|" + m._clientMaxVer + "|"
				+ m._priority + "|" + m._title + "|" + m._frequency + "|" + m._blocking);
		assertEquals("1 9 2 8 4 1000 2000 3 7", m._minReputation + " " + m._maxReputation + " " + m._minLevel
				+ " " + m._maxLevel + " " + m._type + " " + m._startDate + " " + m._endDate + " " + m._hudType
				+ " " + m._goalPriority);
		assertTrue(m._onceDaily && m._firstButtonOk && m._closeButton);
		assertEquals("i.png b.png One\nTwo", m._icon + " " + m._background + " " + m._body);
		assertArrayEquals(new String[] {"Close", "Shop"}, m._buttonLabels);
		assertArrayEquals(new String[] {"coin", "gem", "coin", "card"}, m._bonusTypes);
		assertArrayEquals(new int[] {10, 1, 20, 2}, m._bonusAmounts);
		assertEquals(3, m._bonusConsecutiveDays);
		// Index 1 is the action holding view=shop.
		assertEquals(1, m.findButtonShowViewActionIndex("shop"));
		assertTrue(m.isDaily() && m.isBonusAwarded() && ZMSimpleMessage.isInternalAction(m._buttonActions[0]));
		// repeat 'daily' makes isDaily true and gives a frequency of 0.
		assertEquals(0, m.getFrequencyAsInt());
	}

	@Test
	public void missingRequiredKeyThrowsAndKeepsEarlierFields() {
		ZMSimpleMessage m = new ZMSimpleMessage();
		try {
			// Title is missing, so initialize throws. Fields read before the failure, repmin among
			// them, keep their values, which leaves a half-filled message.
			m.initialize(new JSONObject("{id:'m2',clientmin:'1',clientmax:'2',priority:1,repeat:'3',repmin:4}"));
			fail();
		}
		catch (JSONException expected) {
		}
		assertEquals("m2", m._id);
		assertEquals(4, m._minReputation);
	}

	@Test
	public void buttonsDropEmptyEntriesAndTheLastMatchingViewWins() throws JSONException {
		// The empty action is dropped, so the shopping action ends up at index 1. It also contains
		// view=shop, so "shop" finds index 1, the last match. An empty button array gives null
		// labels, no icon gives "", no infoDict gives null bonus types, and repeat '7' is 7 and
		// not daily.
		ZMSimpleMessage m = message(REQUIRED + "repeat:'7',action:['a&view=shop','','b&view=shopping'],button:[]");
		assertArrayEquals(new String[] {"a&view=shop", "b&view=shopping"}, m._buttonActions);
		assertNull(m._buttonLabels);
		assertEquals(1, m.findButtonShowViewActionIndex("shop"));
		assertEquals(-1, m.findButtonShowViewActionIndex("bank"));
		assertEquals("", m._icon);
		assertNull(m._bonusTypes);
		assertFalse(m.isDaily());
		assertEquals(7, m.getFrequencyAsInt());
	}

	@Test
	public void missingBonusDaysGiveNullAndZeroButAMissingFieldThrows() throws JSONException {
		// Missing days 2 and 4 give a null type and amount 0, and day 3's non-numeric amount
		// 'many' also gives 0. In the loop, an infoDict without consecutiveDaysPlayed throws, and
		// so does a day that has no amount.
		ZMSimpleMessage m = message(REQUIRED + "repeat:'x',infoDict:{consecutiveDaysPlayed:2,"
				+ "day1:{type:'coin',amount:'5'},day3:{type:'gem',amount:'many'}}");
		assertArrayEquals(new String[] {"coin", null, "gem", null}, m._bonusTypes);
		assertArrayEquals(new int[] {5, 0, 0, 0}, m._bonusAmounts);
		for (String info : new String[] {"{day1:{type:'coin',amount:'5'}}", "{consecutiveDaysPlayed:1,day2:{type:'coin'}}"}) {
			try {
				message(REQUIRED + "repeat:'1',infoDict:" + info);
				fail(info);
			}
			catch (JSONException expected) {
			}
		}
	}

	@Test
	public void internalActionIsACaseInsensitivePrefix() {
		// The prefix is matched ignoring case and only at the start. A null action gives false
		// rather than an exception.
		assertTrue(ZMSimpleMessage.isInternalAction("INTERNALx"));
		assertFalse(ZMSimpleMessage.isInternalAction("store internal"));
		assertFalse(ZMSimpleMessage.isInternalAction(null));
	}
}
