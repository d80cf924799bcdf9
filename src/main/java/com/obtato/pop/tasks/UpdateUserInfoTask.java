/*
 * Refreshes the signed-in user's record from the server in the background, then reports whether
 * the stored user is verified. The user id and token are read from shared preferences when the
 * task is built, so a later login or logout does not affect a task already created. doInBackground
 * returns true only after SyncHelper.syncUser completes. onPostExecute then reads the verification
 * flag from the local database on the main thread.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

import java.io.IOException;

public class UpdateUserInfoTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = UpdateUserInfoTask.class.getSimpleName();

    private Context mContext;
    private String mUserId;
    private String mToken;
    private Callback mCallback;

    public interface Callback {
        void onResult(boolean isVerified);
        void onError();
    }

    public UpdateUserInfoTask(Context context, Callback callback) {
        this.mContext = context;
        mCallback = callback;
        mUserId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Trial users and missing credentials skip the network entirely and reach the callback as
        // onError.
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken) || "trial-user".equals(mUserId)) {
            return false;
        }
        boolean result = false;
        // Being offline also yields false, so the callback cannot tell it apart from a failed
        // sync.
        if (!InternetUtils.isOnline(mContext)) {
            Log.d(TAG, "no interconnection, abort sync");
        } else {
            try {
                SyncHelper.syncUser(mContext, mToken, mUserId);
                result = true;
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            } catch (ApiCallException e) {
                ApiCallException.handleError(mContext, e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mCallback != null) {
            if (!result) {
                mCallback.onError();
            } else {
                boolean isVerified = DatabaseUtils.isUserVerified(mContext, mUserId);
                mCallback.onResult(isVerified);
            }
        }
        // Cleared so the callback is not retained after the result has been delivered.
        mCallback = null;
    }
}
