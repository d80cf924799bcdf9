/*
 * Request body carrying an upload URL and its uuid.
 */
package com.dorvoto.api.gson;

public class EsUploadRequest {
    public String url;
    public String uuid;

    public EsUploadRequest(String url, String uuid) {
        this.url = url;
        this.uuid = uuid;
    }
}
