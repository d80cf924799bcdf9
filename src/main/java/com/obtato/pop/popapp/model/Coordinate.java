/*
 * Gson model of a position whose x and y arrive as strings.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Coordinate {
	@SerializedName("x")
	public String x;
	@SerializedName("y")
	public String y;
}
