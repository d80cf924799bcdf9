/*
 * Posts a flat map of string fields as a JSON body and returns the created object, treating any
 * status but HTTP 201 as an ApiCallException that carries the URL and response.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.PostMethod;
import com.obtato.pop.rest.ServerResponse;
import com.github.kevinsawicki.http.HttpRequest;
import com.obtato.pop.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiCreate {
    private static final String TAG = "api-create";
    private final String url;
    private Map<String, String> param;

    public ApiCreate(String url, Map<String, String> param) {
        this.url = url;
        this.param = param;
    }

    /**
     * param must be non-null, and values are put as strings. Transport failures rethrow only the
     * cause, and a body whose top-level value is not a JSON object fails the final cast.
     */
    public JSONObject call() throws ApiCallException, JSONException {
        JSONObject json = new JSONObject();
        for (String key : param.keySet()) {
            json.put(key, param.get(key));
        }
        PostMethod post = new PostMethod(this.url, json);
        post.addHeader("X-API-Version", "0.5");

        ServerResponse response;
        try {
            response = post.execute();
        } catch (HttpRequest.HttpRequestException e) {
            Log.e(TAG, "HttpRequestException:" + e);
            throw new ApiCallException(e.getCause());
        }
        if (response.code != 201) {
            Log.e(TAG, "error response:" + response);
            throw new ApiCallException(this.url, response);
        }
        return (JSONObject) new JSONTokener(response.body).nextValue();
    }
}
