/*
 * Sends a POST, plain JSON or multipart depending on the CreateParam and optionally authenticated,
 * and returns the parsed JSON value of the response. Unlike ApiCreate it accepts both 200 and 201,
 * and transport, status and parse failures surface as ApiCallException.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.PostMethod;
import com.obtato.pop.rest.PostMultipartMethod;
import com.obtato.pop.rest.ServerResponse;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateServerObject {
    private static final boolean DEBUG_LOG = false;

    private static final String TAG = "create-server-object";
    private final String url;
    private final JSONObject param;
    private final PostMultipartMethod.Multipart multipart;

    /**
     * A null param leaves both body and multipart null. Only the references are copied, so
     * reassigning CreateParam fields later has no effect, while edits to the same JSONObject still
     * show up.
     */
    public CreateServerObject(String url, CreateParam param) {
        this.url = url;
        if (param != null) {
            this.param = param.json;
            this.multipart = param.multipart;
        } else {
            this.param = null;
            this.multipart = null;
        }
    }

    /**
     * socketId is sent only when token is non-null. The result is whatever JSONTokener.nextValue
     * returns, for example a JSONObject or JSONArray; a parse failure throws an exception with a
     * message but no URL, so its toString prints only a null cause.
     */
    public Object process(String token,String socketId) {
        PostMethod post;
        if(multipart == null){
            post = new PostMethod(url,param);
        } else {
            post = new PostMultipartMethod(url,param,multipart);
        }


        post.addHeader("X-API-Version", "0.5");
        if (token != null) {
            post.addHeader("X-Auth-Token", token);
            post.addHeader("X-Socket-UID", socketId);
        }

        ServerResponse response;
        try {
            response = post.execute();
        } catch (HttpRequest.HttpRequestException e) {
            throw new ApiCallException(e);
        }

        if (HttpURLConnection.HTTP_CREATED != response.code
                && HttpURLConnection.HTTP_OK != response.code) {
            throw new ApiCallException(url, response);
        }

        JSONTokener jsonTokener = new JSONTokener(response.body);
        try {
            return jsonTokener.nextValue();
        } catch (JSONException e) {
            throw new ApiCallException("cannot parse server response, exception:" + e);
        }
    }

    public static final class CreateParam {

        public JSONObject json;
        public PostMultipartMethod.Multipart multipart;

        public CreateParam(JSONObject json) {
            this(json, null);
        }

        public CreateParam(JSONObject json, PostMultipartMethod.Multipart multipart) {
            this.json = json;
            this.multipart = multipart;
        }
    }
}
