package com.obtato.pop.rest;

/**
 * A server's answer to one REST call: the HTTP status code and the body.
 */
public class ServerResponse {
	public final int code;
	public final String body;

	public ServerResponse(int code, String body) {
		this.code = code;
		this.body = body;
	}

	@Override
	public String toString() {
		return "code:" + code + " body:" + body;
	}
}
