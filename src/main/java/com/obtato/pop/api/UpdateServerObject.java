/*
 * Sends a JSON object to a URL with an authenticated PUT, stamped with the client timestamp given
 * at construction, and returns the parsed JSON reply. Gzip is on unless enableGzip(false) is
 * called before process, since the flag is read only when process builds the request. Any status
 * but 200, a transport failure or an unparsable body ends in ApiCallException.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.PutMethod;
import com.obtato.pop.rest.ServerResponse;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateServerObject {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "update-server-object";

	private final String mUrl;
	private final JSONObject param;
	private final long timestamp;
    private boolean enableGzip = true;
	
	public UpdateServerObject(String url, JSONObject param, long timestamp) {
		mUrl = url;
		this.param = param;
		this.timestamp = timestamp;
	}

	public void enableGzip(boolean enable) {
	    this.enableGzip = enable;
	}

	/*
	 * returns the parsed JSON value of the server response
	 */
	public Object process(String authToken, String socketUid) {
		PutMethod put = new PutMethod(mUrl);
		
		put.enableGzip(enableGzip);
		put.setParam(param);
		
		put.addHeader("X-API-Version", "0.5");
		put.addHeader("X-Auth-Token", authToken);
		put.addHeader("X-Client-Date", Long.toString(timestamp));
		put.addHeader("X-Socket-UID", socketUid);

		ServerResponse serverResponse;
		try {
			serverResponse = put.execute();
		} catch (HttpRequest.HttpRequestException exception) {
			throw new ApiCallException(exception);
		}
		
		if (200 != serverResponse.code) {
			throw new ApiCallException(mUrl,serverResponse);
		}
		
		JSONTokener jsonParser = new JSONTokener(serverResponse.body);
		Object result;
		try {
			// nextValue reads only the first JSON value, so the result may be a JSONObject,
			// JSONArray, String, Number, Boolean or JSONObject.NULL.
			result = jsonParser.nextValue();
		} catch (JSONException exception) {
			throw new ApiCallException("cannot parse server response, exception:" + exception);
		}
		
		return result;
	}
}
