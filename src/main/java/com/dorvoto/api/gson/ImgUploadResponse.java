/*
 * Parsed upload response that holds the resulting image URL.
 */
package com.dorvoto.api.gson;

public class ImgUploadResponse {
    public String url;
}
