/*
 * Base for the app's activities. It locks each screen to portrait, except the activity whose
 * getActivityName equals PlaybackActivity's simple class name. It also opens a Flurry analytics
 * session in onStart and closes it in onStop. Subclasses must supply a non-null getActivityName,
 * because onCreate calls equals on it.
 */
package com.obtato.pop.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Base class of the app's Activities.
 */
public abstract class PopActivityBase extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // playback activity keeps its own orientation.
        if (!getActivityName().equals(PlaybackActivity.class.getSimpleName())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session start here is paired with onEndSession in onStop, so a session spans the
        // time the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /** Get the Activity name of a inherited Activity. */
    public abstract String getActivityName();

}
