// Stand-in for Google Analytics' Tracker (the SDK is not served here): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Empty here; the real Tracker dispatches the hit to Google Analytics.
     */
    public void send(Map<String, String> hit) {
    }
}
