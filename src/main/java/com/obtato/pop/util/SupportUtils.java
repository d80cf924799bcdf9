/*
 * Builds a SENDTO intent with a mailto URI addressed to the support_email string resource and
 * starts it. When no installed app handles mailto, the ActivityNotFoundException is caught and
 * only logged, so callers never see it.
 */
package com.obtato.pop.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtato.pop.R;

/**
 * Opens an email to the support address.
 */
public class SupportUtils {
    private static final String TAG = SupportUtils.class.getSimpleName();

    public static void openEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.support_email), null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no email app");
        }
    }
}
