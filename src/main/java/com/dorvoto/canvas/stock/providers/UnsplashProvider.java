/*
 * load picks the listing or the search endpoint, fetches it through HttpJson and maps each photo
 * to a StockImageData. The reply shape depends on the same null check on search. The other methods
 * return fixed layout values.
 */
package com.dorvoto.canvas.stock.providers;

import android.content.res.Resources;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.HttpJson;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Photos from the Unsplash API: the latest photos, or a search, 30 a page.
 */
public class UnsplashProvider implements StockImageProvider {
    /**
     * Base address of the Unsplash API this build talks to (a server on this machine).
     */
    public static final String BASE_URL = "http://127.0.0.1:8483/unsplash/";
    private static final int PAGE_SIZE = 30;

    @Override
    public List<StockImageData> load(String search, int page) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(BASE_URL).newBuilder();
        // A null search uses the latest-photos endpoint. Otherwise search/photos is used with the
        // query.
        if (search == null) {
            url.addPathSegment("photos");
        } else {
            url.addPathSegments("search/photos").addQueryParameter("query", search);
        }
        // The API counts pages from 1, so picker page 0 is sent as page=1.
        url.addQueryParameter("page", String.valueOf(page + 1))
                .addQueryParameter("per_page", String.valueOf(PAGE_SIZE));
        JsonElement reply = HttpJson.get(url.build().toString());
        // The listing is an array of photos; a search wraps them in "results".
        JsonArray photos = search == null ? reply.getAsJsonArray() : reply.getAsJsonObject().getAsJsonArray("results");
        List<StockImageData> result = new ArrayList<>();
        for (JsonElement element : photos) {
            JsonObject photo = element.getAsJsonObject();
            JsonObject urls = photo.getAsJsonObject("urls");
            // The thumb URL feeds the grid and the regular URL is the large image. The extension
            // is always jpg. The width and height come from the photo object, not from the regular
            // URL.
            result.add(new StockImageData(urls.get("thumb").getAsString(), urls.get("regular").getAsString(), "jpg",
                    photo.get("width").getAsInt(), photo.get("height").getAsInt()));
        }
        return result;
    }

    @Override
    public int pageSize() {
        return PAGE_SIZE;
    }

    @Override
    public int getIconPadding(Resources resources) {
        // No padding, so the photos fill their grid cells.
        return 0;
    }

    @Override
    public int getTitle() {
        return R.string.add_image_unsplash;
    }

    @Override
    public int getNumColResId() {
        return R.integer.stock_columns_photos;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
