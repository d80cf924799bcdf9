/*
 * Fetches a resource with an authenticated GET and maps the status code to a result: the body on
 * 200, null on 204 or 404, and ApiCallException for every other code.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.GetMethod;
import com.obtato.pop.rest.ServerResponse;

public class ReadServerObject {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "read-server-object";

	private final String mUrl;
	
	public ReadServerObject(String url) {
		mUrl = url;
	}
	
	/*
	 * null represents already deleted or no content; other errors throw
	 */	
	public String read(String authToken) {
		GetMethod get = new GetMethod(mUrl);
		
		get.addHeader("X-API-Version", "0.5");
		get.addHeader("X-Auth-Token", authToken);

		ServerResponse serverResponse = get.execute();
		
		String data;
		
		// Both 204 and 404 give null, so callers cannot tell an empty object from a deleted one.
		if (204 == serverResponse.code) {
			//no content
			data = null;
		} else if (200 == serverResponse.code) {
			data = serverResponse.body;
		} else if (404 != serverResponse.code) {
			//other errors
			throw new ApiCallException(mUrl, serverResponse);
		} else {
			//404: already deleted
			data = null;
		}
		
		return data;
	}
}
