/*
 * Builds intents for feedback and sharing and hands each to start, which drops
 * ActivityNotFoundException so a device with no handler leaves the user where they were.
 */
package com.dorvoto.toolbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dorvoto.R;

/**
 * The Settings screen's feedback links: e-mail, a tweet, the store page and sharing the app.
 */
public class SocialUtil {

    public static void emailMarvelFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto uri lets only apps that handle mailto answer; address and
        // subject come from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", activity.getString(R.string.feedback_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject));
        start(activity, intent);
    }

    public static void tweetMarvelFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.feedback_tweet_text));
        intent.setPackage("com.twitter.android");
        // The intent is first pinned to one app's package; when nothing there resolves it, the pin
        // is cleared so any text-sending app can take it.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        start(activity, intent);
    }

    public static void reviewMarvel(Activity activity) {
        // The store uri names this app's own package, read at run time.
        start(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void shareMarvel(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text));
        start(activity, Intent.createChooser(intent, activity.getString(R.string.chooser_dialog_title)));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing on the device handles it
        }
    }
}
