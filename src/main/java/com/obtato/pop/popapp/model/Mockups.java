/*
 * Gson model of a full mockup: owner and project ids, title, notes, order, current image,
 * thumbnail, tags and Dropbox revision, plus nested lists of images, elements and comments.
 * Several fields have a paired long *_uat value.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Mockups {
	@SerializedName("user_id")
	public String user_id;
	@SerializedName("project_id")
	public String project_id;
	@SerializedName("_id")
	public String serverId;
	@SerializedName("client_id")
	public String client_id;
	/**
	 * order arrives as a string, so it must be parsed before sorting by number; compared as text,
	 * "10" comes before "2".
	 */
	@SerializedName("order")
	public String order;
	@SerializedName("current_image")
	public String current_image;
	@SerializedName("comments")
	public ArrayList<Comments> comments;
	@SerializedName("current_image_uat")
	public long current_image_uat;
	@SerializedName("notes_uat")
	public long notes_uat;
	@SerializedName("title_uat")
	public long title_uat;
	/**
	 * The JSON key is upper case while the field name is lower case.
	 */
	@SerializedName("CREATE_IMAGE_FILE")
	public String create_image_file;
	@SerializedName("created_at")
	public String created_at;
	@SerializedName("updated_at")
	public long updated_at;
	@SerializedName("title")
	public String title;
	@SerializedName("thumb")
	public String thumb;
	@SerializedName("notes")
	public String notes;
	@SerializedName("dropbox_revision")
	public String dropbox_revision;
	@SerializedName("dropbox_revision_uat")
	public long dropbox_revision_uat;
	@SerializedName("images")
	public ArrayList<Images> images;
	@SerializedName("elements")
	public ArrayList<Elements> elements;
	@SerializedName("tags")
	public ArrayList<String> tags;
	@SerializedName("tags_uat")
	public long tags_uat;
}
