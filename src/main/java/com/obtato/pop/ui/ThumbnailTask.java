package com.obtato.pop.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obtato.pop.util.DatabaseUtils;

import idv.jason.lib.imagemanager.LocalImage;

/**
 * Reads the size of a mockup's image file when the database does not know it yet and stores it on
 * the image row, so the next load of the mockup can lay the image out.
 */
class ThumbnailTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String mockupClientId;
    private final String imageClientId;
    private final String url;

    ThumbnailTask(Context context, String mockupClientId, String imageClientId, String url) {
        this.context = context.getApplicationContext();
        this.mockupClientId = mockupClientId;
        this.imageClientId = imageClientId;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (url == null || imageClientId == null) {
            return null;
        }
        String path = url.startsWith(LocalImage.LOCAL_FILE_PREFIX)
                ? url.substring(LocalImage.LOCAL_FILE_PREFIX.length()) : url;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            DatabaseUtils.updateImage(context, imageClientId, options.outWidth, options.outHeight);
        }
        return null;
    }
}
