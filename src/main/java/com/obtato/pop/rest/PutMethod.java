/*
 * Sends an HTTP PUT whose body is the JSON object given through setParam, accepts gzip unless that
 * is turned off, and returns the status and body.
 */
package com.obtato.pop.rest;

import com.github.kevinsawicki.http.HttpRequest;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PutMethod extends RestMethod {
	private static final String TAG = "put-method";
	private static final boolean DEBUG_LOG = false;
	protected JSONObject param;
	/**
	 * Defaults to true, so gzip is requested unless enableGzip(false) is called before execute.
	 */
	private boolean enableGzip = true;

	public PutMethod(String url) {
		super(url);
	}

	public void enableGzip(boolean enable) {
		this.enableGzip = enable;
	}

	public void setParam(JSONObject param) {
		this.param = param;
	}

	@Override
	public ServerResponse execute() {
		HttpRequest req = HttpRequest.put(url);
		req.connectTimeout(connectionTimeout);
		req.readTimeout(readTimeout);
		for (NameValuePair h : headers) {
			req.header(h.getName(), h.getValue());
		}
		if (this.enableGzip) {
			req.acceptGzipEncoding();
		}
		req.acceptJson();
		req.header("Content-Type", MIME_TYPE_JSON);
		// setParam must have been called with a non-null object before execute, because the object
		// is serialized without a check.
		String httpBody = param.toString();
		req.send(httpBody);
		return new ServerResponse(req.code(), req.body());
	}

}
