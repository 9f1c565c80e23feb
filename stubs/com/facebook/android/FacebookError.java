package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error: Facebook answered with an error.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
