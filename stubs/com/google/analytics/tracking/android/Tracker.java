/*
 * Stand-in for Google Analytics' Tracker: events and values go to the log, and nothing leaves the
 * machine.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	static final String TAG = "Analytics";

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, category + " / " + action + " / " + label + " / " + value);
	}

	public void set(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}
}
