// Stand-in for Firebase Crashlytics (not served here): logs what it is given instead of reporting.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
    }

    /**
     * Ignored here; the real method attaches the key to crash reports.
     */
    public void setCustomKey(String key, String value) {
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "user " + userId, throwable);
    }
}
