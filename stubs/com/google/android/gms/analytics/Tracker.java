// Stand-in for Google Analytics: send logs the hit's category and action instead of dispatching it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "event " + hit.get("category") + "/" + hit.get("action"));
    }
}
