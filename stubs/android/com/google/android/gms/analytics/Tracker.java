// Stand-in for Google Analytics' Tracker (the SDK is not served here): keeps the last hit it was
// given and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private Map<String, String> lastHit;

    public void send(Map<String, String> hit) {
        lastHit = hit;
    }

    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
