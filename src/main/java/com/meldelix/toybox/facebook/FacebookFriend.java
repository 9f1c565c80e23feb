/*
 * A Facebook friend's numeric id and name, set once at construction, with a comparator for
 * alphabetical lists.
 */
package com.meldelix.toybox.facebook;

import java.util.Comparator;

public class FacebookFriend {
    /** Orders friends by name, ignoring case. */
    public static final Comparator<FacebookFriend> ALPHA_ORDER_COMPARATOR = new Comparator<FacebookFriend>() {
        @Override
        public int compare(FacebookFriend lhs, FacebookFriend rhs) {
            // Ignoring case, "b" sorts before "C", although plain compareTo would put "C" first.
            return lhs.mName.compareToIgnoreCase(rhs.mName);
        }
    };

    private long mId;
    private String mName;

    public FacebookFriend(long id, String name) {
        mId = id;
        mName = name;
    }

    public long getId() {
        return mId;
    }
}
