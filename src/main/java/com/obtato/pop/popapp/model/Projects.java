/*
 * Gson wrapper for a JSON object whose projects key holds ProjectOverview entries.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Projects {
	@SerializedName("projects")
	public ArrayList<ProjectOverview> projects;
}
