/*
 * Sends an authenticated DELETE to the stored URL and treats only a 204 reply as success.
 * Transport failures and every other status are rethrown as ApiCallException, so a normal return
 * means the object was deleted.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.DeleteMethod;
import com.obtato.pop.rest.ServerResponse;
import com.github.kevinsawicki.http.HttpRequest;

public class DeleteServerObject {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "delete-server-object";

	private final String mUrl;

	public DeleteServerObject(String url) {
		mUrl = url;
	}
	
	/*
	 * if no error, then means successfully deleted
	 */
	public void process(String authToken, String socketUid) {
		DeleteMethod delete = new DeleteMethod(mUrl);
		
		delete.addHeader("X-API-Version", "0.5");
		delete.addHeader("X-Auth-Token", authToken);
		delete.addHeader("X-Socket-UID", socketUid);

		ServerResponse serverResponse;
		try {
			serverResponse = delete.execute();
		} catch (HttpRequest.HttpRequestException exception) {
			throw new ApiCallException(exception);
		}
		
		// Only 204 counts as success; a 200 or a 404 here still throws.
		if (204 != serverResponse.code) {
			throw new ApiCallException(mUrl, serverResponse);
		}
	}
}
