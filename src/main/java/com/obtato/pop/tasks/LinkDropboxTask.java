/*
 * Performs one of three Dropbox actions for a project, chosen by the first execute argument:
 * checking the link status, linking, or unlinking. Each action looks up the project's server id
 * from its client id and calls the matching server endpoint with the saved auth token. The worker
 * thread records processResult and, for linking, the Dropbox folder returned by the server.
 * onPostExecute then posts a DropboxSyncStatus whose code depends on the action and those fields.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.event.DropboxSyncStatus;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkDropboxTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Action codes passed as the first execute argument; any other value runs no request.
     */
    public static final int ACTION_CHECK_LINK = 1;
    public static final int ACTION_LINK = 2;
    public static final int ACTION_UNLINK = 3;

    private Context mContext = null;
    private int mAction;
    private String mProjectClientId;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    private boolean processResult = false;
    private String mDropboxDir;
    public LinkDropboxTask(Context context, String projectId) {
        mContext = context;
        mProjectClientId = projectId;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        mAction = params[0];
        switch (mAction) {
            case ACTION_CHECK_LINK:
                getLinkStatus();
                break;
            case ACTION_LINK:
                linkProject();
                break;
            case ACTION_UNLINK:
                unlinkProject();
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Linking reports code 7, with the folder as extra, only when the result flag is set and a
        // folder name came back; otherwise it reports code 8.
        if (mAction == ACTION_LINK) {
            if (processResult && !TextUtils.isEmpty(mDropboxDir)) {
                DropboxSyncStatus dropboxSyncStatus = new DropboxSyncStatus(7, mProjectClientId);
                dropboxSyncStatus.extra = mDropboxDir;
                EventBus.getDefault().post(dropboxSyncStatus);
            } else {
                EventBus.getDefault().post(new DropboxSyncStatus(8, mProjectClientId));
            }
        } else {
            if (processResult) {
                EventBus.getDefault().post(new DropboxSyncStatus(9, mProjectClientId));
            } else {
                EventBus.getDefault().post(new DropboxSyncStatus(10, mProjectClientId));
            }
        }
    }

    private void getLinkStatus() {
        String userAuth = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
        ReadServerObject linkStatus = new ReadServerObject(ApiConfig.DROPBOX_LINK_STATUS_API(DatabaseUtils.getProjectServerIdFromClientId(mContext, mProjectClientId)));
        linkStatus.read(userAuth);
    }

    private void linkProject() {
        String userAuth = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
        CreateServerObject linkProject = new CreateServerObject(ApiConfig.DROPBOX_LINK_API(DatabaseUtils.getProjectServerIdFromClientId(mContext, mProjectClientId)), null);
        try {
            JSONObject linkData = (JSONObject) linkProject.process(userAuth, null);
            // The server reply must be a JSON object with a dropbox_dir key; otherwise mDropboxDir
            // stays null and onPostExecute posts code 8.
            mDropboxDir = linkData.getString("dropbox_dir");
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        processResult = true;
    }

    private void unlinkProject() {
        String userAuth = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
        DeleteServerObject unlinkProject = new DeleteServerObject(ApiConfig.DROPBOX_LINK_API(DatabaseUtils.getProjectServerIdFromClientId(mContext, mProjectClientId)));
        try {
            unlinkProject.process(userAuth, null);
            // Set only when the delete call returns without an ApiCallException.
            processResult = true;
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
        }
    }
}
