/*
 * Gson model of a user's name, email, avatar and server id; it implements Serializable so it can
 * go through Java serialization.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class User implements java.io.Serializable {
	@SerializedName("name")
	public String name;
	@SerializedName("email")
	public String email;
	@SerializedName("avatar")
	public String avatar;
	@SerializedName("_id")
	public String server_id;
}
