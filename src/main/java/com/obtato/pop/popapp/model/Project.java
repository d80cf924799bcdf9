/*
 * Gson model of a project's own fields, shared by ProjectOverview and ProjectsFull, which add
 * mockups. Editable and public flags and sizes arrive as strings, while updated_at and each *_uat
 * value are longs.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Project {
	@SerializedName("user_id")
	public String user_id;
	/**
	 * id holds the JSON "_id" value, kept apart from client_id; other models map the same key to
	 * fields named serverId or server_id.
	 */
	@SerializedName("_id")
	public String id;
	@SerializedName("client_id")
	public String client_id;
	@SerializedName("title")
	public String title;
	@SerializedName("description")
	public String description;
	@SerializedName("cover")
	public String cover;
	@SerializedName("type")
	public String type;
	@SerializedName("orientation")
	public String orientation;
	@SerializedName("is_editable")
	public String is_editable;

	@SerializedName("created_at")
	public String created_at;
	@SerializedName("is_public")
	public String is_public;
	@SerializedName("dropbox_dir")
	public String dropbox_dir;

	@SerializedName("title_uat")
	public long title_uat;
	@SerializedName("description_uat")
	public long description_uat;
	@SerializedName("cover_uat")
	public long cover_uat;
	@SerializedName("is_public_uat")
	public long is_public_uat;
	@SerializedName("updated_at")
	public long updated_at;
	@SerializedName("dropbox_dir_uat")
	public long dropbox_dir_uat;
	/**
	 * An upper-case JSON key mapped to a lower-case field.
	 */
	@SerializedName("CREATE_COVER_FILE")
	public String create_cover_file;
	@SerializedName("thumb_w")
	public String thumb_w;
	@SerializedName("thumb_h")
	public String thumb_h;
	@SerializedName("w")
	public String w;
	@SerializedName("h")
	public String h;
}
