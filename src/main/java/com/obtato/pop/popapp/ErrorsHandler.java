/*
 * Uploads locally recorded error logs to the server's log endpoint and removes each one
 * afterwards. processError reads the rows without a server_id oldest first, adds the name of the
 * app's first account as the email, and hands each row to createError, which posts it and deletes
 * the local row.
 */
package com.obtato.pop.popapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.provider.PopContract;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorsHandler {
    private static final String TAG = ErrorsHandler.class.getSimpleName();

    private Context mContext;
    private String mToken;
    public ErrorsHandler(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    /**
     * Each row is sent in its own request; a JSON error while building a row skips it before
     * createError, so that row stays for the next call.
     */
    public void processError(){
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(PopContract.Errors.CONTENT_URI,null,"server_id IS NULL",null,"errors.date ASC");
        // Looked up once per run; null when no account of the app's type exists.
        String email = getEmail(mContext);
        int size = c.getCount();
        if (size>0){
            for (int i=0; i<size;i++){
                c.moveToPosition(i);
                JSONObject param = new JSONObject();
                try {
                    param.put("email",email);
                    param.put("device",c.getString(c.getColumnIndex("device")));
                    param.put("os",c.getString(c.getColumnIndex("os")));
                    param.put("v",c.getString(c.getColumnIndex("v")));
                    param.put("log",c.getString(c.getColumnIndex("log")));
                    param.put("date",c.getString(c.getColumnIndex("date")));
                    createError(c.getString(c.getColumnIndex("client_id")),param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }

    /**
     * Returns the server's _id, or null when the request fails or the reply has no _id.
     */
    private String createError(String errorClientId, JSONObject param) {

        CreateServerObject newError = new CreateServerObject(ApiConfig.LOG_API, new CreateServerObject.CreateParam(param));
        JSONObject response;
        String errorServerId= null;
        try {
            // No socket id is passed here, unlike the element requests.
            response = (JSONObject) newError.process(mToken,null);
            errorServerId = response.getString("_id");
        } catch (ApiCallException e) {
            Log.e(TAG,"can not log error",e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the local error is removed whether or not the upload succeeded
        mContext.getContentResolver().delete(PopContract.Errors.buildErrorUri(errorClientId), null, null);

        return errorServerId;
    }

    static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    /**
     * Takes the first account in the order AccountManager returns them; null when there are none.
     */
    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("in.obtato.pop");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

}
