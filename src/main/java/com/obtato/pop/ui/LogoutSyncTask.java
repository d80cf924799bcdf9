package com.obtato.pop.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.obtato.pop.R;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.util.Log;

/**
 * Pushes the local changes to the server, then logs out; if the sync fails the user stays logged
 * in and is told so.
 */
class LogoutSyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = LogoutSyncTask.class.getSimpleName();

    private final MainActivity activity;

    LogoutSyncTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            new SyncHelper(activity).performSync();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sync before logout fail:" + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean synced) {
        if (synced) {
            activity.logOut();
        } else {
            Toast.makeText(activity, R.string.CANNOT_CONNECT_TO_SERVER, Toast.LENGTH_SHORT).show();
        }
    }
}
