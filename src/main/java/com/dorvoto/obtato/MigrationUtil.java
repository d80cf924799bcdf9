/*
 * Reads values that the app keeps in its default SharedPreferences under fixed key strings. Every
 * method opens the default preferences for the given Context itself, so no state is held between
 * calls and callers may use them in any order. The string getters return null when their key is
 * absent. One method logs every stored entry with three credential keys masked. Another treats the
 * presence of any of five keys as a sign that legacy data has been replaced.
 */
package com.dorvoto.obtato;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class MigrationUtil {

    private final static String DATABASE_NAME = "pop.db";

    private final static String PREF_HAS_REPLACED_LEGACY_POP = "com.obtato.pop.pref.PREF_HAS_REPLACED_LEGACY_POP";

    private final static String PREF_FIRST_TIME_LAUNCH = "com.obtato.pop.pref.FIRST_TIME_LAUNCH";
    private final static String PREF_FIRST_TIME_PREVIEW = "com.obtato.pop.pref.FIRST_TIME_PREVIEW";
    private final static String PREF_EXTEND_PURCHASE_SHOWED = "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED";
    private final static String PREF_EXPIRED_PURCHASE_SHOWED = "com.obtato.pop.pref.EXPIRED_PURCHASE_SHOWED";
    private final static String PREF_IS_MARVEL_APP = "com.obtato.pop.pref.PREF_IS_MARVEL_APP";

    private final static String PREF_CURRENT_USER_ID = "com.obtato.pop.pref.CURRENT_USER_ID";
    private final static String PREF_TOKEN = "com.obtato.pop.pref.TOKEN";
    private final static String PREF_EMAIL = "com.obtato.pop.pref.EMAIL";
    private final static String PREF_SOCKET_ID = "com.obtato.pop.pref.SOCKET_ID";
    private final static String PREF_SAMPLE_PROJECT_CLIENT_ID = "com.obtato.pop.pref.SAMPLE_PROJECT_CLIENT_ID ";
    private final static String PREF_SAMPLE_PROJECT_CREATED = "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED";

    private final static String PREF_DROPBOX_UID = "com.obtato.pop.pref.DROPBOX_UID";
    private final static String PREF_DROPBOX_SECRET = "com.obtato.pop.pref.DROPBOX_SECRET";
    private final static String PREF_DROPBOX_TOKEN = "com.obtato.pop.pref.DROPBOX_TOKEN";

    /**
     * Like the other getters below, this passes null as the default, so callers must handle null
     * for a missing key rather than expect an empty string.
     */
    public static String getStoredUserID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CURRENT_USER_ID, null);
    }

    public static String getStoredToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TOKEN, null);
    }

    public static String getStoredUserEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_EMAIL, null);
    }

    public static String getStoredDropboxSecret(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DROPBOX_SECRET, null);
    }

    public static String getStoredDropboxToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DROPBOX_TOKEN, null);
    }

    public static String getStoredDropboxUID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DROPBOX_UID, null);
    }

    public static void dumpAllStoredPrefs(Context context) {

        // getAll returns entries of any stored type, and each is turned into text by string
        // concatenation, so a null value prints as "null".
        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (String key : allEntries.keySet()) {
            // Credentials are not written to the log
            boolean isSecret = PREF_TOKEN.equals(key) || PREF_DROPBOX_SECRET.equals(key)
                    || PREF_DROPBOX_TOKEN.equals(key);
            // Only the token and the two Dropbox credential keys are masked; every other entry,
            // including user ID and email, is logged as stored.
            Log.i("MARVELPOP", key + ": " + (isSecret ? "<redacted>" : allEntries.get(key)));
        }
    }

    /**
     * contains checks only presence, not value, so even a stored false under the first-launch key
     * counts. For example, preferences holding only an email give true, and empty preferences give
     * false.
     */
    public static boolean hasReplacedLegacyPop(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.contains(PREF_FIRST_TIME_LAUNCH) ||
                defaultPreferences.contains(PREF_FIRST_TIME_PREVIEW) ||
                defaultPreferences.contains(PREF_EMAIL) ||
                defaultPreferences.contains(PREF_CURRENT_USER_ID) ||
                defaultPreferences.contains(PREF_SOCKET_ID);
    }

    /**
     * Defaults to true when the key is absent, so a fresh install reads as a first launch until
     * false is stored under that key.
     */
    public static boolean isFirstTimeLaunch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_TIME_LAUNCH, true);
    }

}
