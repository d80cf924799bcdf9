/*
 * Login payload holding a Facebook user id, access token and app slug; the constructor takes
 * appSlug first.
 */
package com.dorvoto.api.gson;

public class FacebookLogin {
	String userId;
	String accessToken;
	String appSlug;
	
	public FacebookLogin(String appSlug, String fbUserId, String token) {
		this.appSlug     = appSlug;
		this.userId      = fbUserId;
		this.accessToken = token;
	}
}
