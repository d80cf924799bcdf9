/*
 * Gson model pairing a project id with its latest_uat long value.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class ProjectLatestUat {
	@SerializedName("latest_uat")
	public long latest_uat;
	@SerializedName("project_id")
	public String project_id;
}
