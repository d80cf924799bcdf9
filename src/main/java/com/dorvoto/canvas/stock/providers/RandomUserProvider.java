package com.dorvoto.canvas.stock.providers;

import android.content.res.Resources;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.HttpJson;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Portraits of made-up users from the RandomUser API, 30 a page; there is nothing to search.
 */
public class RandomUserProvider implements StockImageProvider {
    /**
     * Base address of the RandomUser API this build talks to (a server on this machine).
     */
    public static final String BASE_URL = "http://127.0.0.1:8483/randomuser/";
    private static final int PAGE_SIZE = 30;
    /**
     * The API's large portraits are 128 pixels square.
     */
    private static final int PICTURE_SIZE = 128;

    @Override
    public List<StockImageData> load(String search, int page) throws IOException {
        // A fixed seed keeps the pages of one listing consistent with each other.
        HttpUrl url = HttpUrl.get(BASE_URL).newBuilder().addPathSegment("api").addPathSegment("")
                .addQueryParameter("results", String.valueOf(PAGE_SIZE))
                .addQueryParameter("page", String.valueOf(page + 1))
                .addQueryParameter("seed", "canvas")
                .build();
        List<StockImageData> result = new ArrayList<>();
        for (JsonElement user : HttpJson.get(url.toString()).getAsJsonObject().getAsJsonArray("results")) {
            JsonObject picture = user.getAsJsonObject().getAsJsonObject("picture");
            result.add(new StockImageData(picture.get("medium").getAsString(), picture.get("large").getAsString(),
                    "jpg", PICTURE_SIZE, PICTURE_SIZE));
        }
        return result;
    }

    @Override
    public int pageSize() {
        return PAGE_SIZE;
    }

    @Override
    public int getIconPadding(Resources resources) {
        return 0;
    }

    @Override
    public int getTitle() {
        return R.string.add_image_randomuser;
    }

    @Override
    public int getNumColResId() {
        return R.integer.stock_columns_users;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
