package com.dorvoto.app.activities;

import android.support.v4.app.Fragment;

/**
 * Base of the sign-in screens' retained fragments. An answer to their request that comes while
 * the activity is stopped, when no dialog can be shown, waits for the next resume; one for a
 * closed screen is dropped with the fragment.
 */
public abstract class RetainedRequestFragment extends Fragment {

    private Runnable pendingResult;

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResult != null) {
            Runnable result = pendingResult;
            pendingResult = null;
            result.run();
        }
    }

    protected void report(Runnable result) {
        if (isResumed()) {
            result.run();
        } else {
            pendingResult = result;
        }
    }
}
