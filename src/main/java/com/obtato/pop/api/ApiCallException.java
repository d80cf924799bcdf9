/*
 * Wraps a failed REST call as an unchecked exception holding either a cause, a message, or the
 * request URL plus the server response. handleError parses that response, logs it and hands any
 * parsed error to ApiErrorHandler for a dialog.
 */
package com.obtato.pop.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.obtato.pop.rest.ServerResponse;
import com.obtato.pop.util.Log;

public class ApiCallException extends RuntimeException{


    private static final long serialVersionUID = -2911922913781893410L;

    private static final String TAG = ApiCallException.class.getSimpleName();

    private String url;
    private ServerResponse response;


    public ApiCallException(Exception cause) {
        super(cause);
    }

    public ApiCallException(String details) {
        super(details);
    }

    /**
     * Sets no message or cause; toString then prints the URL and response instead.
     */
    public ApiCallException(String url, ServerResponse response) {
        this.url = url;
        this.response = response;
    }

    public String getUrl() {
        return url;
    }

    public ServerResponse getServerResponse() {
        return response;
    }

    @Override
    public String toString() {
        if (url == null) {
            return this.getClass().getSimpleName() + " cause:" + this.getCause() ;
        } else {
            return this.getClass().getSimpleName() + "\nuri:" + url + "\nresponse:" + response;
        }
    }

    /**
     * context must be a ContextWrapper, since it is cast. Without a response, or with a status
     * other than 400, parse yields null and only logging happens; code 48 is logged and skipped
     * without a dialog.
     */
    public static void handleError(Context context, ApiCallException e) {
        ApiErrorStatus error = ApiErrorStatus.parse(e.getServerResponse());
        if (error != null
                && !TextUtils.isEmpty(error.simpleError) && error.simpleError
                .equals(ApiErrorStatus.CLIENT_DATA_OUTDATED)) {
            Log.e(TAG, "out of dated", e);
            return;
        }

        Log.e(TAG, "[exception]\n" + "url:" + e.getUrl() + "\nserver response:" + e
                .getServerResponse(), e);

        if (error != null) {
            new ApiErrorHandler((ContextWrapper) context).handle(error);
        }
    }
}
