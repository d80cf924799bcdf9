/*
 * Sends Dropbox OAuth credentials, given as three execute arguments, to the server for the
 * signed-in user. It then announces the outcome on the EventBus as a DropboxSyncStatus for the
 * stored project. doInBackground returns whether the server call succeeded, and onPostExecute maps
 * that flag to a status code.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.event.DropboxSyncStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxTokenTask extends AsyncTask<String, Void, Boolean>{
    public static final String TAG = DropboxTokenTask.class.getSimpleName();
    private Context mContext;
    private String mToken;
    private String mProjectClientId;

    public DropboxTokenTask(Context context, String token, String projectClientId) {
        mContext = context;
        mToken = token;
        mProjectClientId = projectClientId;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Arguments are positional: token, token secret, then uid; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        String dbxToken = strings[0];
        String dbxTokenSecret = strings[1];
        String dbxUid = strings[2];

        JSONObject data = new JSONObject();
        try {
            data.put("oauth_token", dbxToken);
            data.put("oauth_token_secret", dbxTokenSecret);
            data.put("uid", dbxUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The current time in milliseconds is passed along with the JSON body.
        UpdateServerObject dbxTokenUpdater = new UpdateServerObject(ApiConfig.DROPBOX_API, data, System.currentTimeMillis());
        try {
            dbxTokenUpdater.process(mToken, null);
        } catch (ApiCallException e) {
            // On an API failure the error goes to the shared handler, and returning false drives
            // the failure status.
            ApiCallException.handleError(mContext, e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // Status code 1 marks success and 2 failure, each tagged with the project client id.
            EventBus.getDefault().post(new DropboxSyncStatus(1, mProjectClientId));
        } else {
            EventBus.getDefault().post(new DropboxSyncStatus(2, mProjectClientId));
        }
    }
}
