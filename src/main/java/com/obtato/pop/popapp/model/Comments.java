/*
 * Gson model of one comment as the JSON carries it: its author, its position, ids that tie it to a
 * project, a mockup and a parent, its content and its timestamps.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Comments {
	@SerializedName("user")
	public User user;
	@SerializedName("coordinate")
	public Coordinate coordinate;
	@SerializedName("client_id")
	public String client_id;
	@SerializedName("project_id")
	public String project_id;
	@SerializedName("mockup_id")
	public String mockup_id;
	@SerializedName("parent_client_id")
	public String parent_client_id;
	@SerializedName("user_id")
	public String user_id;
	@SerializedName("_id")
	public String server_id;
	@SerializedName("content")
	public String content;
	@SerializedName("created_at")
	public String created_at;
	@SerializedName("coordinate_uat")
	public long coordinate_uat;
	/**
	 * Read state is kept as a string, not a boolean.
	 */
	@SerializedName("is_read")
	public String is_read;
}
