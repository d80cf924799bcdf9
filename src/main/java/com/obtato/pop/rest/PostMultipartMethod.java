/*
 * Posts each top-level key of the JSON object as its own multipart form field, adds at most one
 * file part, and returns the status and body. Timeouts, headers and Accept handling follow
 * PostMethod; only the body is built differently.
 */
package com.obtato.pop.rest;

import com.github.kevinsawicki.http.HttpRequest;
import com.obtato.pop.util.Log;

import java.io.File;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMultipartMethod extends PostMethod {
	private static final String TAG = "post-multipart-method";
	private static final boolean DEBUG_LOG = false;
	protected Multipart multipart;

	public PostMultipartMethod(String url, JSONObject param,
			Multipart mulitpartParam) {
		super(url, param);
		this.multipart = mulitpartParam;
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
		req.header("Content-Type", MIME_TYPE_JSON);
		String name;
		String value;
		// param must be non-null here. Each key becomes a form field whose value is the toString
		// of its JSON value, so {"n":3} gives a field n with the value "3".
		Iterator<?> i = param.keys();
		while (i.hasNext()) {
			name = (String) i.next();
			try {
				value = param.get(name).toString();
				if (value == null)
					continue;
			} catch (JSONException e) {
				// A key whose value cannot be read is logged and skipped, and the remaining fields
				// are still sent.
				Log.e(TAG, "while parse name:" + name + ", got exception:"
						+ e);
				continue;
			}
			req.part(name, value);
		}
		if (this.multipart != null) {
			File file = new File(multipart.path);
			// The same path both opens the file and is sent as the part's filename.
			req.part(multipart.name, multipart.path, multipart.mime, file);
		}
		return new ServerResponse(req.code(), req.body());
	}

	/**
	 * Describes the single file part: the form field name, the local file path and the MIME type.
	 */
	public static final class Multipart {
		public final String name;
		public final String path;
		public final String mime;

		public Multipart(String name, String path, String mime) {
			this.name = name;
			this.path = path;
			this.mime = mime;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName());
			sb.append(",name:");
			sb.append(name);
			sb.append(",path:");
			sb.append(path);
			sb.append(",mime:");
			sb.append(mime);
			return sb.toString();
		}
	}
}
