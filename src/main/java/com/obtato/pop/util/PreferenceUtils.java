/*
 * Each call opens the default SharedPreferences of the given context and reads or writes one key.
 * Writes use apply, which updates the values in memory at once and saves them to disk in the
 * background.
 */
package com.obtato.pop.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default SharedPreferences, where
 * com.dorvoto.obtato.MigrationUtil also looks for the legacy keys.
 */
public class PreferenceUtils {

    public static String getStringSharePreference(Context context, String key) {
        // A missing string reads as null, and a missing boolean as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void setStringSharePreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSharePreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setBooleanSharePreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
