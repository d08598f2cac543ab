// Stand-in for Google Analytics' EasyTracker (stubs/, not the real SDK): nothing is sent anywhere; page views and activity starts are recorded in memory.
package com.google.android.apps.analytics.easytracking;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();
	private final List<String> pageViews = new ArrayList<String>();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	void trackActivityStart(Activity activity) {
		trackPageView(activity.getClass().getSimpleName());
	}

	void trackActivityStop(Activity activity) {
	}
}
