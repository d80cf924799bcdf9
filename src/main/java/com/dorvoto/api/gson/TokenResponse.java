/*
 * Parsed response that holds only a token string.
 */
package com.dorvoto.api.gson;

public class TokenResponse {

    public String token;
}
