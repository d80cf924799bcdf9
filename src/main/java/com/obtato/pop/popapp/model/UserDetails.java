/*
 * Extends User with profile, membership and limit fields from the JSON, nearly all as strings, so
 * limits such as project_limit must be parsed before they can be used as numbers.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetails extends User implements Serializable {

	@SerializedName("address")
	public String address;
	@SerializedName("description")
	public String description;
	@SerializedName("giveaway_projects")
	public String giveaway_projects;
	@SerializedName("membership")
	public String membership;

	@SerializedName("is_verified")
	public String is_verified;
	@SerializedName("city")
	public String city;
	@SerializedName("country")
	public String country;
	@SerializedName("is_active")
	public String is_active;
	@SerializedName("is_registered")
	public String is_registered;
	@SerializedName("lang")
	public String lang;
	@SerializedName("project_limit")
	public String project_limit;
	@SerializedName("member_limit")
	public String member_limit;
	@SerializedName("payment_provider")
	public String payment_provider;
	/**
	 * plan and prev_plan are plain strings; PlanType.getEnum can turn them into constants and
	 * gives FREE for unknown values.
	 */
	@SerializedName("plan")
	public String plan;
	@SerializedName("prev_plan")
	public String prev_plan;
	@SerializedName("max_member_limit")
	public String max_member_limit;
	@SerializedName("membership_due")
	public String membership_due;
	@SerializedName("created_at")
	public String created_at;
	@SerializedName("updated_at")
	public String updated_at;
	@SerializedName("max_project_limit")
	public String max_project_limit;

	/**
	 * With no annotation, Gson reads and writes this field under its own name, subject to the
	 * naming policy of the Gson instance in use.
	 */
	public String manual_add_at;

}
