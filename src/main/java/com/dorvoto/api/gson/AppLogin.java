package com.dorvoto.api.gson;

/**
 * Body of the sign-in, sign-up and forgot-password calls; null fields are left out.
 */
public class AppLogin {
	private String email;
	private String password;
	private String name;

	public AppLogin(String email, String password, String name) {
		this.email = email;
		this.password = password;
		this.name = name;
	}
}
