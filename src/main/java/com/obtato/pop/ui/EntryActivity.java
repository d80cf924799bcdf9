/*
 * Entry screen that decides at launch whether to skip login. A stored current user id leads
 * straight to MainActivity unless the "data.go_entry" flag is set. Otherwise it shows an animated
 * background with an EntryFragment, and starts the tutorial once on the first launch. Each login
 * callback from the fragment leads to goToMain, which finishes this activity.
 */
package com.obtato.pop.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.obtato.pop.Pop;
import com.obtato.pop.tasks.GenerateSampleProjectTask;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.ui.fragment.EntryFragment;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.widget.AnimateImageView;

import in.obtato.pop.R;

/**
 * Login flow.
 */
public class EntryActivity extends PopActivityBase implements EntryFragment.EntryFragmentListener, FragmentBase.FragmentActions {
    public static final String TAG = EntryActivity.class.getSimpleName();

    private AnimateImageView imageView;

    /**
     * When true, the login screen is shown even with a stored user, and goToMain finishes without
     * starting MainActivity. It is kept across recreation.
     */
    private boolean goEntry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "init crashlytics");
        // Crashlytics is started before anything else runs, including the early exit to the main
        // screen.
        Crashlytics.start(this);
        if (savedInstanceState == null) {
            goEntry = getIntent().getBooleanExtra("data.go_entry", false);
        } else {
            goEntry = savedInstanceState.getBoolean("data.go_entry", false);
        }
        String currentUserId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID");
        // With a stored user and no forced entry, no layout is set and the activity finishes
        // straight away through goToMain.
        if (currentUserId != null && !goEntry) {
            goToMain();
        } else {
            setContentView(R.layout.activity_entry);
            imageView = (AnimateImageView) findViewById(R.id.image);
            imageView.setImageResource(R.drawable.background_login);
            imageView.setAnimating(true);
            getWindow().setBackgroundDrawable(null);
            // The fragment and the first-launch check run only on first creation, so rotation
            // neither adds a second fragment nor reopens the tutorial.
            if (savedInstanceState == null) {
                EntryFragment fragment = new EntryFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.root, fragment, EntryFragment.class.getSimpleName())
                        .commit();
                if (!PreferenceUtils.getBooleanSharePreference(this, "com.obtato.pop.pref.FIRST_TIME_LAUNCH")) {
                    // The flag is set before the tutorial starts, so the tutorial is shown only
                    // once.
                    PreferenceUtils.setBooleanSharePreference(this, "com.obtato.pop.pref.FIRST_TIME_LAUNCH", true);
                    startActivity(new Intent(this, TutorialActivity.class));

                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("data.go_entry", goEntry);
    }

    /**
     * Always finishes. MainActivity is started only when goEntry is false.
     */
    private void goToMain() {
        if (!goEntry) {
            Intent i = new Intent(EntryActivity.this, MainActivity.class);
            startActivity(i);
        }
        finish();
    }

    private void initApp() {
        ((Pop) getApplication()).initialize();
    }

    @Override
    public void onCloseFragment(String tag) {
        finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentBase fragment = (FragmentBase) fragmentManager
                .findFragmentByTag(EntryFragment.class.getSimpleName());
        // The null check lets back presses pass safely when no EntryFragment was added.
        if (fragment != null) {
            fragment.onBackPressed();
        }
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void logInByFacebookDone() {
        onLoginSucceeded();
    }

    @Override
    public void loginByEmailDone() {
        onLoginSucceeded();
    }

    @Override
    public void loginBySignUpDone() {
        onLoginSucceeded();
    }

    /**
     * Facebook, email and sign-up logins all lead here: the application is initialized, then the
     * activity leaves through goToMain.
     */
    public void onLoginSucceeded() {
        initApp();
        goToMain();
    }

    /**
     * The sample project task runs unless SAMPLE_PROJECT_CREATED is already true. Storing
     * "trial-user" as the current user makes the next launch skip the login screen. Unlike the
     * other login callbacks, this one does not call initApp.
     */
    @Override
    public void loginByTrial() {
        if (!PreferenceUtils.getBooleanSharePreference(this, "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED")) {
            GenerateSampleProjectTask task = new GenerateSampleProjectTask(this, "trial-user");
            task.execute();
        }
        PreferenceUtils.setStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID", "trial-user");
        goToMain();
    }

    public void onClose() {
        finish();
    }

    public void onFinishRequested() {
        finish();
    }
}
