package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's entry point (the SDK isn't served): hands out a Tracker for a
 * tracking id; the app keeps the one it uses.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics _instance = null;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
