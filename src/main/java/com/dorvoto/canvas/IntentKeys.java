/*
 * Request codes used with startActivityForResult and string keys for intent extras passed between
 * the canvas screens.
 */
package com.dorvoto.canvas;

/**
 * constants relating to intent extra fields and request codes
 *
 * @see com.dorvoto.canvas.CanvasActivity
 */
public class IntentKeys {



    /**
     * The codes run consecutively from 10003, so a result handler can tell every request apart.
     */
    public static final int REQUEST_FONT_TYPEFACE = 10003;
    public static final int REQUEST_EDIT_TEXT = 10004;
    public static final int REQUEST_STOCK_IMAGE_NEW = 10005;
    public static final int REQUEST_STOCK_IMAGE_REPLACE = 10006;
    public static final int REQUEST_GALLERY_IMAGE_NEW = 10007;
    public static final int REQUEST_GALLERY_IMAGE_REPLACE = 10008;

    public static final String TTFFONT_ID = "font-id";
    public static final String TOOL = "tool";
    public static final String TEXT = "text";
    public static final String STOCK_IMG_THUMB = "stock-thumb";
    public static final String STOCK_IMG_LARGE = "stock-large";
    public static final String STOCK_IMG_EXTENSION = "stock-ext";
    public static final String STOCK_IMG_HEIGHT = "stock-height";
    public static final String STOCK_IMG_WIDTH = "stock-width";

    public static final String CREATE_NEW = "create-new";
}
