package com.calvinex.destressify;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calvinex.destressify.services.DSMediaStore;

/**
 * The application: copies the bundled content into the media store at start and holds the one
 * analytics tracker.
 */
public class DestressifyApp extends Application {

    private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

    private Tracker _tracker = null;

    public static DestressifyApp getInstance(Context context) {
        return (DestressifyApp)context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Before any activity builds the media store's index.
        DSMediaStore.copyAssetsContent(this);
    }

    public synchronized Tracker getTracker() {
        if (_tracker == null) {
            _tracker = GoogleAnalytics.getInstance(this).getTracker(TRACKING_ID);
        }
        return _tracker;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
