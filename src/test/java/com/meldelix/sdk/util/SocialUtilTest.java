/*
 * getZidsArray keeps friends' zids in list order, duplicates included, as a JSON array of strings.
 * It gives null rather than an empty array for an empty or null list.
 */
package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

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
}
