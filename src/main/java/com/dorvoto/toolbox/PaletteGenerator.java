/*
 * Picks one accent color per image, either a vibrant color extracted from a bitmap or a fallback
 * chosen by hashing a URL. generateAsync serves the color from an LRU cache keyed by imageUrl, or
 * otherwise runs the Palette builder asynchronously and caches the result. The listener is always
 * called, with a flag saying whether the color came from the cache.
 */
package com.dorvoto.toolbox;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.support.v7.graphics.Palette;

public class PaletteGenerator {
    private static int[] DEFAULT_VIBRANT_COLORS = {0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
            0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39, 0xffffeb3b, 0xffffc107, 0xffff9800,
            0xffff5722, 0xff795548, 0xff9e9e9e, 0xff607d8b};

    /**
     * Holds up to 500 palettes. Null keys are never looked up, because LruCache rejects them.
     */
    private static LruCache<String, CustomPalette> cache = new LruCache<>(500);

    public interface PaletteListener {
        void onGenerated(CustomPalette palette, Bitmap bitmap, boolean isCached);
    }
    public static class CustomPalette {
        private int vibrantColor;

        private int getDefaultVibrantColor(String imageUrl) {
            // A null URL gives white. Otherwise the hash picks a stable table entry; for example,
            // a hash of 45 gives 45 % 19, which is index 7.
            return imageUrl == null ? Color.WHITE :
                    DEFAULT_VIBRANT_COLORS[Math.abs(imageUrl.hashCode()) % DEFAULT_VIBRANT_COLORS.length];
        }

        public CustomPalette(String imageUrl) {
            vibrantColor = getDefaultVibrantColor(imageUrl);
        }

        public CustomPalette(String imageUrl, Palette palette) {
            this.vibrantColor = palette.getVibrantColor(getDefaultVibrantColor(imageUrl));
        }

        public int getVibrantColor() {
            return vibrantColor;
        }
    }

    public static CustomPalette fromKey(String imageUrl) {
        return new CustomPalette(imageUrl);
    }

    public static void generateAsync(final String imageUrl, final Bitmap bitmap, final String defaultImageUrl, final PaletteListener listener) {
        // On a cache hit or the fallback path, the listener runs before this method returns; after
        // a generate call it runs later, from the callback.
        CustomPalette customPalette = imageUrl == null ? null : cache.get(imageUrl);
        if (customPalette != null) {
            listener.onGenerated(customPalette, bitmap, true);
        } else if (bitmap != null && imageUrl != null) {
            Palette.Builder builder = Palette.from(bitmap);
            builder.maximumColorCount(40);
            builder.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette p) {
                    // The fallback color comes from defaultImageUrl, even though the result is
                    // stored under imageUrl.
                    CustomPalette newCustomPalette = new CustomPalette(defaultImageUrl, p);
                    cache.put(imageUrl, newCustomPalette);
                    listener.onGenerated(newCustomPalette, bitmap, false);

                }
            });
        } else {
            // Without a bitmap or a URL, the fallback palette is reported and not cached.
            listener.onGenerated(new CustomPalette(defaultImageUrl), bitmap, false);
        }
    }
}
