// Stand-in for the Crashlytics crash-report SDK (com.crashlytics.android.Crashlytics): no network, reports nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void start(Context context) {
    }
}
