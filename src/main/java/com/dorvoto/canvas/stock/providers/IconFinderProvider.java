/*
 * load builds the search URL, fetches it through HttpJson and maps each icon to a StockImageData,
 * choosing one raster size as the image and another as the thumbnail. The remaining methods return
 * fixed layout values for the picker.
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
 * Free icons from the IconFinder API, 30 a page, shown with padding on more columns.
 */
public class IconFinderProvider implements StockImageProvider {
    /**
     * Base address of the IconFinder API this build talks to (a server on this machine).
     */
    public static final String BASE_URL = "http://127.0.0.1:8483/iconfinder/";
    /**
     * The API pages by offset: page 2 gives offset 60.
     */
    private static final int PAGE_SIZE = 30;
    private static final int THUMB_SIZE = 128;

    @Override
    public List<StockImageData> load(String search, int page) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(BASE_URL).newBuilder().addPathSegments("icons/search");
        // A null search sends no query parameter, which gives the unfiltered listing.
        if (search != null) {
            url.addQueryParameter("query", search);
        }
        // premium=0 keeps the results to free icons.
        url.addQueryParameter("count", String.valueOf(PAGE_SIZE))
                .addQueryParameter("offset", String.valueOf(page * PAGE_SIZE))
                .addQueryParameter("premium", "0");
        JsonArray icons = HttpJson.get(url.build().toString()).getAsJsonObject().getAsJsonArray("icons");
        List<StockImageData> result = new ArrayList<>();
        for (JsonElement icon : icons) {
            // Raster sizes come smallest first: the largest is the image, the largest up to
            // THUMB_SIZE the thumbnail.
            JsonArray sizes = icon.getAsJsonObject().getAsJsonArray("raster_sizes");
            JsonObject large = sizes.get(sizes.size() - 1).getAsJsonObject();
            JsonObject thumb = sizes.get(0).getAsJsonObject();
            // The last size of at most 128 wins. For sizes 16, 64, 128 and 512, the thumbnail is
            // 128 and the image is 512. If every size is above 128, the smallest stays the
            // thumbnail.
            for (JsonElement size : sizes) {
                if (size.getAsJsonObject().get("size").getAsInt() <= THUMB_SIZE) {
                    thumb = size.getAsJsonObject();
                }
            }
            // Only the first format of each chosen size is used. Its format name becomes the
            // extension.
            JsonObject largeFormat = large.getAsJsonArray("formats").get(0).getAsJsonObject();
            JsonObject thumbFormat = thumb.getAsJsonArray("formats").get(0).getAsJsonObject();
            result.add(new StockImageData(thumbFormat.get("preview_url").getAsString(),
                    largeFormat.get("preview_url").getAsString(), largeFormat.get("format").getAsString(),
                    large.get("size_width").getAsInt(), large.get("size_height").getAsInt()));
        }
        return result;
    }

    @Override
    public int pageSize() {
        return PAGE_SIZE;
    }

    @Override
    public int getIconPadding(Resources resources) {
        // 16 density-independent pixels in real pixels, truncated. At density 1.5 this gives 24.
        return (int) (16 * resources.getDisplayMetrics().density);
    }

    @Override
    public int getTitle() {
        return R.string.add_image_iconfinder;
    }

    @Override
    public int getNumColResId() {
        return R.integer.stock_columns_icons;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
