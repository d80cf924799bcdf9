/*
 * A custom view that draws an image inside a device-frame bitmap over a coloured rounded
 * background, or inside a plain screen rectangle when no frame drawable matches. setProject builds
 * a DisplayItemLoader, which picks the frame drawable from the static mapping table and starts
 * loading once the view has a non-zero size. The frame arrives first; calculateBounds finds the
 * screen area inside it, and DrawData turns that into canvas coordinates. The screen image loads
 * only after that, at the screen's width. onDraw reads the loader's colour, bitmap and DrawData on
 * each pass, and attach/detach cancel and restart the loader.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.PaletteGenerator;
import com.dorvoto.toolbox.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FramedImgView extends View {

    /**
     * Screen areas of known frame drawables, keyed by drawable id, as percentages of the bitmap
     * size; checked before any pixel scan.
     */
    private static Map<Integer, RectF> boundsMapping = new HashMap<>();
    /**
     * Bounds already computed for a drawable id, so each frame bitmap is measured at most once
     * while its entry stays in the cache.
     */
    private static LruCache<Integer, Bounds> boundsCache;
    private static boolean lookUpBoundsInMap;
    /**
     * Static row and column buffers for the pixel scan, shared by all instances and only ever
     * grown, never shrunk.
     */
    private static int[] wPixels;
    private static int[] hPixels;
    /**
     * Maps (frame, colour, orientation) to a drawable id; filled only by addMapping in the static
     * block.
     */
    private static Map<FrameKey, Integer> mapping = new HashMap<>();

    static {
        // Galaxy S5 BLACK
        addMapping(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5black_land, R.drawable.frame_galaxys5black_port, null);
        // Each frame registers a null-colour entry as its default; DisplayItemLoader falls back to
        // that key when the requested colour has no entry. The repeated call with an explicit
        // colour lets that colour match exactly too.
        addMapping(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5black_land, R.drawable.frame_galaxys5black_port, "black");
        // Galaxy S5 Gold
        addMapping(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5gold_land, R.drawable.frame_galaxys5gold_port, "gold");
        // Galaxy S5 White
        addMapping(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5white_land, R.drawable.frame_galaxys5white_port, "white");
        // HTC One
        addMapping(DeviceFrame.HTC_ONE, R.drawable.frame_htcdark_land, R.drawable.frame_htcdark_port, null);
        // iPad Air Black
        addMapping(DeviceFrame.IPAD, R.drawable.frame_ipadairblack_land, R.drawable.frame_ipadairblack_port, null);
        addMapping(DeviceFrame.IPAD, R.drawable.frame_ipadairblack_land, R.drawable.frame_ipadairblack_port, "black");
        // iPad Air White
        addMapping(DeviceFrame.IPAD, R.drawable.frame_ipadairwhite_land, R.drawable.frame_ipadairwhite_port, "white");
        // iPhone 4S Black
        addMapping(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4sblack_land, R.drawable.frame_iphone4sblack_port, null);
        addMapping(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4sblack_land, R.drawable.frame_iphone4sblack_port, "black");
        // iPhone 4S White
        addMapping(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4swhite_land, R.drawable.frame_iphone4swhite_port, "white");
        // iPhone 5S BLACK
        addMapping(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sblack_land, R.drawable.frame_iphone5sblack_port, null);
        // iPhone 5S other colours
        addMapping(DeviceFrame.IPHONE5, R.drawable.frame_iphone5swhite_land, R.drawable.frame_iphone5swhite_port, "white");
        addMapping(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sblack_land, R.drawable.frame_iphone5sblack_port, "black");
        addMapping(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sgold_land, R.drawable.frame_iphone5sgold_port, "gold");
        addMapping(DeviceFrame.IPHONE5, R.drawable.frame_iphone5cyellow_land, R.drawable.frame_iphone5cyellow_port, "yellow");
        // iPhone 5C BLUE
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cblue_land, R.drawable.frame_iphone5cblue_port, null);
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cblue_land, R.drawable.frame_iphone5cblue_port, "blue");
        // iPhone 5C GREEN
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cgreen_land, R.drawable.frame_iphone5cgreen_port, "green");
        // iPhone 5C RED
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cred_land, R.drawable.frame_iphone5cred_port, "red");
        // iPhone 5C WHITE
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cwhite_land, R.drawable.frame_iphone5cwhite_port, "white");
        // iPhone 5C YELLOW
        addMapping(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cyellow_land, R.drawable.frame_iphone5cyellow_port, "yellow");
        // iPhone 6 Plus Gold
        addMapping(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgold_land, R.drawable.frame_iphone6plusgold_port, null);
        addMapping(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgold_land, R.drawable.frame_iphone6plusgold_port, "gold");
        // iPhone 6 Plus Grey
        addMapping(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgrey_land, R.drawable.frame_iphone6plusgrey_port, "grey");
        // iPhone 6 Plus Silver
        addMapping(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plussilver_land, R.drawable.frame_iphone6plussilver_port, "silver");
        // iPhone 6 Black
        addMapping(DeviceFrame.IPHONE6, R.drawable.frame_iphone6black_land, R.drawable.frame_iphone6black_port, null);
        addMapping(DeviceFrame.IPHONE6, R.drawable.frame_iphone6black_land, R.drawable.frame_iphone6black_port, "black");
        // iPhone 6 Gold
        addMapping(DeviceFrame.IPHONE6, R.drawable.frame_iphone6gold_land, R.drawable.frame_iphone6gold_port, "gold");
        // iPhone 6 White
        addMapping(DeviceFrame.IPHONE6, R.drawable.frame_iphone6white_land, R.drawable.frame_iphone6white_port, "white");
        // NEXUS 5
        addMapping(DeviceFrame.NEXUS5, R.drawable.frame_nexus5_land, R.drawable.frame_nexus5_port, null);
        // NOKIA Lumia 920 Black
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablack_land, R.drawable.frame_nokialumiablack_port, null);
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablack_land, R.drawable.frame_nokialumiablack_port, "black");
        // NOKIA Lumia 920 Blue
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablue_land, R.drawable.frame_nokialumiablue_port, "blue");
        // NOKIA Lumia 920 Grey
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiagrey_land, R.drawable.frame_nokialumiagrey_port, "grey");
        // NOKIA Lumia 920 Red
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiared_land, R.drawable.frame_nokialumiared_port, "red");
        // NOKIA Lumia 920 White
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiawhite_land, R.drawable.frame_nokialumiawhite_port, "white");
        // NOKIA Lumia 920 Yellow
        addMapping(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiayellow_land, R.drawable.frame_nokialumiayellow_port, "yellow");
        // APPLE WATCH 42
        addMapping(DeviceFrame.WATCH42, R.drawable.frame_watch_port, R.drawable.frame_watch_port, null);

        // Both watch sizes use the same portrait drawable for both orientations, so orientation
        // does not change what they draw.
        addMapping(DeviceFrame.WATCH38, R.drawable.frame_watch_port, R.drawable.frame_watch_port, null);
        // Bounds
        boundsMapping.put(R.drawable.frame_galaxys5black_land, new RectF(9.51f, 6.01f, 90.28f, 100));
        // Each RectF is left, top, right, bottom in percent: left and right of the bitmap width,
        // top and bottom of its height. A bottom of 100 means the screen reaches the bitmap's
        // lower edge, which calculateBounds reports as not floating.
        boundsMapping.put(R.drawable.frame_galaxys5black_port, new RectF(5.36f, 17.75f, 93.93f, 100));
        boundsMapping.put(R.drawable.frame_galaxys5gold_land, new RectF(9.31f, 6.03f, 90.28f, 100));
        boundsMapping.put(R.drawable.frame_galaxys5gold_port, new RectF(5.38f, 17.75f, 94.27f, 100));
        boundsMapping.put(R.drawable.frame_galaxys5white_land, new RectF(9.51f, 6.01f, 90.28f, 100));
        boundsMapping.put(R.drawable.frame_galaxys5white_port, new RectF(5.38f, 17.75f, 94.27f, 100));
        boundsMapping.put(R.drawable.frame_htcdark_land, new RectF(14.05f, 7.14f, 90.02f, 100));
        boundsMapping.put(R.drawable.frame_htcdark_port, new RectF(6.55f, 19.52f, 92.76f, 100));
        boundsMapping.put(R.drawable.frame_ipadairblack_land, new RectF(8.74f, 7.38f, 91.04f, 100));
        boundsMapping.put(R.drawable.frame_ipadairblack_port, new RectF(5.97f, 16.38f, 93.51f, 100));
        boundsMapping.put(R.drawable.frame_ipadairwhite_land, new RectF(8.74f, 7.38f, 91.04f, 100));
        boundsMapping.put(R.drawable.frame_ipadairwhite_port, new RectF(5.97f, 16.38f, 93.51f, 100));
        boundsMapping.put(R.drawable.frame_iphone4sblack_land, new RectF(17.26f, 8.96f, 82.53f, 100));
        boundsMapping.put(R.drawable.frame_iphone4sblack_port, new RectF(7.88f, 33.56f, 92.81f, 100));
        boundsMapping.put(R.drawable.frame_iphone4swhite_land, new RectF(17.4f, 8.96f, 82.39f, 100));
        boundsMapping.put(R.drawable.frame_iphone4swhite_port, new RectF(7.88f, 33.56f, 92.81f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cblue_land, new RectF(14.23f, 9.41f, 85.36f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cblue_port, new RectF(8.05f, 30.74f, 92.28f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cgreen_land, new RectF(14.23f, 9.41f, 85.36f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cgreen_port, new RectF(8.05f, 30.74f, 92.28f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cred_land, new RectF(14.23f, 9.41f, 85.36f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cred_port, new RectF(8.05f, 30.74f, 92.28f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cwhite_land, new RectF(14.23f, 9.41f, 85.36f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cwhite_port, new RectF(8.05f, 30.74f, 92.28f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cyellow_land, new RectF(14.23f, 9.41f, 85.36f, 100));
        boundsMapping.put(R.drawable.frame_iphone5cyellow_port, new RectF(8.05f, 30.74f, 92.28f, 100));
        boundsMapping.put(R.drawable.frame_iphone5sblack_land, new RectF(14.05f, 8.78f, 85.12f, 100));
        boundsMapping.put(R.drawable.frame_iphone5sblack_port, new RectF(8.14f, 30.85f, 92.54f, 100));
        boundsMapping.put(R.drawable.frame_iphone5sgold_land, new RectF(14.05f, 8.78f, 85.33f, 100));
        boundsMapping.put(R.drawable.frame_iphone5sgold_port, new RectF(8.14f, 30.61f, 92.54f, 100));
        boundsMapping.put(R.drawable.frame_iphone5swhite_land, new RectF(14.05f, 8.78f, 85.33f, 100));
        boundsMapping.put(R.drawable.frame_iphone5swhite_port, new RectF(8.14f, 30.61f, 92.54f, 100));
        boundsMapping.put(R.drawable.frame_iphone6black_land, new RectF(11.75f, 6.42f, 87.85f, 100));
        boundsMapping.put(R.drawable.frame_iphone6black_port, new RectF(5.99f, 23.63f, 93.66f, 100));
        boundsMapping.put(R.drawable.frame_iphone6gold_land, new RectF(11.75f, 6.88f, 87.85f, 100));
        boundsMapping.put(R.drawable.frame_iphone6gold_port, new RectF(5.99f, 23.63f, 93.66f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plusgold_land, new RectF(11.38f, 6.33f, 88.62f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plusgold_port, new RectF(5.99f, 21.92f, 94.01f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plusgrey_land, new RectF(11.38f, 6.33f, 88.62f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plusgrey_port, new RectF(5.99f, 21.92f, 94.01f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plussilver_land, new RectF(11.38f, 6.33f, 88.62f, 100));
        boundsMapping.put(R.drawable.frame_iphone6plussilver_port, new RectF(5.99f, 21.92f, 94.01f, 100));
        boundsMapping.put(R.drawable.frame_iphone6white_land, new RectF(11.75f, 6.88f, 87.85f, 100));
        boundsMapping.put(R.drawable.frame_iphone6white_port, new RectF(5.99f, 23.63f, 93.66f, 100));
        boundsMapping.put(R.drawable.frame_nexus5_land, new RectF(10.1f, 4.29f, 91.55f, 100));
        boundsMapping.put(R.drawable.frame_nexus5_port, new RectF(4f, 15.41f, 94.91f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiablack_land, new RectF(16.77f, 9.36f, 90.48f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiablack_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiablue_land, new RectF(16.77f, 9.36f, 90.48f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiablue_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiagrey_land, new RectF(17.45f, 9.36f, 90.55f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiagrey_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiared_land, new RectF(17.11f, 9.36f, 90.52f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiared_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiawhite_land, new RectF(17.45f, 9.36f, 90.55f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiawhite_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiayellow_land, new RectF(17.11f, 9.36f, 90.52f, 100));
        boundsMapping.put(R.drawable.frame_nokialumiayellow_port, new RectF(8.25f, 17.79f, 90.43f, 100));
        // The only entry whose bottom is below 100, so its Bounds come out floating and the frame
        // is centred vertically instead of sitting on the view's bottom edge.
        boundsMapping.put(R.drawable.frame_watch_port, new RectF(14.85f, 14.10f, 79.70f, 86.34f));
        // An LruCache that sizes entries at the default of one each, so it holds up to 80 Bounds.
        boundsCache = new LruCache<>(80);
        wPixels = new int[300];
        hPixels = new int[300];
        // Set once and never changed here, so the percentage table is always consulted and the
        // pixel scan runs only for drawable ids missing from boundsMapping.
        lookUpBoundsInMap = true;
    }

    /**
     * Reused for every rectangle in onDraw rather than allocated per draw.
     */
    private RectF reusableRect = new RectF();
    /**
     * Inset kept clear above and below the fitted frame, in pixels.
     */
    private int verInset;
    private int hozInset;
    private DisplayItemLoader displayLoader;
    /**
     * Height as a percent of width, applied by onMeasure when the height is not fixed exactly.
     */
    private int heightPercent;
    private Paint paint;
    private Bitmap screenOverlayIcon;
    private float cornerRadius;

    public FramedImgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indexes 0 to 3 read the styleable's entries in order: corner radius, horizontal inset,
        // vertical inset and height percent, with the defaults given here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FramedImgView, defStyle, 0);
        verInset = (int) a.getDimension(2, 20);
        hozInset = (int) a.getDimension(1, 20);
        heightPercent = a.getInteger(3, 75);
        cornerRadius = a.getDimension(0, 0);
        a.recycle();
        paint = new Paint();
        // Bitmap filtering smooths the frame and image, which are both drawn scaled into
        // rectangles.
        paint.setFilterBitmap(true);
    }

    /**
     * Adds two entries per call, one per orientation, so every frame and colour resolves in both.
     */
    private static void addMapping(DeviceFrame frame, int landscapeId, int portraitId, String frameColor) {
        mapping.put(new FrameKey(frame, frameColor, Orientation.LANDSCAPE), landscapeId);
        mapping.put(new FrameKey(frame, frameColor, Orientation.PORTRAIT), portraitId);
    }

    /**
     * Finds the screen area inside a frame bitmap, in bitmap pixels. It checks the cache, then the
     * percentage table, then scans the middle row and column for opaque pixels. Every result is
     * cached by resId, so a later call with a different bitmap for the same id gets the first
     * answer. Example from the table: a 1000x800 bitmap with left 9.51 gives floor(95.1)=95, right
     * 90.28 gives ceil(902.8)=903, top 6.01 gives floor(48.08)=48 and bottom 100 gives 800.
     */
    public static Bounds calculateBounds(Bitmap bitmap, int resId) {
        Bounds bounds = boundsCache.get(resId);
        if (bounds != null) {
            return bounds;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (lookUpBoundsInMap) {
            RectF rect = boundsMapping.get(resId);
            if (rect != null) {
                // Left and top are floored and right and bottom ceiled, so the rounded rectangle
                // never shrinks inside the percentages.
                int left = (int) Math.floor((rect.left / 100f) * bitmap.getWidth());
                int right = (int) Math.ceil((rect.right / 100f) * bitmap.getWidth());
                int top = (int) Math.floor((rect.top / 100f) * bitmap.getHeight());
                int bottom = (int) Math.ceil((rect.bottom / 100f) * bitmap.getHeight());
                // Floating when the screen stops short of the last pixel row; a bottom of 100
                // percent gives height, which is not below height - 1.
                bounds = new Bounds(left, top, right, bottom, bottom < height - 1);
                boundsCache.put(resId, bounds);
                return bounds;
            }
        }
        if (wPixels.length < width) {
            wPixels = new int[width];
        }
        if (hPixels.length < height) {
            hPixels = new int[height];
        }
        // Copies the single middle row into wPixels, then the middle column into hPixels, using a
        // stride of 1 so the column lands contiguously.
        bitmap.getPixels(wPixels, 0, width, 0, height / 2, width, 1);
        bitmap.getPixels(hPixels, 0, 1, width / 2, 0, 1, height);
        int cL, cR, cT, cB;
        cL = cR = width / 2;
        cT = cB = height / 2;
        // Scan outwards from the centre until a fully opaque pixel is hit
        while (cL >= 0) {
            // An arithmetic shift of an ARGB int leaves -1 only when alpha is 255, so this tests
            // for a fully opaque pixel. Because of the post-decrement, the loop leaves cL one step
            // past that pixel, or at -1 if none is found.
            if (wPixels[cL--] >> 24 == -1) {
                break;
            }
        }
        while (cR < width) {
            // Same test moving right; cR ends one past the opaque pixel, or at width if the row
            // has none.
            if (wPixels[cR++] >> 24 == -1) {
                break;
            }
        }
        while (cT >= 0) {
            if (hPixels[cT--] >> 24 == -1) {
                break;
            }
        }
        // Downwards; cB reaches height when no opaque pixel lies below the centre, which makes the
        // result non-floating.
        while (cB < height) {
            if (hPixels[cB++] >> 24 == -1) {
                break;
            }
        }
        bounds = new Bounds(cL, cT, cR, cB, cB < height - 1);
        boundsCache.put(resId, bounds);
        return bounds;
    }

    /**
     * Returns -1 when no drawable is registered for the key, the value the loader treats as "no
     * frame".
     */
    private int findResId(FrameKey key) {
        Integer resId = mapping.get(key);
        return resId == null ? -1 : resId;
    }

    /**
     * Scales an aspect ratio to the largest size fitting maxWidth x maxHeight and centres it,
     * offsetting by screenW and screenH. fitScale takes the stricter of the two axes. Example:
     * 1.35x1 in 500x300 gives max(0.0027, 0.00333)=0.00333, so 405x300. Then
     * left=(int)(250-202.5)=47, top=0, right=452 and bottom=300. maxWidth / 2 is integer division,
     * and each edge is truncated to whole pixels.
     */
    public static final RectF fitInside(
            final float actualW,
            final float actualH,
            final int screenW,
            final int screenH,
            final int maxWidth,
            final int maxHeight,
            RectF out) {
        final double aspectRatio = (double) actualW / actualH;
        double fitScale = Math.max(aspectRatio / maxWidth, 1.0 / maxHeight);
        double newW = aspectRatio / fitScale;
        double newH = 1.0 / fitScale;
        out.left = (int) (maxWidth / 2 - newW / 2.0) + screenW;
        out.top = (int) (maxHeight / 2 - newH / 2.0) + screenH;
        out.right = out.left + (int) newW;
        out.bottom = out.top + (int) newH;
        return out;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A loader cancelled on detach is reset and started again, keeping the same project
        // without another setProject call.
        if (displayLoader != null && displayLoader.isCancelled()) {
            displayLoader.recycle();
            displayLoader.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling drops in-flight requests and the loader's DrawData and bitmap, so they are
        // rebuilt on reattach.
        if (displayLoader != null && !displayLoader.isCancelled()) {
            displayLoader.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int backgroundColor;
        // White unless a non-white background is drawn; it fills the screen rectangle behind the
        // image.
        int deviceColor = Color.WHITE;
        super.onDraw(canvas);
        if (displayLoader == null) {
            return;
        }
        backgroundColor = displayLoader.getBackgroundColor();
        Bitmap imageBitmap = displayLoader.getImageBitmap();
        DrawData drawData = displayLoader.getDrawData();
        // Draw background
        if (backgroundColor != Color.WHITE) {
            final double factor = 0.7;
            final int min = 3;
            int r = Color.red(backgroundColor);
            int g = Color.green(backgroundColor);
            int b = Color.blue(backgroundColor);
            // Pure black becomes a near-black 3,3,3 rather than staying black, since dividing zero
            // by the factor would leave it unchanged.
            if (r == 0 && g == 0 && b == 0) {
                deviceColor = Color.rgb(3, 3, 3);
            } else {
                // Channels of 1 or 2 are raised to 3 before brightening by 1/0.7 and clamping at
                // 255; zero channels stay zero. Example: background 100,50,0 gives 142,71,0. The
                // alpha of backgroundColor is dropped because Color.rgb returns an opaque colour.
                r = r > 0 && r < min ? min : r;
                g = g > 0 && g < min ? min : g;
                b = b > 0 && b < min ? min : b;
                deviceColor = Color.rgb(
                        Math.min(255, (int) (r / factor)),
                        Math.min(255, (int) (g / factor)),
                        Math.min(255, (int) (b / factor)));
            }
            paint.setColor(backgroundColor);
            reusableRect.set(0, 0, getWidth(), getHeight());
            // The whole view gets the background with the attribute corner radius.
            canvas.drawRoundRect(reusableRect, cornerRadius, cornerRadius, paint);
        }
        // Draw device & screen
        if (drawData != null) {
            paint.setColor(deviceColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(drawData.scnX1, drawData.scnY1, drawData.scnX2, drawData.scnY2, paint);
            if (imageBitmap != null) {
                // The image is scaled to the screen width and top-aligned, and its height follows
                // the aspect ratio. Example: scnW 300 and a 600x2000 image give scale 0.5 and a
                // 1000-pixel-tall target. The clip then cuts it at the screen bottom.
                float scale = drawData.scnW / imageBitmap.getWidth();
                reusableRect.set(drawData.scnX1, drawData.scnY1, drawData.scnX2, drawData.scnY1 + (scale * imageBitmap.getHeight()));
                canvas.save();
                canvas.clipRect(drawData.scnX1, drawData.scnY1, drawData.scnX2, drawData.scnY2);
                canvas.drawBitmap(imageBitmap, null, reusableRect, paint);
                canvas.restore();
            }
            if (drawData.frameBitmap != null) {
                reusableRect.set(drawData.frameX1, drawData.frameY1, drawData.frameX2, drawData.frameY2);
                canvas.drawBitmap(drawData.frameBitmap, null, reusableRect, paint);
            }
            if (screenOverlayIcon != null) {
                // Centres the icon on the screen rectangle at its own unscaled size.
                int screenOverlayIconLeft = (int) (drawData.scnX1 + (drawData.scnW / 2f)) - screenOverlayIcon.getWidth() / 2;
                int screenOverlayIconTop = (int) (drawData.scnY1 + (drawData.scnH / 2f)) - screenOverlayIcon.getHeight() / 2;
                canvas.drawBitmap(screenOverlayIcon, screenOverlayIconLeft, screenOverlayIconTop, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The loader's start() ignores calls before the view has a size, so this is where a loader
        // created before layout actually begins. Its started flag stops repeated layouts from
        // loading again.
        if (displayLoader != null && !displayLoader.isCancelled()) {
            displayLoader.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact height, the height is derived from the width, e.g. width 400 at the
        // default 75 percent gives 300.
        if (mode != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((width / 100f) * heightPercent), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setProject(String name, String imageUrl, DeviceFrame frame, Orientation orientation, String frameColor,
                           int[] backgroundRGBA) {
        // A live loader with identical inputs is kept, so rebinding the same project does not
        // reload. Otherwise it is cancelled before being replaced, and its late callbacks then
        // store nothing.
        if (displayLoader != null && !displayLoader.isCancelled()) {
            if (displayLoader.isSame(frame, orientation, frameColor, imageUrl, name, backgroundRGBA)) {
                return;
            }
            displayLoader.cancel();
        }
        displayLoader = new DisplayItemLoader(frame, orientation, frameColor, imageUrl, name, backgroundRGBA);
        displayLoader.start();
        invalidate();
    }

    public void setScreenOverlayIcon(int resId) {
        // The icon is decoded at its resource size and only drawn once DrawData exists.
        screenOverlayIcon = BitmapFactory.decodeResource(getResources(), resId);
    }


    /**
     * Holds one project's inputs and its loading state: frame bitmap, then DrawData, then the
     * screen image, then an optional palette. It is both the palette callback and the owner of the
     * two image listeners. start, cancel and recycle drive the lifecycle, and the cancelled flag
     * makes listeners ignore results after cancel.
     */
    private class DisplayItemLoader implements PaletteGenerator.PaletteListener {

        private String name;
        private String url;
        private String frameColor;
        private DeviceFrame frame;
        private int[] backgroundRGBA;
        private Orientation orientation;
        private ImageService.ImgContainer frameContainer;
        private ImageService.ImgContainer imageContainer;
        private PaletteGenerator.CustomPalette palette;
        private int frameResId = -1;
        private boolean started;
        private boolean cancelled;
        private Bitmap imageBitmap;
        private DrawData drawData;

        public DisplayItemLoader(DeviceFrame frame, Orientation orientation, String frameColor,
                                 String url, String name, int[] backgroundRGBA) {
            this.frame = frame;
            this.backgroundRGBA = backgroundRGBA;
            this.orientation = orientation;
            this.frameColor = frameColor;
            this.name = name;
            // Only a project with neither a background nor an image gets a palette derived from
            // its name at once. With an image, the palette comes from that image later, in
            // ImageListener.
            if (backgroundRGBA == null && url == null) {
                palette = PaletteGenerator.fromKey(name);
            }
            frameResId = findResId(new FrameKey(frame, frameColor, orientation));
            // An unknown colour falls back to the frame's null-colour default; if that is missing
            // too, frameResId stays -1 and no frame is drawn.
            if (frameResId == -1 && frameColor != null) {
                frameResId = findResId(new FrameKey(frame, null, orientation));
            }
            this.url = url;
        }

        private void startFrameLoad() {
            if (frameResId != -1) {
                frameContainer = ImageService.loadRes(getContext(), frameResId,
                        new FrameListener());
            }
        }

        /**
         * Needs DrawData because it passes the truncated screen width along with the URL. It is
         * called only after the screen rectangle is known.
         */
        private void startImageLoad(DrawData drawData) {
            if (url != null) {
                imageContainer = ImageService.loadImage(getContext(), url, new ImageListener(),
                        true, (int) drawData.scnW, -1);
            }
        }

        /**
         * Runs once until recycle. Clearing drawData and imageBitmap leaves onDraw painting only
         * the background.
         */
        public void cancel() {
            if (!cancelled) {
                cancelled = true;
                if (frameContainer != null) {
                    frameContainer.cancelRequest();
                }
                if (imageContainer != null) {
                    imageContainer.cancelRequest();
                }
                drawData = null;
                imageBitmap = null;
            }
        }

        public int getBackgroundColor() {
            // An explicit array is read as red, green, blue, alpha, and reordered for Color.argb.
            // Otherwise the palette's vibrant colour is used, or else a light grey of 242,242,242.
            return backgroundRGBA != null ?
                    Color.argb(backgroundRGBA[3], backgroundRGBA[0], backgroundRGBA[1], backgroundRGBA[2]) :
                    palette != null ?
                            palette.getVibrantColor() :
                            Color.rgb(242, 242, 242);
        }

        public DrawData getDrawData() {
            return drawData;
        }

        public Bitmap getImageBitmap() {
            return imageBitmap;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isSame(DeviceFrame frame, Orientation orientation, String frameColor,
                              String imageUrl, String name, int[] backgroundRGBA) {
            // Frame and orientation are compared by identity, the background array by content, and
            // the strings through StringUtil.equals.
            return frame == this.frame &&
                    orientation == this.orientation &&
                    Arrays.equals(this.backgroundRGBA, backgroundRGBA) &&
                    StringUtil.equals(name, this.name) &&
                    StringUtil.equals(frameColor, this.frameColor) &&
                    StringUtil.equals(url, imageUrl);
        }

        @Override
        public void onGenerated(PaletteGenerator.CustomPalette palette, Bitmap bitmap, boolean cached) {
            // The palette is kept only while not cancelled, but the view is redrawn either way.
            if (!isCancelled()) {
                this.palette = palette;
            }
            invalidate();
        }

        /**
         * Cancels, then clears both flags so start can run again; frameResId, url and palette are
         * kept.
         */
        public void recycle() {
            cancel();
            cancelled = false;
            started = false;
        }

        public void start() {
            // Runs at most once per recycle, and only when the view has a size, because DrawData
            // needs the canvas dimensions. With a frame, the image load waits for FrameListener.
            // Without one, a bare screen rectangle is built and the image is requested right away.
            if (!cancelled && !started && getWidth() != 0 && getHeight() != 0) {
                started = true;
                if (frameResId != -1) {
                    startFrameLoad();
                } else {
                    drawData = new DrawData(getWidth(), getHeight(), hozInset, verInset);
                    startImageLoad(drawData);
                }
            }
        }

        /**
         * Receives the screen image for the current loader.
         */
        private class ImageListener implements ImageService.ImgListener {

            @Override
            public void onErrorResponse(ImageService.ImgContainer container, Throwable t, boolean cacheOnly) {
                // Nothing is stored on failure; the redraw shows whatever DrawData exists.
                invalidate();
            }

            @Override
            public void onResponse(ImageService.ImgContainer container, boolean sameAsPrevious, boolean immediate) {
                if (!isCancelled()) {
                    imageBitmap = container.getBitmap();
                }
                // Without an explicit background, the palette is generated from the loaded image
                // and the project name, and onGenerated stores it.
                if (!isCancelled() && backgroundRGBA == null) {
                    PaletteGenerator.generateAsync(url, imageBitmap, name, DisplayItemLoader.this);
                }
                invalidate();
            }
        }

        /**
         * Receives the frame bitmap and builds the layout the image load depends on.
         */
        private class FrameListener implements ImageService.ImgListener {

            @Override
            public void onErrorResponse(ImageService.ImgContainer container, Throwable t, boolean cacheOnly) {
                invalidate();
            }

            @Override
            public void onResponse(ImageService.ImgContainer container, boolean sameAsPrevious, boolean immediate) {
                if (!isCancelled()) {
                    Bitmap bitmap = container.getBitmap();
                    // The size used is the view size at the time the frame arrives, with the
                    // bounds measured or looked up for this frame drawable.
                    drawData = new DrawData(getWidth(), getHeight(), hozInset, verInset, bitmap,
                            calculateBounds(bitmap, frameResId));
                    startImageLoad(drawData);
                }
                invalidate();
            }
        }
    }

    /**
     * Lookup key for the frame table; equality and hash both depend on all three fields, with
     * colour allowed to be null.
     */
    private static class FrameKey {

        private DeviceFrame frame;
        private String color;
        private Orientation orientation;

        public FrameKey(DeviceFrame frame, String color, Orientation orientation) {
            this.frame = frame;
            this.color = color;
            this.orientation = orientation;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null) {
                FrameKey other = (FrameKey) o;
                return other.orientation == orientation && other.frame == frame &&
                        StringUtil.equals(other.color, color);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Sums the field hashes, leaving out colour when it is null, so equal keys hash
            // equally.
            return color != null ?
                    frame.hashCode() + color.hashCode() + orientation.hashCode() :
                    frame.hashCode() + orientation.hashCode();
        }
    }

    /**
     * Screen rectangle inside a frame bitmap, in that bitmap's pixels. floating means the screen
     * stops above the bitmap's bottom row.
     */
    public static class Bounds {
        int l;
        int t;
        int r;
        int b;
        boolean floating;

        public Bounds(int left, int top, int right, int bottom, boolean floating) {
            this.l = left;
            this.t = top;
            this.r = right;
            this.b = bottom;
            this.floating = floating;
        }
    }

    /**
     * Canvas-space layout for one draw: the screen rectangle (scn*) and, when there is a frame,
     * its rectangle and scale (frame*). Screen edges are whole pixels, floored at the left and top
     * and ceiled at the right and bottom.
     */
    public static class DrawData {
        public float scnX1;
        public float scnY1;
        public float scnX2;
        public float scnY2;
        public float scnW;
        public float scnH;
        public float scnCx;
        public float scnCy;
        public int frameX1;
        public int frameY1;
        public int frameX2;
        public int frameY2;
        public float frameScale;
        public int frameH;
        private RectF rect = new RectF();
        public Bitmap frameBitmap;
        public int frameW;

        /**
         * Frameless layout: a 1.35:1 screen fitted within the inset area, centred horizontally and
         * resting on the canvas bottom. Example: canvas 540x340 with insets of 20 gives 405x300,
         * moved to x 67.5 and y 40. That yields scnX1 67, scnX2 473, scnY1 40 and scnY2 340.
         */
        public DrawData(int canvasW, int canvasH, int hozInset, int verInset) {
            fitInside(1.35f, 1, 0, 0, canvasW - hozInset * 2, canvasH - verInset * 2, rect);
            // offsetTo replaces the offset fitInside applied, so the rectangle ignores the top
            // inset and rests on the canvas bottom edge.
            rect.offsetTo(canvasW / 2 - rect.width() / 2f, canvasH - rect.height());
            scnX1 = (float) Math.floor(rect.left);
            scnY1 = (float) Math.floor(rect.top);
            scnX2 = (float) Math.ceil(rect.right);
            scnY2 = (float) Math.ceil(rect.bottom);
            scnW = scnX2 - scnX1;
            scnH = scnY2 - scnY1;
            scnCx = scnX1 + scnW / 2f;
            scnCy = scnY1 + scnH / 2f;
        }

        /**
         * Framed layout: the frame bitmap is fitted within the insets and centred horizontally. It
         * is centred vertically when floating, otherwise it sits on the bottom edge. The screen
         * bounds are then scaled by the same factor. Example: a 1000x800 frame on a 540x340 canvas
         * gives frame 375x300 at 83,40 with scale 0.375. Bounds 95,48,903,800 then become a screen
         * from 118,58 to 422,340.
         */
        public DrawData(int canvasW, int canvasH, int hozInset, int verInset,
                        Bitmap bitmap, Bounds bounds) {
            this.frameBitmap = bitmap;
            int frameActualW = bitmap.getWidth();
            fitInside(frameActualW, bitmap.getHeight(), 0, 0,
                    canvasW - hozInset * 2, canvasH - verInset * 2, rect);
            frameW = (int) rect.width();
            frameH = (int) rect.height();
            frameX1 = canvasW / 2 - frameW / 2;
            // Non-floating frames ignore the vertical inset at the bottom so the device appears to
            // rise from the view's lower edge.
            frameY1 = bounds.floating ? canvasH / 2 - frameH / 2 : canvasH - frameH;
            frameX2 = frameX1 + frameW;
            frameY2 = frameY1 + frameH;
            // One scale for both axes, taken from the width, since fitInside keeps the bitmap's
            // aspect ratio.
            frameScale = frameW / ((float) frameActualW);
            scnX1 = (float) Math.floor(frameX1 + bounds.l * frameScale);
            scnY1 = (float) Math.floor(frameY1 + bounds.t * frameScale);
            scnX2 = (float) Math.ceil(frameX1 + bounds.r * frameScale);
            scnY2 = (float) Math.ceil(frameY1 + bounds.b * frameScale);
            scnW = scnX2 - scnX1;
            scnH = scnY2 - scnY1;
            scnCx = scnX1 + scnW / 2f;
            scnCy = scnY1 + scnH / 2f;
        }
    }

}
