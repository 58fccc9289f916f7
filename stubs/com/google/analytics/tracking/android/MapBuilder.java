/*
 * Parameters are added by a private set that takes any object and stores its toString text,
 * whereas the SDK's public set takes strings.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's hit builder: each hit is a map of measurement protocol
 * parameters ("&t" its type). Null values are left out.
 */
public class MapBuilder {

    private final Map<String, String> _map = new HashMap<>();

    private MapBuilder(String hitType) {
        set("&t", hitType);
    }

    private MapBuilder set(String key, Object value) {
        if (value != null) {
            _map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder("timing").set("&utc", category).set("&utt", intervalInMilliseconds)
            .set("&utv", name).set("&utl", label);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value);
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        return new MapBuilder("social").set("&sn", network).set("&sa", action).set("&st", target);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception").set("&exd", description).set("&exf", (fatal != null && fatal) ? "1" : "0");
    }

    public Map<String, String> build() {
        return new HashMap<>(_map);
    }
}
