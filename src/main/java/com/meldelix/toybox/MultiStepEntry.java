/*
 * Record of one step: its name, delegate object, callback name and necessary step names, all set
 * once by the constructor.
 */
package com.meldelix.toybox;

/**
 * A step of MultiStepManager that waits for its necessary steps before its callback runs.
 */
class MultiStepEntry {
	String _name;
	Object _delegate;
	String _callback;
	String[] _necessarySteps;

	MultiStepEntry(String name, Object delegate, String callback, String[] necessarySteps) {
		_name = name;
		_delegate = delegate;
		_callback = callback;
		_necessarySteps = necessarySteps;
	}
}
