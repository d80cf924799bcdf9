/*
 * Turns content, projects and users into displayable image URLs. Content not yet on the server
 * resolves to its local file URI. Uploaded content becomes a signed Cloudinary fetch URL whose
 * transformation caps its size, using limits taken from the screen and the optimize preference.
 * init lazily builds the shared client and the size snapshot; each public method that reads them
 * calls init first, and the private generators assume it has run. Generated URLs are memoized in
 * one LRU cache.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.dorvoto.R;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.GravatarData;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.ExploreData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlUtil {

    private static final boolean CLOUDINARY_HTTPS = false;
    private static Cloudinary cloudinary;

    /**
     * Replaced by init whenever the optimize preference no longer matches the snapshot.
     */
    private static MaxImageSizes maxImageSizes;
    /**
     * Group 1 captures the hex hash after the avatar path. The surrounding .* lets the pattern
     * match anywhere in the URL.
     */
    private static Pattern GRAVATAR_PATTERN = Pattern.compile(".*secure.gravatar.com/avatar/([0-9a-fA-F]+).*");

    /**
     * Holds up to 200 URLs from both generators. Keys include the target size or transform name,
     * so changed limits produce new keys instead of stale hits.
     */
    private static LruCache<String, String> cloudinaryCache = new LruCache<String, String>(
            200);

    public static Rect calculateDesiredLargeSize(Context context, int origWidth,
                                                 int origHeight) {
        init(context);

        return calculateDesiredSize(origWidth, origHeight, maxImageSizes.maxImageWidth, maxImageSizes.maxImageHeight, maxImageSizes.maxImagePixels);
    }

    /**
     * Fits the original into maxWidth by maxHeight while keeping its aspect ratio. If maxPixels is
     * not -1, it then shrinks both sides by one factor to meet the pixel budget. Example:
     * 4000x4000 with limits 2048, 2048 and 4000000 first gives 2048x2048, which has an area of
     * 4194304.
     */
    private static Rect calculateDesiredSize(int origWidth, int origHeight, int maxWidth, int maxHeight, int maxPixels) {

        // This dictates the maximum sized image to download
        int finalWidth = getResizedDimension(maxWidth, maxHeight, origWidth, origHeight);
        int finalHeight = getResizedDimension(maxHeight, maxWidth, origHeight, origWidth);

        if (maxPixels != -1) {
            int finalArea = finalWidth * finalHeight;
            int maxArea = maxPixels;

            // Additional rounding to prevent over-sized images
            if (finalArea > maxArea) {
                // Scaling both sides by sf scales the area by sf squared. In the example, sf is
                // sqrt(4000000/4194304)=0.9765625, which gives 2000x2000.
                double sf = Math.sqrt((float) maxArea / (float) finalArea);
                finalWidth = (int) (finalWidth * sf);
                finalHeight = (int) (finalHeight * sf);
            }
        }
        return new Rect(0, 0, finalWidth, finalHeight);
    }

    public static Rect calculateDesiredThumbSize(Context context, int origWidth,
                                                 int origHeight) {
        init(context);
        return calculateDesiredSize(origWidth, origHeight, maxImageSizes.maxThumbWidth, maxImageSizes.maxThumbHeight, maxImageSizes.maxThumbPixels);
    }

    /**
     * Returns baseUrl unchanged when both known sides are strictly smaller than the target, since
     * a limit crop would leave them as they are. Sides of -1 count as unknown and always go
     * through Cloudinary. For example, 800x600 against a 1620x1215 target keeps the original.
     */
    private static String generateLimitCropUrl(String baseUrl, int origWidth, int origHeight, int desiredWidth, int desiredHeight) {
        if (origHeight != -1 && origWidth != -1
                && origWidth < desiredWidth
                && origHeight < desiredHeight) {
            return baseUrl;
        }

        String key = desiredWidth + "|" + desiredHeight + "|" + baseUrl;
        String cacheValue = cloudinaryCache.get(key);
        if (cacheValue != null) {
            return cacheValue;
        }

        Transformation transFormation = new Transformation();
        if (desiredWidth != -1) {
            transFormation.width(desiredWidth);
        }
        if (desiredHeight != -1) {
            transFormation.height(desiredHeight);
        }
        // A limit crop scales down to fit within the width and height but never scales up. The
        // fetch type makes Cloudinary download baseUrl itself.
        transFormation.crop("limit");

        Url url = cloudinary.url().type("fetch");
        url.transformation(transFormation);
        url.privateCdn(false);
        url.secure(CLOUDINARY_HTTPS);
        url.signed(true);
        String ret = url.generate(baseUrl);
        cloudinaryCache.put(key, ret);
        return ret;
    }

    private static String generateNamedTransformUrl(String baseUrl, String namedTransform) {
        String key = namedTransform + ":" + baseUrl;
        String cacheValue = cloudinaryCache.get(key);
        if (cacheValue != null) {
            return cacheValue;
        }

        Transformation transFormation = new Transformation();
        transFormation.named(namedTransform);
        transFormation.quality(85);

        Url url = cloudinary.url().type("fetch");
        url.transformation(transFormation);
        url.privateCdn(false);
        url.secure(CLOUDINARY_HTTPS);
        url.signed(true);
        String ret = url.generate(baseUrl);
        cloudinaryCache.put(key, ret);
        return ret;
    }

    /**
     * Returns null for missing data. A URL matched by the avatar pattern is rebuilt on the fixed
     * avatar endpoint with the extracted hash, size 200, pg rating and d=404; any other URL is
     * returned as is.
     */
    public static String getAvatarImage(GravatarData gravatarData) {
        if (gravatarData == null || gravatarData.url == null) {
            return null;
        }

        Matcher m = GRAVATAR_PATTERN.matcher(gravatarData.url);
        String imgurl;

        if (m.find()) {
            imgurl = "http://127.0.0.1:8485/avatar/" + m.group(1) + "?s=200&r=pg&d=404";
        } else {
            imgurl = gravatarData.url;
        }
        return imgurl;
    }

    /**
     * Builds the same kind of URL from the md5 of the trimmed, lower-cased email, so user and
     * user.email must be non-null.
     */
    public static String getAvatarImage(User user) {
        String imgUrl = "http://127.0.0.1:8485/avatar/"
                + md5(user.email.toLowerCase().trim()) + "?s=200&r=pg&d=404";
        return imgUrl;
    }

    /**
     * Gives the local file URI while content is not on the server, the sized Cloudinary URL once
     * it is, and null when neither applies. The method is synchronized on the class like the other
     * URL getters, so their lazy init does not run concurrently.
     */
    public static synchronized String getImageUrl(Context context, ContentBase contentBase) {
        init(context);

        boolean hasServerContent = isValidImageUrl(contentBase.url) && hasUploadedToServer(contentBase);

        String imgUrl = null;
        if (!hasServerContent && contentBase.imageFileUri != null) {
            imgUrl = contentBase.imageFileUri;

        } else if (hasServerContent) {
            String baseUrl = removeCloudinary(contentBase.url);

            Rect desiredSize = calculateDesiredLargeSize(context, contentBase.width, contentBase.height);
            int dw = desiredSize.width();
            int dh = desiredSize.height();
            imgUrl = generateLimitCropUrl(baseUrl, contentBase.width, contentBase.height, dw, dh);
        }
        return imgUrl;
    }

    public static Point getMaxThumbSize(Context context) {
        init(context);
        return maxImageSizes.getMaxThumbSize();
    }

    public static synchronized String getProjectImage(Context context, Project project) {
        return project.projectImage == null ? project.projectImageFileUri :
                getProjectImage(context, project.getProps(), project.projectImage);
    }

    private static synchronized String getProjectImage(Context context, CachedProps props, String exploreUrl) {
        init(context);
        if (exploreUrl != null) {
            // Only a non-landscape orientation on a fixed frame gets the tall thumbnail. A null
            // orientation counts as portrait, while a null frame or a non-fixed frame gets the
            // landscape transform. props must be non-null whenever exploreUrl is.
            boolean isPortrait = props.getOrientation() != Orientation.LANDSCAPE &&
                    props.getDeviceFrame() != null && props.getDeviceFrame().isFixedFrame();
            return generateNamedTransformUrl(removeCloudinary(exploreUrl), isPortrait ? "thumbnail_fill_320_568" : "thumbnail_landscape_fill");
        }
        return null;
    }

    public static synchronized String getProjectImage(Context context, ExploreData exploreData) {
        return getProjectImage(context, exploreData.getProps(), exploreData.initialImageUrl);
    }

    /**
     * Returns the primary side, capped so that the other side, derived from the aspect ratio,
     * stays within maxSize; -1 bounds fall back to the original sides. Example: primary 1620,
     * bound 4096 and original 4000x3000 give ratio 0.75, and 1215 is within 4096, so the result is
     * 1620. With the axes swapped the ratio is 1.333 and 4096*1.333 exceeds 1620, so the result is
     * 1215.
     */
    private static int getResizedDimension(int bootstrapSize, int maxSize,
                                           int originalWidth, int originalHeight) {
        if (bootstrapSize == -1) {
            bootstrapSize = originalWidth;
        }
        if (maxSize == -1) {
            maxSize = originalHeight;
        }

        double ratio = (double) originalHeight / originalWidth;
        if (bootstrapSize * ratio > maxSize) {
            return (int) (maxSize / ratio);
        } else {
            return bootstrapSize;
        }
    }

    public static synchronized String getThumbUrl(Context context, ContentBase contentBase) {
        init(context);
        boolean hasServerContent = isValidImageUrl(contentBase.url) && hasUploadedToServer(contentBase);

        String imgUrl = null;
        if (!hasServerContent
                && contentBase.thumbFileUri != null) {
            imgUrl = contentBase.thumbFileUri;

        } else if (hasServerContent) {
            String baseUrl = removeCloudinary(contentBase.url);

            // Wider-than-tall content gets a 1200x260 box, and everything else, squares included,
            // gets 260x1200; the limit crop then fits the image inside that box.
            int dw = contentBase.width > contentBase.height ? 1200 : 260;
            int dh = contentBase.width > contentBase.height ? 260 : 1200;

            imgUrl = generateLimitCropUrl(baseUrl, contentBase.width, contentBase.height, dw, dh);
        }
        return imgUrl;
    }

    public static boolean hasUploadedToServer(ContentBase contentBase) {
        // Counts content as uploaded only when its URL is an image and the 4 bit of uploadState is
        // clear.
        return isValidImageUrl(contentBase.url) && (contentBase.uploadState & 4) != 4;
    }

    /**
     * Only the preference is checked for staleness, so the screen size is read again only when
     * that preference flips.
     */
    private static void init(Context context) {
        if (cloudinary == null) {
            Map<String, String> cloudinaryConfig = new HashMap<String, String>();
            cloudinaryConfig.put("cloud_name",
                    context.getString(R.string.cloudinary_cloud_name));
            cloudinaryConfig.put("api_key",
                    context.getString(R.string.cloudinary_api_key));
            cloudinaryConfig.put("api_secret",
                    context.getString(R.string.cloudinary_api_secret));
            cloudinaryConfig.put("cname",
                    context.getString(R.string.cloudinary_cname));
            cloudinary = new Cloudinary(cloudinaryConfig);
        }

        if (maxImageSizes == null || maxImageSizes.isDirty(context)) {
            maxImageSizes = new MaxImageSizes(context);
        }
    }

    /**
     * Judges the URL by the MIME type of its path. Any exception, such as one from a null URL,
     * counts as not an image.
     */
    public static boolean isValidImageUrl(String contentUrl) {
        try {
            return MimeTypes.getMIMEType(parsePath(contentUrl)).startsWith(
                    "image");
        } catch (Throwable t) {
            return false;
        }
    }

    private static String md5(String s) {
        String ret = "";
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking to 0..255 with %02x yields exactly two lowercase hex digits per byte, 32
                // digits in all.
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            ret = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the path part of a hierarchical URI, "" when the authority is
     * followed directly by a query or fragment, or null for opaque URIs.
     */
    private static String parsePath(String input) {
        // Examples: a URL with a host, the path /a/b.png and the query ?x=1 returns /a/b.png. The
        // plain path /sdcard/x.jpg has no ':', so offset is -1 and the whole string is returned. A
        // bare host returns an empty path.
        int end = input.length();

        int offset = input.indexOf(':');
        // A ':' at the end or not followed by '/' marks an opaque URI, which has no path.
        if (offset > -1 && (offset + 1 == end || input.charAt(offset + 1) != '/')) {
            return null;
        }

        int start = offset + 1;
        if (end > start + 1 && input.charAt(start) == '/'
                && input.charAt(start + 1) == '/') {
            start += 2;

            // Skip the authority; the path starts at the next '/'
            while (start < end) {
                char c = input.charAt(start);
                if (c == '?' || c == '#') {
                    return "";
                }
                if (c == '/') {
                    break;
                }
                start++;
            }
        }

        int pathEnd = start;
        while (pathEnd < end) {
            char c = input.charAt(pathEnd);
            if (c == '?' || c == '#') {
                break;
            }
            pathEnd++;
        }

        return input.substring(start, pathEnd);
    }

    private static String removeCloudinary(String baseUrl) {
        // An existing Cloudinary delivery URL is cut back to the original it embeds, starting at
        // the next "http" after index 0, so the fetch is not wrapped twice. Without a second
        // "http" the URL is left unchanged.
        if (baseUrl.startsWith("https://res.cloudinary.com")) {
            int next = baseUrl.indexOf("http", 1);
            if (next != -1) {
                baseUrl = baseUrl.substring(next);
            }
        }
        return baseUrl;
    }

    /**
     * Holds the size limits captured when it was built; init replaces it when the optimize
     * preference changes.
     */
    private static class MaxImageSizes {
        private boolean optimizeImageSizes;
        private int maxDimen;
        private int minDimen;

        private int maxThumbWidth;
        private int maxThumbHeight;
        private int maxThumbPixels;
        private Point maxThumbSize;

        private int maxImageWidth;
        private int maxImageHeight;
        private int maxImagePixels;

        public MaxImageSizes(Context context) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            maxDimen = Math.max(size.x, size.y);
            minDimen = Math.min(size.x, size.y);

            optimizeImageSizes = AppPreferences.optimizeImageSizes(context);

            int maxSize;
            if (optimizeImageSizes) {
                maxSize = 2048;
            } else {
                maxSize = 4096;
            }

            // Thumbnails are a third of the short screen side wide and two thirds tall, each
            // capped at 1600, with no pixel budget. A 1080-pixel short side gives 360x720.
            maxThumbWidth = Math.min((int) (minDimen / 3f), 1600);
            maxThumbHeight = Math.min((int) (minDimen / 3f * 2f), 1600);
            maxThumbPixels = -1;
            maxThumbSize = new Point(maxThumbWidth, maxThumbHeight);

            // Width is 1.5 times the x size in the orientation at build time, so x=1080 gives 1620
            // under either cap. Height is simply the cap.
            maxImageWidth = Math.min(maxSize, (int) (size.x * 1.5));
            maxImageHeight = maxSize;

            maxImagePixels = optimizeImageSizes ? 4000000 : 9000000;
        }

        public Point getMaxThumbSize() {
            return maxThumbSize;
        }

        public boolean isDirty(Context context) {
            return optimizeImageSizes != AppPreferences
                    .optimizeImageSizes(context);
        }
    }
}
