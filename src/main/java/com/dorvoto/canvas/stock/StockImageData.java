package com.dorvoto.canvas.stock;

/**
 * One image a stock provider found: its thumbnail and full-size URLs, file extension and the size
 * of the full image.
 */
public class StockImageData {
    private final String thumbUrl;
    private final String largeUrl;
    private final String extension;
    private final int width;
    private final int height;

    public StockImageData(String thumbUrl, String largeUrl, String extension, int width, int height) {
        this.thumbUrl = thumbUrl;
        this.largeUrl = largeUrl;
        this.extension = extension;
        this.width = width;
        this.height = height;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public String getExtension() {
        return extension;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
