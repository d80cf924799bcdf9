/*
 * Sets Glide's global options at startup. The memory cache and bitmap pool sizes scale with the
 * VM's maximum heap, and network URL loads go through an OkHttp client that uses the
 * IMAGE_DOWNLOAD timeouts.
 */
package com.dorvoto.api.images;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.dorvoto.api.TimeOuts;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Class meant to keep application defaults
 */
public class CustomGlideModule implements GlideModule {

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // max mem in bytes
        long maxMem = Runtime.getRuntime().maxMemory();
        // set glide's memory cache size depending on phones memory
        if (maxMem < 32 * 1024 * 1024) {
            // Under 32 MB of heap the sizes are fixed at 4 MB for the cache and 2 MB for the pool
            // rather than taken as fractions of the heap.
            builder.setMemoryCache(new LruResourceCache(4 * 1024 * 1024));
            builder.setBitmapPool(new LruBitmapPool(2 * 1024 * 1024));
        } else if (maxMem < 64 * 1024 * 1024) {
            // low
            builder.setMemoryCache(new LruResourceCache(10 * 1024 * 1024));
            builder.setBitmapPool(new LruBitmapPool(5 * 1024 * 1024));
        } else if (maxMem < 128 * 1024 * 1024) {
            // medium
            builder.setMemoryCache(new LruResourceCache(
                    (int) (maxMem / 4.0F))
            );
            // The medium tier uses a quarter of the heap for the cache and a tenth for the pool; a
            // 96 MB heap gives a 24 MB cache and a 9.6 MB pool.
            builder.setBitmapPool(new LruBitmapPool(
                    (int) (maxMem / 10.0F)
            ));
        } else if (maxMem < 256 * 1024 * 1024) {
            // high
            builder.setMemoryCache(new LruResourceCache(
                    (int) (maxMem / 3.0F))
            );
            // In the high tier, a 192 MB heap gives a 64 MB cache and a 32 MB pool.
            builder.setBitmapPool(new LruBitmapPool(
                    (int) (maxMem / 6.0F)
            ));
        } else {
            // very high
            builder.setMemoryCache(new LruResourceCache(
                    (int) ((float) maxMem / 2.5))
            );
            // A 512 MB heap gives about a 204.8 MB cache and a 102.4 MB pool; the float-to-int
            // cast caps any result at Integer.MAX_VALUE.
            builder.setBitmapPool(new LruBitmapPool(
                    (int) (maxMem / 5.0F)
            ));
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerComponents(Context context, Glide glide) {
        TimeOuts timeOuts = TimeOuts.IMAGE_DOWNLOAD;
        OkHttpClient client = new OkHttpClient();
        // Only the connect, read and write values are applied here; futureWait is not read.
        client.setReadTimeout(timeOuts.getReadSeconds(), TimeUnit.SECONDS);
        client.setWriteTimeout(timeOuts.getWriteSeconds(), TimeUnit.SECONDS);
        client.setConnectTimeout(timeOuts.getConnSeconds(), TimeUnit.SECONDS);

        // Registering this factory for GlideUrl to InputStream sends Glide's network fetches
        // through the client above, so they use its timeouts.
        glide.register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
