/*
 * Gson model of a reply carrying client and server ids, an update time and images, read into the
 * field named image.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CreateMockupResponse {
	@SerializedName("client_id")
	public String client_id;
	@SerializedName("_id")
	public String serverId;
	@SerializedName("updated_at")
	public String updated_at;
	@SerializedName("images")
	public ArrayList<Images> image;
}
