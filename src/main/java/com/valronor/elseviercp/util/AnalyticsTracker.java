/*
 * Sends analytics two ways: event hits through the Tracker held by the application object, and
 * screen views through a Firebase Analytics instance kept in a static field. initialize must run
 * before trackScreen. The event senders do nothing unless the application context is an
 * ElsevierApplication. addNetworkDimensions adds user, update-setting and current-network
 * dimensions to a builder before a caller sends it.
 */
package com.valronor.elseviercp.util;

import android.app.Activity;
import android.content.Context;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wrapper class for Google Analytics Core SDK
 */
public class AnalyticsTracker {
    /**
     * Null until initialize runs.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Synchronized, so concurrent callers assign the field one at a time; a repeat call reassigns
     * it.
     */
    public synchronized static void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendEvent(Context context, HitBuilders.EventBuilder eventBuilder) {
        if (context.getApplicationContext() instanceof ElsevierApplication) {
            Tracker tracker = ((ElsevierApplication) context.getApplicationContext()).getTracker();
            tracker.send(eventBuilder.build());
        }
    }

    public static void trackScreen(Activity activity, String screenName) {
        // Requires initialize to have run, because the field is used without a null check.
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public static void trackEvent(Context context, String category, String action, String label, long value) {
        if (context.getApplicationContext() instanceof ElsevierApplication) {
            Tracker tracker = ((ElsevierApplication) context.getApplicationContext()).getTracker();
            HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
            // A null category or action keeps the "na" set by newEventBuilder; a null label is
            // simply left unset.
            if (category != null) {
                eventBuilder.setCategory(category);
            }
            if (action != null) {
                eventBuilder.setAction(action);
            }
            if (label != null) {
                eventBuilder.setLabel(label);
            }
            // A negative value means none: -1 skips setValue, while 0 and above are sent.
            if (value > -1) {
                eventBuilder.setValue(value);
            }
            tracker.send(eventBuilder.build());
        }
    }

    public static HitBuilders.EventBuilder addNetworkDimensions(Context context, HitBuilders.EventBuilder eventBuilder) {
        String currentNetwork;
        // Wi-Fi is checked first, so with both networks up the dimension reads Wi-Fi.
        if (DownloadPolicy.isWifiConnected(context)) {
            currentNetwork = context.getString(R.string.ga_dimension_networkwifi);
        } else if (DownloadPolicy.isMobileConnected(context)) {
            currentNetwork = context.getString(R.string.ga_dimension_network3g);
        } else {
            currentNetwork = context.getString(R.string.ga_dimension_networknone);
        }
        // Dimension indexes come from integer resources. The username is null when it was never
        // stored, and the two yes/no values come from preference flags.
        eventBuilder.setCustomDimension(context.getResources().getInteger(R.integer.ga_dimension_username),
                PreferenceStore.getString(context, "USERNAME_KEY"))
                .setCustomDimension(context.getResources().getInteger(R.integer.ga_dimension_autoUpdateEnabled), PreferenceHelper.isAutoUpdate(context) ?
                        context.getString(R.string.ga_dimension_yes) : context.getString(R.string.ga_dimension_no))
                .setCustomDimension(context.getResources().getInteger(R.integer.ga_dimension_cellularEnabled), PreferenceStore.getBoolean(context, "UPDATE_OVER_CELLULAR_KEY") ?
                        context.getString(R.string.ga_dimension_yes) : context.getString(R.string.ga_dimension_no));
        eventBuilder.setCustomDimension(context.getResources().getInteger(R.integer.ga_dimension_currentDownloadNetwork), currentNetwork);
        return eventBuilder;
    }

    public static HitBuilders.EventBuilder newEventBuilder() {
        // Category and action both start as "na".
        return new HitBuilders.EventBuilder("na", "na");
    }

    public static void sendCustomEvent(Context context, String action, String label, int dimensionIndex, String dimensionValue) {
        final HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
        // The category stays "na", and sending goes through sendEvent and its application check.
        eventBuilder.setAction(action).setLabel(label).setCustomDimension(dimensionIndex, dimensionValue);
        AnalyticsTracker.sendEvent(context, eventBuilder);
    }
}
