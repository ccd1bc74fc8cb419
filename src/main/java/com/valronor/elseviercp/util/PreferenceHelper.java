/*
 * Static accessors for the app's settings and bookkeeping values: notification and auto-update
 * switches, cellular updates, sync and indexing timestamps, a cached download response and
 * migration flags. Each value is read with its own default when the key is missing. Every write
 * except setFilesMoveNeeded uses apply, which returns before the value reaches disk.
 */
package com.valronor.elseviercp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.valronor.elseviercp.util.log.Logger;

/**
 * Silences the lint warning for the commit call in setFilesMoveNeeded, which blocks the caller
 * until the write finishes.
 */
@SuppressLint("ApplySharedPref")
public final class PreferenceHelper {
	public static void setAutoUpdate(Context context, boolean autoUpdates) {
		getPreferences(context).edit().putBoolean("pref_auto_update", autoUpdates).apply();
	}

	@Nullable
	public static String getLastDownloadedResponse(Context context) {
		return getPreferences(context).getString("LAST_DOWNLOADED_GETFILEURLS_RESPONSE_KEY", null);
	}

	public static void setShowNotifications(Context context, boolean show) {
		Logger.log("setShowNotifications: showNotifications=%s", show);
		getPreferences(context).edit().putBoolean("pref_show_notifications", show).apply();
	}

	/**
	 * Returns Last sync successful date
	 * @return Last sync successful date (if has been set), or Final update time (if available) or 0;
	 */
	public static long getLastSyncSucceeded(Context context) {
		// Falls back in order: the stored sync time, then the final-update time, then 0. The
		// final-update time is read on every call, even when the sync key exists.
		return getPreferences(context).getLong("pref_last_sync_succeeded", getFinalUpdatedTime(context));
	}

	public static long getFinalUpdatedTime(Context context) {
		return getPreferences(context).getLong("FINAL_UPDATED_KEY", 0);
	}

	public static boolean isAutoUpdate(Context context) {
		// Defaults to true, so automatic updates are on until the user turns them off.
		return getPreferences(context).getBoolean("pref_auto_update", true);
	}

	public static boolean isDbRestoreNeeded(Context context) {
		return getPreferences(context).getBoolean("pref_db_restore_needed", false);
	}

	public static boolean isFilesMoveNeeded(Context context) {
		// Defaults to true, so a move is reported as needed until setFilesMoveNeeded stores false.
		return getPreferences(context).getBoolean("pref_files_move_needed", true);
	}

	public static void markDbRestoreNeeded(Context context) {
		Logger.log("Database restore needed.");
		getPreferences(context).edit().putBoolean("pref_db_restore_needed", true).apply();
	}

	public static void markSyncSucceeded(Context context) {
		// Stores the current wall-clock time in milliseconds; getLastSyncSucceeded then returns it
		// in place of the fallback.
		getPreferences(context).edit().putLong("pref_last_sync_succeeded", System.currentTimeMillis()).apply();
	}

	public static void clearDbRestoreNeeded(Context context) {
		// Removing the key, rather than storing false, lets isDbRestoreNeeded fall back to its
		// false default.
		getPreferences(context).edit().remove("pref_db_restore_needed").apply();
	}

	public static void clearLastDownloadedResponse(Context context) {
		getPreferences(context).edit().remove("LAST_DOWNLOADED_GETFILEURLS_RESPONSE_KEY").apply();
	}

	public static void markIndexingUpdated(Context context) {
		getPreferences(context).edit().putLong("INDEXING_UPDATED_KEY", System.currentTimeMillis()).apply();
	}

	public static boolean isShowNotifications(Context context) {
		return getPreferences(context).getBoolean("pref_show_notifications", true);
	}

	public static boolean isUpdateOverCellular(Context context) {
		return getPreferences(context).getBoolean("UPDATE_OVER_CELLULAR_KEY", false);
	}

	/**
	 * MODE_PRIVATE limits the file to this app's own user id.
	 */
	private static SharedPreferences getPreferences(Context context) {
		// Every accessor in this class reads and writes this one file.
		return context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
	}

	public static String getAccessToken(Context context) {
		return getPreferences(context).getString("ACCESS_TOKEN_KEY", "");
	}

	public static void setFilesMoveNeeded(Context context, boolean value) {
		// commit writes synchronously, so the flag is on disk when this returns, unlike the apply
		// calls elsewhere.
		getPreferences(context).edit().putBoolean("pref_files_move_needed", value).commit();
	}

	public static void setUpdateOverCellular(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean("UPDATE_OVER_CELLULAR_KEY", enabled).apply();
	}

	public static void setLastDownloadedResponse(Context context, String text) {
		getPreferences(context).edit().putString("LAST_DOWNLOADED_GETFILEURLS_RESPONSE_KEY", text).apply();
	}

	public static long getIndexingUpdatedTime(Context context) {
		// Returns -1 when indexing was never marked, which cannot be mistaken for a stored
		// timestamp.
		return getPreferences(context).getLong("INDEXING_UPDATED_KEY", -1);
	}
}
