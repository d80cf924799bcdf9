/*
 * Holds the URL, request headers and timeouts shared by the HTTP verb subclasses. Callers
 * configure an instance with addHeader and setTimeout and then call execute, which reads these
 * fields to build the request.
 */
package com.obtato.pop.rest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class RestMethod {
	protected static final String MIME_TYPE_JSON = "application/json";
	/**
	 * Timeouts are in milliseconds, so both default to 15 seconds.
	 */
	protected static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
	protected static final int DEFAULT_READ_TIMEOUT = 15000;
	protected List<NameValuePair> headers = new ArrayList<NameValuePair>();
	protected int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	protected int readTimeout = DEFAULT_READ_TIMEOUT;
	protected final String url;

	public RestMethod(String url) {
		this.url = url;
	}

	public void addHeader(String key, String value) {
		headers.add(new BasicNameValuePair(key, value));
	}

	public void setTimeout(int connectionTimeout, int readTimeout) {
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Each call builds and sends a new request from the current fields.
	 */
	public abstract ServerResponse execute();
}
