package com.obtato.pop.ui;

import android.view.View;

/**
 * Posted when the last tutorial page is reached: hides the skip label there too.
 */
class HideIndicatorRunnable implements Runnable {
    private final TutorialActivity activity;

    HideIndicatorRunnable(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.skipLabel != null) {
            activity.skipLabel.setVisibility(View.INVISIBLE);
        }
    }
}
