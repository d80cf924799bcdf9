/*
 * Shows the splash layout and, after a background task, opens either the Pop welcome screen or the
 * home screen. The task runs inside a retained, UI-less fragment, so recreating the activity
 * reuses the same task instead of starting a new one. The fragment keeps a pointer to whichever
 * activity instance attached it last and calls back into it when the task ends. A tap on the
 * splash view or the back button cancels the task, and a tap also navigates at once.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.sync.SyncService;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.obtato.MigrationUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Splash activity that shows for a minimum amount of time before opening the first screen.
 */
public class SplashActivity extends Activity {

    /**
     * Set in onCreate; onBackPressed and the click listener both dereference it, so they rely on
     * onCreate having run first.
     */
    private RetainFragment frag;

    /**
     * Retained fragment that keeps the splash task alive across config changes.
     */
    public static class RetainFragment extends Fragment {
        private SplashActivity activity;
        private AsyncTask<Void, Void, Void> task;

        /**
         * The "retain" tag lets a recreated activity find the surviving fragment instead of adding
         * a second one. The activity pointer is overwritten on every call, so the task's callback
         * reaches the current activity rather than a destroyed one. start() is called on both
         * paths, and it is a no-op when a task already exists.
         */
        public static RetainFragment findOrCreate(Activity activity) {
            FragmentManager fm = activity.getFragmentManager();
            RetainFragment frag = (RetainFragment) fm.findFragmentByTag("retain");
            if (frag == null) {
                frag = new RetainFragment();
                frag.setRetainInstance(true);
                fm.beginTransaction().add(frag, "retain").commit();
            }
            frag.activity = (SplashActivity) activity;
            frag.start(activity.getApplicationContext());
            return frag;
        }

        public void cancel() {
            task.cancel(true);
        }

        /**
         * Cancelling first makes onPostExecute skip its own navigation, so the first screen is
         * opened once, from here.
         */
        public void finishNow() {
            task.cancel(true);
            activity.onShowFirstScreen();
        }

        /**
         * The task is created at most once per fragment instance, so a configuration change does
         * not restart the minimum-display timer.
         */
        public void start(Context context) {
            if (task == null) {
                task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        long start = System.currentTimeMillis();
                        SyncService.getInstance(context);

                        // we want to show the app icon for a minimal amount of time
                        long delta = System.currentTimeMillis() - start;
                        // The sleep fills the time up to 900 ms, counted from the start of
                        // SyncService setup. If setup takes 300 ms the thread sleeps 600 ms; if it
                        // takes 1200 ms, max(-300, 0) gives no sleep.
                        SystemClock.sleep(Math.max((1000 * 9) / 10 - delta, 0));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // onPostExecute runs on the main thread. After a back press or a tap the
                        // task is cancelled, and this check stops a second navigation.
                        if (!isCancelled()) {
                            activity.onShowFirstScreen();
                        }
                    }
                };
                // A private single-thread executor keeps this task off the shared AsyncTask
                // executor. shutdown() lets the already-submitted task finish and then releases
                // the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                task.executeOnExecutor(executor);
                executor.shutdown();
            }
        }
    }

    private void onShowMarvelDefaultFirstScreen() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        frag.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        frag = RetainFragment.findOrCreate(this);

        // let's the user jump directly to the app
        findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.finishNow();
            }
        });
    }

    /**
     * Opens up the marvel app to the first activity
     */
    protected void onShowFirstScreen() {
        // The welcome screen appears only when the build flag is set, the legacy app has been
        // replaced, and the migration terms are not yet accepted. Every other case falls through
        // to the home screen.
        if (getResources().getBoolean(R.bool.is_pop_by_marvel)
            && MigrationUtil.hasReplacedLegacyPop(this)) {

            if (!AppPreferences.isPopMigrationTermsAccepted(this)) {
                startActivity(new Intent(this, PopWelcomeActivity.class));
                finish();
            } else {
                onShowMarvelDefaultFirstScreen();
            }
        } else {
            onShowMarvelDefaultFirstScreen();
        }
    }
}
