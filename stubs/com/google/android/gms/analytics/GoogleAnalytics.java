/*
 * Stand-in for Google Analytics (Google's servers, not reachable here): trackers log what they
 * are sent.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public Tracker newTracker(int configResId) {
		return new Tracker("config:" + configResId);
	}

	public void reportActivityStart(Activity activity) {
		Log.i("GoogleAnalytics", "activity start: " + activity.getClass().getSimpleName());
	}
}
