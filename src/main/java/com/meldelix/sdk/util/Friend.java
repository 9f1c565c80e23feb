/*
 * Data holder with one public field, the zid.
 */
package com.meldelix.sdk.util;

/**
 * A friend on a social network, known by its zid.
 */
public class Friend {
	public String mZid;
}
