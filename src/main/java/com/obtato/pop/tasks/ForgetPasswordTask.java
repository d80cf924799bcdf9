/*
 * Asks the server to start a password reset for an email address in the background. It then posts
 * the outcome as an EntryEvent carrying that address and a success flag.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ApiCreate;
import com.obtato.pop.event.EntryEvent;
import com.obtato.pop.util.Log;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ForgetPasswordTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = ForgetPasswordTask.class.getSimpleName();
    private Context mContext;
    private String mEmail;
    public ForgetPasswordTask(Context context) {
        mContext = context;
    }
    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first execute argument is used, as the email.
        String email = params[0];
        Map<String, String> emailMap = new HashMap<>();
        emailMap.put("email", email);
        ApiCreate forgetPassword = new ApiCreate(ApiConfig.PASSWORD_API, emailMap);
        // Stored so onPostExecute can put it on the event; it is set before the call, so it is
        // present even on failure.
        mEmail = email;
        try {
            forgetPassword.call();
        } catch (JSONException e) {
            Log.e(TAG, "parse json error", e);
            return false;
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The event is posted for both success and failure, and listeners read result to tell them
        // apart.
        EntryEvent event = new EntryEvent(4, 3);
        event.email = mEmail;
        event.result = result;
        EventBus.getDefault().post(event);
    }
}
