/*
 * Decides whether updates may run. Auto-update needs the user setting and no update within the
 * last day. Downloads need Wi-Fi, or a mobile connection with cellular use allowed either
 * temporarily or always.
 */
package com.valronor.elseviercp.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.valronor.elseviercp.preferences.PreferenceStore;

public class UpdatePolicy {

    public static boolean shouldAutoUpdate(Context context) {
        boolean allowAutoUpdate = PreferenceHelper.isAutoUpdate(context);
        if (allowAutoUpdate) {
            allowAutoUpdate = !isUpdateRecent(context);
        }
        return allowAutoUpdate;
    }

    public static boolean isCellularAllowed(Context context) {
        boolean allowTemporarily = PreferenceStore.getBoolean(context, "TEMPORARY_UPDATE_OVER_CELLULAR_KEY");
        boolean alwaysAllow = PreferenceStore.getBoolean(context, "UPDATE_OVER_CELLULAR_KEY");
        return (allowTemporarily || alwaysAllow)
                && DownloadPolicy.isMobileConnected(context);
    }

    public static boolean isUpdateRecent(Context context) {
        long finalUpdated = PreferenceStore.getLong(context, "FINAL_UPDATED_KEY");
        long currentTime = System.currentTimeMillis();
        // With no stored time the value is -1, so the difference is about the current time and
        // counts as not recent; an update made 23 hours ago counts as recent.
        long difference = currentTime - finalUpdated;
        long timeToWait = DateUtils.DAY_IN_MILLIS;
        return difference < timeToWait;
    }

    public static boolean canDownload(Context context) {
        return DownloadPolicy.isWifiConnected(context)
                || UpdatePolicy.isCellularAllowed(context);
    }
}
