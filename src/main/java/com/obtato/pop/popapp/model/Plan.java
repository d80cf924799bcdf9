/*
 * Gson model of a subscription plan whose start, end, plan name and member count all arrive as
 * strings.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Plan {
	@SerializedName("start")
	public String start;
	@SerializedName("end")
	public String end;
	@SerializedName("current_plan")
	public String currentPlan;
	@SerializedName("number_of_members")
	public String numberOfMembers;
}
