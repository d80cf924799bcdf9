/*
 * Sends an HTTP DELETE to the stored URL with the inherited timeouts and headers, asks for JSON
 * and gzip, and wraps the status and body in a ServerResponse.
 */
package com.obtato.pop.rest;

import com.github.kevinsawicki.http.HttpRequest;

import org.apache.http.NameValuePair;

public class DeleteMethod extends RestMethod {

    public DeleteMethod(String url) {
        super(url);
    }

    @Override
    public ServerResponse execute() {
    	HttpRequest req = HttpRequest.delete(url);
		req.connectTimeout(connectionTimeout);
		req.readTimeout(readTimeout);
		for (NameValuePair h : headers) {
			req.header(h.getName(), h.getValue());
		}
		req.acceptGzipEncoding();
		req.acceptJson();
		return new ServerResponse(req.code(), req.body());
    }
}
