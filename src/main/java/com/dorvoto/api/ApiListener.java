package com.dorvoto.api;

import android.content.Context;

import com.dorvoto.db.utils.DbHelper;

/**
 * Response listener that hands the response to subclasses together with a database helper.
 * */
public class ApiListener<T, Err> implements ApiRequest.Listener<T, Err> {

    private Context context;

    public ApiListener(Context context) {
        // Keeps the application context so the listener does not hold an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public final void onResponse(T response, int code) {
        // The helper is taken here and released after the subclass hook returns, so subclasses
        // must not keep it beyond that call.
        DbHelper helper = DbHelper.get(context);

        try {
            onResponse(context, helper, response);
        } finally {
            DbHelper.releaseHelper();
        }
    }

    /**
     * Override to handle the response; the helper is released after this returns.
     * */
    public void onResponse(Context context, DbHelper helper, T response) {}

    @Override
    public void onErrorResponse(Throwable t, Err err, int code) {

    }
}
