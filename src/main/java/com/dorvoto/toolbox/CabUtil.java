package com.dorvoto.toolbox;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

/**
 * While a contextual action bar is shown, the status bar turns dark grey; it gets its colour back
 * when the bar goes.
 */
public class CabUtil {
    private static int savedColor;

    public static void onCabCreated(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            savedColor = window.getStatusBarColor();
            window.setStatusBarColor(Color.DKGRAY);
        }
    }

    public static void onCabDestroyed(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(savedColor);
        }
    }
}
