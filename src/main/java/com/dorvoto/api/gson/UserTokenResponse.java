/*
 * Parsed response that pairs a User entity with its token.
 */
package com.dorvoto.api.gson;

import com.dorvoto.db.entities.User;

public class UserTokenResponse {
	public User user;
	public String token;
}
