/*
 * Gson model of one element as the JSON carries it: owning user, project and mockup ids, geometry,
 * link target, transition and gesture. Most values have a paired long *_uat field, while x, y, w,
 * h and the auto-link-back flag arrive as strings that must be parsed before they can fill
 * ElementData's ints and boolean.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Elements {
	@SerializedName("user_id")
	public String user_id;
	@SerializedName("project_id")
	public String project_id;
	@SerializedName("mockup_id")
	public String mockup_id;
	@SerializedName("_id")
	public String serverId;
	@SerializedName("client_id")
	public String client_id;
	@SerializedName("gesture_uat")
	public long gesture_uat;
	@SerializedName("is_auto_link_back")
	public String is_auto_link_back;
	@SerializedName("is_auto_link_back_uat")
	public long is_auto_link_back_uat;
	@SerializedName("link_to")
	public String link_to;
	@SerializedName("link_to_uat")
	public long link_to_uat;
	@SerializedName("transition_uat")
	public long transition_uat;
	@SerializedName("created_at")
	public String created_at;
	/**
	 * updated_at is a long here but created_at is a string.
	 */
	@SerializedName("updated_at")
	public long updated_at;
	@SerializedName("transition")
	public String transition;
	@SerializedName("gesture")
	public String gesture;
	@SerializedName("w")
	public String w;
	@SerializedName("h")
	public String h;
	@SerializedName("x")
	public String x;
	@SerializedName("y")
	public String y;
	@SerializedName("w_uat")
	public long w_uat;
	@SerializedName("h_uat")
	public long h_uat;
	@SerializedName("x_uat")
	public long x_uat;
	@SerializedName("y_uat")
	public long y_uat;
}
