/*
 * Sends an HTTP GET with the inherited timeouts and headers and returns its status and body,
 * rethrowing the library's HttpRequestException as ApiCallException.
 */
package com.obtato.pop.rest;

import com.obtato.pop.api.ApiCallException;
import com.github.kevinsawicki.http.HttpRequest;

import org.apache.http.NameValuePair;

public class GetMethod extends RestMethod {

	public GetMethod(String url) {
		super(url);
	}

	@Override
	public ServerResponse execute() {
		HttpRequest req = HttpRequest.get(url);
		req.connectTimeout(connectionTimeout);
		req.readTimeout(readTimeout);
		for (NameValuePair h : headers) {
			req.header(h.getName(), h.getValue());
		}
		req.acceptJson();
		try {
			// code() is what actually runs the request, so connection failures surface here.
			return new ServerResponse(req.code(), req.body());
		} catch (HttpRequest.HttpRequestException e) {
			throw new ApiCallException(e);
		}
	}

}
