/*
 * Adds to Project its mockups as a plain list of strings, plus their mockups_uat value.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProjectOverview extends Project{		
	@SerializedName("mockups_uat")
	public long mockups_uat;	
	@SerializedName("mockups")
	public ArrayList<String> mockups;	
}
