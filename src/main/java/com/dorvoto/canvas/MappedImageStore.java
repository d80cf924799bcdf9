/*
 * A process-wide singleton that maps one image address string to another. A lookup of an unmapped
 * string returns the input unchanged. GlideCustomLoader consults it on every image fetch.
 */
package com.dorvoto.canvas;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MappedImageStore {

	private static MappedImageStore instance = new MappedImageStore();
	private Map<String, String> mapped = new HashMap<String, String>();

	public static MappedImageStore getInstance() {
		return instance;
	}

	public void add(String from, String to) {
		mapped.put(from, to);
	}

	public String get(String from) {
		// For example, after add("a", "b"), get("a") returns "b", while get("c") returns "c".
		return mapped.containsKey(from) ? mapped.get(from) : from;
	}

	public Uri getUri(Uri uri) {
		String original = uri.toString();
		String newOne = get(original);
		return Uri.parse(newOne);
	}

	public Uri getUri(String original) {
		String newOne = get(original);
		return Uri.parse(newOne);
	}

	public void remove(String from) {
		mapped.remove(from);
	}
}
