/*
 * Performs a blocking GET and turns both failed HTTP statuses and unparseable bodies into
 * IOException, so providers handle one checked failure type.
 */
package com.dorvoto.canvas.stock;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The GET the stock providers share: fetches a URL and parses its JSON body.
 */
public final class HttpJson {
    /**
     * One shared client for all providers, so requests reuse its connections.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private HttpJson() {
    }

    public static JsonElement get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response and its body on every path, including the throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try {
                // A JSON syntax error surfaces as a runtime exception and is wrapped here.
                return JsonParser.parseString(response.body().string());
            } catch (RuntimeException e) {
                throw new IOException("Unreadable reply from " + url, e);
            }
        }
    }
}
