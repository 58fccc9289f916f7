package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics SDK's tracker: no collection server is reached. The values set on it
 * are merged into each hit, and each hit sent is written to the log under the tag "Tracker".
 */
public class Tracker {

    private final Map<String, String> _fields = new TreeMap<>();

    Tracker(String trackingId) {
        _fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        _fields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(_fields);
        hit.putAll(params);
        Log.i("Tracker", "hit " + hit);
    }
}
