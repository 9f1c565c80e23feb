/*
 * Compile-time switch for the library's verbose logging.
 */
package com.meldelix.toybox;

public class ToyboxConstants {
	/** Verbose logging of the library; off in a release, where errors go to Toybox's log manager. */
	public static final boolean DEBUG_MODE = false;
}
