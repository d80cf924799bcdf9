/*
 * cancel sets a volatile flag that run reads once, before it starts. Cancelling therefore takes
 * effect only if it happens before run checks the flag; once syncProjectFull has begun, it runs to
 * the end.
 */
package com.obtato.pop.ui;

import android.content.Context;

import com.obtato.pop.ui.fragment.MockupGridFragment;
import com.obtato.pop.util.SyncUtils;

/**
 * Asks for a full sync of one project unless cancelled first.
 */
class ProjectSyncThread extends Thread {
    private final Context context;
    private final String projectClientId;
    private volatile boolean cancelled = false;

    ProjectSyncThread(Context context, MockupGridFragment.MockupGridActions listener, String projectClientId) {
        // The application context is kept, so the thread does not hold on to the screen that
        // started it.
        this.context = context.getApplicationContext();
        this.projectClientId = projectClientId;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (!cancelled) {
            SyncUtils.syncProjectFull(context, projectClientId);
        }
    }
}
