/*
 * Mutable holder for the signed-in Facebook user. setInfo fills the profile fields in one call,
 * while the friend lists and the picture are set separately. FacebookImageHandler returns
 * getBitmap directly when asked for this user's id, so that picture never passes through its
 * cache.
 */
package com.meldelix.toybox.facebook;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The signed-in Facebook user: profile, friends, the friends who use this app, and the picture.
 */
public class FacebookUser {
    /**
     * Zero until setInfo runs.
     */
    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mGender;
    private String mBirthday;
    private List<FacebookFriend> mFacebookFriends;
    private List<FacebookFriend> mAppFriends;
    private Bitmap mBitmap;

    public void setInfo(long id, String firstName, String lastName, String email, String gender, String birthday) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mGender = gender;
        mBirthday = birthday;
    }

    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGender() {
        return mGender;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setFacebookFriends(List<FacebookFriend> friends) {
        // The list reference itself is kept, so later changes the caller makes to it show here.
        mFacebookFriends = friends;
    }

    /**
     * The friend with this id, or null when the user has none (or no friend list).
     */
    public FacebookFriend getFacebookFriendById(long id) {
        if (mFacebookFriends != null) {
            // A linear scan; if ids repeat, the first match wins.
            for (FacebookFriend friend : mFacebookFriends) {
                if (friend.getId() == id) return friend;
            }
        }
        return null;
    }

    public void setAppFriends(List<FacebookFriend> appFriends) {
        mAppFriends = appFriends;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public String toString() {
        // Example: id 12 with names "A" and "B" gives "12 A B"; unset names print as "null".
        return mId + " " + mFirstName + " " + mLastName;
    }
}
