/*
 * Signs a user in by email and password or by a Facebook session, then prepares local data for
 * that user. doInBackground picks the login path from the type given at construction. Each path
 * returns a FunctionResult whose Bundle carries email, user_server_id and token, plus any
 * exception; on success the user's projects, mockups and elements are fetched. onPostExecute saves
 * the credentials to preferences, notifies the listener, moves trial-user projects to the real
 * user, deletes the trial user and posts an EntryEvent. On failure it hands the error to
 * ApiErrorHandler.
 */
package com.obtato.pop.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.obtato.pop.R;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiErrorHandler;
import com.obtato.pop.event.EntryEvent;
import com.obtato.pop.popapp.ElementsHandler;
import com.obtato.pop.popapp.MockupHandler;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.util.FunctionResult;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.Result2;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class LoginTask extends AsyncTask<Object, Void, FunctionResult<Bundle>> {
    public static final String TAG = LoginTask.class.getSimpleName();
    public final static int TYPE_EMAIL = 1;
    public final static int TYPE_FACEBOOK = 2;
    private Context mContext = null;
    private LoginTaskListener mListener = null;
    /**
     * Set once in the constructor; it decides how the execute arguments are read.
     */
    private final int mType;
    private LoginTask mLoginTask;

    public LoginTask(Context context, LoginTaskListener listener, int type) {
        mContext = context;
        mListener = listener;
        mType = type;
    }

    @Override
    protected FunctionResult<Bundle> doInBackground(Object... params) {
        FunctionResult<Bundle> result = null;
        switch (mType) {
            case TYPE_EMAIL:
                // Email logins expect the address and password as the first two arguments;
                // Facebook logins expect a Session as the first.
                String mail = (String) params[0];
                String pass = (String) params[1];
                result = loginByEmail(mail, pass);
                break;
            case TYPE_FACEBOOK:
                Session fbSession = (Session) params[0];
                result = loginByFacebook(fbSession);
                break;
        }

        // A null result arises only for a type other than the two constants.
        if (result != null && result.exception == null) {
            String token = result.data.getString("token");
            String user_server_id = result.data.getString("user_server_id");
            String email = result.data.getString("email");
            // Fetching runs only when both token and server id are non-empty; it runs projects,
            // then mockups, then elements, each handler using the new token.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user_server_id)) {
                new ProjectsHandler(mContext, token).processNew(user_server_id, true);
                new MockupHandler(mContext, token).processNew(true);
                new ElementsHandler(mContext, token).processNew(true);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(FunctionResult<Bundle> result) {
        Exception loginException = result.exception;
        // A missing Bundle is replaced with an empty one, so the lookups below yield null instead
        // of throwing.
        Bundle originalData = result.data != null ? result.data : new Bundle();
        String token = originalData.getString("token");
        String user_server_id = originalData.getString("user_server_id");
        String mail = originalData.getString("email");
        // Success needs a token, a server id and no exception; the preferences are written before
        // the listener is called.
        if (token != null && user_server_id != null && loginException == null) {
            PreferenceUtils.setStringSharePreference(mContext, "com.obtato.pop.pref.CURRENT_USER_ID", user_server_id);
            PreferenceUtils.setStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN", token);
            PreferenceUtils.setStringSharePreference(mContext, "com.obtato.pop.pref.EMAIL", mail);
            mListener.done(mail);
            // Projects owned by the trial-user id are reassigned here, before the trial user row
            // is deleted below.
            updateProjectUserId(user_server_id);
            //delete trial user
            mContext.getContentResolver().delete(PopContract.Users.buildUserUri("trial-user"), null, null);
        } else {
            mListener.done(null);
        }
        // The listener reference is dropped after a single callback.
        mListener = null;
        if (token == null || loginException != null) {
            Log.w(TAG, "onLoginFailed loginException:" + loginException
                    + ",mail:" + mail);
            // The cast needs mContext to be a ContextWrapper, such as an Activity; any other
            // Context throws ClassCastException.
            new ApiErrorHandler((ContextWrapper)mContext).handleLoginFailed(mail, loginException);
        } else {
            // Passes no password; onLoginResult uses only the name and token.
            onLoginResult(mail, null, token);
        }
    }

    /**
     * Asks the Graph API for the current user synchronously, so it must run on the worker thread,
     * then exchanges the Facebook id and access token for a server token.
     */
    private FunctionResult<Bundle> loginByFacebook(Session session) {
        Request request = new Request(session, "me");
        Response response = Request.executeAndWait(request);
        GraphUser graphUser = response.getGraphObjectAs(GraphUser.class);
        if (graphUser == null) {
            // A missing Graph user is reported as a NullPointerException with no data.
            return new FunctionResult<Bundle>(null, new NullPointerException());
        }
        Map<String, Object> userKeys = graphUser.asMap();
        String email = (String) userKeys.get("email");
        Bundle result = new Bundle();
        // The email is stored before the server exchange, so it is in the Bundle even when a later
        // step fails.
        result.putString("email", email);
        try {
            String fb_id = graphUser.getId();
            String fb_token = session.getAccessToken();
            Pair<String, String> fb_login = SyncHelper.loginWithFacebook(mContext, fb_id, fb_token);
            String user_server_id = fb_login.first;
            String token = fb_login.second;
            result.putString("user_server_id", user_server_id);
            result.putString("token", token);
            // Facebook accounts are stored with no password.
            setupAccount(token, email, null);
            SyncHelper.syncUser(mContext, token, user_server_id);
        } catch (ApiCallException e) {
            return new FunctionResult<Bundle>(result, e);
        } catch (JSONException e) {
            return new FunctionResult<Bundle>(result, e);
        } catch (IOException e) {
            return new FunctionResult<Bundle>(result, e);
        }
        return new FunctionResult<Bundle>(result, null);
    }

    /**
     * Fetches the server id and token for the credentials. It fails with GetTokenException if
     * either is absent, checking the server id first.
     */
    private FunctionResult<Bundle> loginByEmail(String mail,String pass) {
        String user_server_id = null;
        String token = null;
        Bundle result = new Bundle();
        result.putString("email", mail);
        try {
            Result2<String, String> response = SyncHelper.getTokenFromServer(mContext, mail, pass);
            if (response != null) {
                user_server_id = response.getFirst("user_server_id");
                token = response.getSecond("token");
            }
            if (user_server_id == null) {
                // The message is the localized unknown-error text followed directly by the email.
                String msg = mContext.getString(R.string.UNKNOWN_ERROR) + mail;
                Exception exception = new GetTokenException(msg);
                Log.e(TAG, "server did not respond user server id");
                return new FunctionResult<Bundle>(result, exception);
            }

            if (token == null) {
                String msg = mContext.getString(R.string.UNKNOWN_ERROR) + mail;
                Exception exception = new GetTokenException(msg);
                Log.e(TAG, "server did not respond token");
                return new FunctionResult<Bundle>(result, exception);
            }
            result.putString("user_server_id", user_server_id);
            result.putString("token", token);
            // The account and sync steps run only after both values are present.
            setupAccount(token, mail, pass);
            SyncHelper.syncUser(mContext, token, user_server_id);
        } catch (ApiCallException e) {
            return new FunctionResult<Bundle>(result, e);
        } catch (JSONException e) {
            return new FunctionResult<Bundle>(result, e);
        } catch (IOException e) {
            return new FunctionResult<Bundle>(result, e);
        }
        return new FunctionResult<Bundle>(result, null);
    }

    /**
     * Creates an account of type in.obtato.pop named by the email, or updates the password and
     * full_access token of an existing account with that name.
     */
    private void setupAccount(String token, String mail, String pass) {
        AccountManager am = AccountManager.get(mContext);
        Account acc = getAccountByName(am, mail);
        Log.d(TAG, "account:" + acc);
        if (acc == null) {
            Account account = new Account(mail, "in.obtato.pop");
            am.addAccountExplicitly(account, pass, null);
            am.setAuthToken(account, "full_access", token);
        } else {
            am.setPassword(acc, pass);
            am.setAuthToken(acc, "full_access",token);
        }
    }

	@Override
	protected void onCancelled(FunctionResult<Bundle> result) {
		Log.d(TAG, "onPostExecute result:" + result);
        mListener.done(null);
	}

	class GetTokenException extends Exception {
		private static final long serialVersionUID = 1L;
		public GetTokenException(String detail) {
	        super(detail);
	    }
	}

	/**
	 * Rewrites user_id on every project that still belongs to the trial-user id.
	 */
	private void updateProjectUserId(String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        mContext.getContentResolver().update(PopContract.Projects.CONTENT_URI, values, "user_id =? ", new String[]{"trial-user"});
	}

    /**
     * Posts an EntryEvent whose result is true, carrying the email, when the token is non-empty,
     * and false with no email otherwise.
     */
    private void onLoginResult(String userName, String userPassword, String token) {
        Log.w(TAG, "onLoginResult name:" + userName);
        EntryEvent event = new EntryEvent(2, 3);
        if (token != null && !token.isEmpty()) {
            event.result = true;
            event.email = userName;
            EventBus.getDefault().post(event);
        } else {
            event.result = false;
            EventBus.getDefault().post(event);
        }
    }

    public interface LoginTaskListener {
        public void done(String mail);
        public void cancel();
    }

    /*
    * get account information by name
     */
    private Account getAccountByName(AccountManager am, String name) {
        // Returns the first account of this type whose name is exactly equal, or null when none
        // matches.
        Account account = null;
        for (Account a : am.getAccountsByType("in.obtato.pop")){
            if (a.name.equals(name)){
                account = a;
                break;
            }
        }
        return account;
    }
}
