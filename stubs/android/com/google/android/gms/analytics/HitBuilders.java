// Stand-in for Google Analytics' hit builders (the SDK is not served here): builds the hit's
// parameter map that Tracker.send takes; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
        }

        public EventBuilder(String category, String action) {
            setCategory(category);
            setAction(action);
        }

        /**
         * The hit keys here are plain names such as "category"; the SDK's builder uses Measurement
         * Protocol keys such as "&ec".
         */
        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", String.valueOf(value));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            hit.put("cd" + index, dimension);
            return this;
        }

        public EventBuilder setCustomMetric(int index, float metric) {
            hit.put("cm" + index, String.valueOf(metric));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
