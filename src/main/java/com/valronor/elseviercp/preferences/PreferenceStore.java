/*
 * Static helpers that read and write single int, boolean, string and long values by key in one
 * private SharedPreferences file, the same file for every call. Writers open an editor, set or
 * remove one key and apply it. Readers return a fixed default when the key is absent. A read must
 * use the same key string as the write.
 */
package com.valronor.elseviercp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    /**
     *  Generic methods to put, retrieve and remove values in Shared Preferences
     */

    public static void setInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply saves to disk asynchronously and returns at once, and reads through the same
        // preferences see the new value immediately.
        editor.apply();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        // An absent key reads as 0, so a stored 0 and a missing value look the same.
        return sharedPreferences.getInt(key, 0);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        // An absent key reads as false.
        return sharedPreferences.getBoolean(key, false);
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static long getLong(Context context, String key) {
        // Only this getter accepts a null context; it returns -1, the same value as an absent key.
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
            return sharedPreferences.getLong(key, -1);
        }
        return -1;
    }

    public static void setLong(Context context, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME",
                    Context.MODE_PRIVATE);
            // Returns null when the key was never set or has been removed.
            return sharedPreferences.getString(key, null);
    }

    public static void remove(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ELSEVIER_SHARED_PREFERENCE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
