package com.dorvoto.canvas.stock;

import android.content.res.Resources;

import java.io.IOException;
import java.util.List;

/**
 * A source of stock images that StockImagePicker lists page by page.
 */
public interface StockImageProvider {

    /**
     * Fetches one page (from 0) of images; a null search is the provider's unfiltered listing.
     * Runs on a loader thread.
     */
    List<StockImageData> load(String search, int page) throws IOException;

    /**
     * The number of images a full page holds; a shorter page is the last one.
     */
    int pageSize();

    /**
     * Padding in pixels around each image in the grid.
     */
    int getIconPadding(Resources resources);

    /**
     * String resource naming the provider in the picker's toolbar.
     */
    int getTitle();

    /**
     * Integer resource holding the number of grid columns.
     */
    int getNumColResId();

    boolean isSearchable();
}
