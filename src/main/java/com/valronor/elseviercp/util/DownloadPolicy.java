/*
 * Answers device-condition questions before a download: whether the battery is charging or more
 * than half full, and whether the active network is connected, on Wi-Fi or on mobile data. Each
 * network check reads the active network from ConnectivityManager and treats no active network as
 * not connected. A network that is still connecting counts as connected.
 */
package com.valronor.elseviercp.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

public class DownloadPolicy {

    public static boolean isBatteryAdequate(Context mContext, Intent batteryStatus) {

        Intent intent = batteryStatus;

        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value without subscribing to later ones.
        if (batteryStatus == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            intent = mContext.getApplicationContext().registerReceiver(null, intentFilter);
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full passes whatever the charge level is.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // For example, level 40 and scale 100 give 0.4, which fails unless charging, while 60/100
        // passes. If both extras are missing, -1/-1 gives 1.0, which passes.
        float batteryPct = level / (float) scale;

        return isCharging || batteryPct > 0.5f;

    }


    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }

    public static boolean isWifiConnected(Context mContext) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // A -1 type for no network matches neither TYPE_WIFI nor TYPE_MOBILE.
        int networkType = activeNetwork != null ? activeNetwork.getType() : -1;
        boolean isWifi = networkType == ConnectivityManager.TYPE_WIFI;

        return isConnected && isWifi;

    }

    public static boolean isMobileConnected(Context mContext) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        int networkType = activeNetwork != null ? activeNetwork.getType() : -1;
        boolean isMobile = networkType == ConnectivityManager.TYPE_MOBILE;

        return isConnected && isMobile;

    }
}
