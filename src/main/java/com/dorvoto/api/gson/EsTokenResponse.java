/*
 * Parsed response carrying a token and a canvas id string.
 */
package com.dorvoto.api.gson;

public class EsTokenResponse {
    public String token;
    private String canvasId;
}
