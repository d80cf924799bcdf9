// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): no network; events go to the log only.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setLogLevel(int level) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * Sends nothing: unlike Flurry, which records the event for its analytics, this only logs it,
     * and only after setLogEnabled(true).
     */
    public static void logEvent(String event, Map<String, String> parameters) {
        if (logEnabled) {
            Log.d(TAG, event + (parameters != null ? " " + parameters : ""));
        }
    }

    public static void onError(String errorId, String message, Throwable error) {
        if (logEnabled) {
            Log.d(TAG, errorId + " " + message, error);
        }
    }
}
