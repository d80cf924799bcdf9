/*
 * Like ProjectOverview, but its mockups list holds full Mockups objects rather than strings.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProjectsFull extends Project{
	@SerializedName("mockups_uat")
	public long mockups_uat;	
	@SerializedName("mockups")
	public ArrayList<Mockups> mockups;
}
