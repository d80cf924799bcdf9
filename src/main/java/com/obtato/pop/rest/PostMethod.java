/*
 * Posts the JSON object, when one is given, as the request body with a JSON Content-Type, after
 * applying the inherited timeouts and headers, and returns the status and body.
 */
package com.obtato.pop.rest;

import com.github.kevinsawicki.http.HttpRequest;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PostMethod extends RestMethod {
	protected JSONObject param;

	public PostMethod(String url, JSONObject param) {
		super(url);
		this.param = param;
	}

	@Override
	public ServerResponse execute() throws HttpRequest.HttpRequestException {
		HttpRequest req = HttpRequest.post(url);
		req.connectTimeout(connectionTimeout);
		req.readTimeout(readTimeout);
		for (NameValuePair h : headers) {
			req.header(h.getName(), h.getValue());
		}
		req.acceptGzipEncoding();
		req.acceptJson();
		// Set after the custom headers, so it replaces any Content-Type a caller added.
		req.header("Content-Type", MIME_TYPE_JSON);
		if (param != null) {
			req.send(param.toString());
		}
		return new ServerResponse(req.code(), req.body());
	}

}
