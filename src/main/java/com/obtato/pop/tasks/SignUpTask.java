/*
 * Registers a new account off the main thread through SyncHelper.signUp and reports the outcome to
 * a listener on the main thread. The boolean outcome and any ApiCallException travel together in a
 * FunctionResult from doInBackground to onPostExecute.
 */
package com.obtato.pop.tasks;

import android.os.AsyncTask;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.util.FunctionResult;
import com.obtato.pop.util.Log;

public class SignUpTask extends AsyncTask<Void,Void, FunctionResult<Boolean>> {

    private static final String TAG = SignUpTask.class.getSimpleName();

    private String mName;
    private String mEmail;
    private String mPassword;

    public interface SignUpListener {
        void onDone(String user, String pswd);
        void onException(Exception e);
    }

    private SignUpListener mListener;

    public SignUpTask(SignUpListener listener, String name, String email, String password) {
        mName = name;
        mEmail = email;
        mPassword = password;
        mListener = listener;
    }

    @Override
    protected FunctionResult<Boolean> doInBackground(Void... voids) {
        // This stays false when signUp throws, so a caught exception always arrives paired with a
        // false result.
        boolean result = false;
        Exception exception = null;
        try {
            result = SyncHelper.signUp(mName, mEmail, mPassword);
            Log.d(TAG, "signup result:"+result);
        } catch (ApiCallException e) {
            exception = e;
        }

        return new FunctionResult<Boolean>(result, exception);
    }

    @Override
    protected void onPostExecute(FunctionResult<Boolean> result) {
        if (result.data) {
            // The email, not the name, is handed back as the user identifier, together with the
            // password.
            mListener.onDone(mEmail, mPassword);
        } else {
            // A false result with no exception calls neither listener method; it is only logged.
            if (result.exception == null) {
                Log.e(TAG, "signup failed, but has no exception:" + result);
            } else {
                mListener.onException(result.exception);
            }
        }
        // Dropping the reference means the listener is not held once the result has been
        // delivered.
        mListener = null;
    }
}
