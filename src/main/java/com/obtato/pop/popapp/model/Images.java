/*
 * Gson model of one image entry with its URL, sizes, thumbnail sizes, scrolling value and ids, all
 * held as strings.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Images {
	/**
	 * Static, so by default Gson leaves it out of serialization.
	 */
	public static final String FORMAT = "format";

	@SerializedName("url")
	public String url;
	@SerializedName("w")
	public String w;
	@SerializedName("scrolling")
	public String scrolling;
	@SerializedName("client_id")
	public String client_id;
	@SerializedName("thumb_w")
	public String thumb_w;
	@SerializedName("thumb_h")
	public String thumb_h;
	@SerializedName("_id")
	public String server_id;
	@SerializedName("h")
	public String h;
	@SerializedName("created_at")
	public String created_at;
}
