/*
 * Runs named callbacks once a set of named prerequisite steps has been marked complete. Callers
 * register an entry with a name, a delegate object, a callback method name and the steps it waits
 * for; completeStep records a step and fires every waiting entry whose steps are now all done.
 * Firing an entry invokes the delegate's no-argument method by reflection on the main thread and
 * then completes a step with the entry's own name, so entries can chain. For example, an entry "C"
 * waiting on "A" and "B" fires on completeStep("B") after "A", then releases anything waiting on
 * "C".
 */
package com.meldelix.toybox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Manages callbacks when multiple steps need to be complete.
 * 
 *
 */

public class MultiStepManager {
	private static final String TAG = MultiStepManager.class.getSimpleName();
	private Handler _handler;
	private ArrayList<MultiStepEntry> _entries;
	/**
	 * Matching here is case-sensitive.
	 */
	private HashSet<String> _completedSteps;
	
	public MultiStepManager(Context context) {
		_handler = new Handler(context.getMainLooper());
		_entries = new ArrayList<MultiStepEntry>(12);
		_completedSteps = new HashSet<String>(12);
	}
	
	public void clear() {
		_entries.clear();
		_completedSteps.clear();
	}
	
	/**
	 * With no necessary steps, or all already done, the entry fires at once and is never queued.
	 */
	public void registerStep(String name, Object delegate, String callbackMethodName, String... necessarySteps) {
		Log.d(TAG, "register step: " + name);
		if (isStepComplete(necessarySteps)) {
			completeEntry(name, delegate, callbackMethodName);
		}
		else {
			_entries.add(new MultiStepEntry(name, delegate, callbackMethodName, necessarySteps));
		}
	}
	
	/**
	 * Walks from the end and removes only the last entry whose name matches, ignoring case.
	 */
	public void unregisterStep(String name) {
		if (name != null) {
			Log.d(TAG, "unregister step: " + name);
			for (int i = _entries.size() - 1; i >= 0; --i) {
				MultiStepEntry entry = _entries.get(i);
				
				if (name.equalsIgnoreCase(entry._name)) {
					_entries.remove(i);
					break;
				}
			}
		}
	}

	public boolean isStepComplete(String step) {
		return _completedSteps.contains(step);
	}
	
	/**
	 * Entries that already fired are not queued again; only later registrations wait on this step.
	 */
	public void uncompleteStep(String step) {
		Log.d(TAG, "uncomplete step: " + step);
		_completedSteps.remove(step);
	}
	
	public void completeStep(String step) {
		// Null or repeated steps do nothing, which also stops cascades from looping.
		if ((step != null) && (!_completedSteps.contains(step))) {
			Log.d(TAG, "complete step " + step);
			_completedSteps.add(step);
			
			// Ready entries are gathered first because completeEntry recurses into completeStep
			// and changes _entries.
			ArrayList<MultiStepEntry> completeEntries = new ArrayList<MultiStepEntry>();
			int size = _entries.size();
			int i = 0;
			while (i < size) {
				MultiStepEntry entry = _entries.get(i);
				
				if (isStepComplete(entry._necessarySteps)) {
					completeEntries.add(entry);
					_entries.remove(i);
					// The removal shifts later entries down, so i stays put.
					--size;
				}
				else {
					++i;
				}
			}
			
			size = completeEntries.size();
			for (i = 0; i < size; ++i) {
				completeEntry(completeEntries.get(i));
			}
		}
	}
	
	public void logOutstandingSteps() {
		int size = _entries.size();
		
		for (int i = 0; i < size; ++i) {
			MultiStepEntry entry = _entries.get(i);
			Log.d(TAG, "outstanding step " + entry._name + ": " + (entry._delegate != null ? entry._delegate.getClass().getSimpleName() : null) + '.' + entry._callback);
			
			for (String step: entry._necessarySteps) {
				if (!_completedSteps.contains(step)) {
					Log.d(TAG, "   " + step);
				}
			}
		}
	}
	
	public void logCompletedSteps() {
		Iterator<String> iter = _completedSteps.iterator();
		while (iter.hasNext()) {
			Log.d(TAG, "completed step " + iter.next());
		}
	}
	
	protected void completeEntry(final MultiStepEntry entry) {
		completeEntry(entry._name, entry._delegate, entry._callback);
	}
	
	protected void completeEntry(final String name, final Object delegate, final String callback) {
		if ((delegate != null) && (callback != null)) {
			Log.d(TAG, "invoking callback for step " + name + ": " + delegate.getClass().getSimpleName()+ '.' + callback);
			// Off the main thread the callback is posted, so it runs after the step below is
			// already marked complete.
			if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				invokeCallback(name, delegate, callback);
			}
			else {
				if (_handler.post(new Runnable() {
									@Override
									public void run() {
										invokeCallback(name, delegate, callback);
									}
								  })
				   ) {
				}
				else {
					Log.e(TAG, "could not add callback to message queue for step " + name);
				}
			}
		}
		
		// Runs even when delegate or callback is null.
		completeStep(name);
	}

	protected void invokeCallback(final String name, Object delegate, final String callback) {
		try {
			// Only a public no-argument method, including inherited ones, can be found; failures
			// are logged.
			delegate.getClass().getMethod(callback).invoke(delegate);
		}
		catch (Exception e) {
			Log.e(TAG, "could not invoke callback \"" + callback + "\" for step " + name + " on " + delegate.toString(), e);
		}
	}
	
	protected boolean isStepComplete(String[] steps) {
		for (String step: steps) {
			if (!_completedSteps.contains(step)) {
				return false;
			}
		}
		
		return true;
	}
}
