package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SocialUtilTest {
	@Test
	public void zidsFollowTheFriendListAndNoFriendsGiveNull() {
		ArrayList<Friend> friends = new ArrayList<Friend>();
		for (String zid : new String[] {"30", "10", "30"}) {
			Friend f = new Friend();
			f.mZid = zid;
			friends.add(f);
		}
		assertEquals("[\"30\",\"10\",\"30\"]", SocialUtil.getZidsArray(friends).toString());
		assertNull(SocialUtil.getZidsArray(new ArrayList<Friend>()));
		assertNull(SocialUtil.getZidsArray(null));
	}

	@Test
	public void statusCodesRunFrom400To429WithoutRepeats() throws Exception {
		Set<Integer> codes = new HashSet<Integer>();
		for (Field f : SocialUtil.class.getFields()) {
			if (f.getName().startsWith("STATUS_")) {
				assertTrue(f.getName(), codes.add(f.getInt(null)));
			}
		}
		assertEquals(30, codes.size());
		for (int code = 400; code <= 429; code++) {
			assertTrue(codes.contains(code));
		}
	}
}
