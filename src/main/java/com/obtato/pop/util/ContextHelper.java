package com.obtato.pop.util;

import android.app.Activity;

import com.obtato.pop.Constants;

/**
 * Readies an activity that writes camera shots: the camera cache folder is made if missing.
 */
public class ContextHelper {

    public static void prepare(Activity activity) {
        Constants.getCameraCacheDir(activity);
    }
}
