package com.dorvoto.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Okio;

/**
 *
 * Encapsulates user modifiable details about file locations and where to read/write files
 */
public class Configuration {


    private Context context;

    public Configuration(Context context){
        this.context = context;
    }
    /**
     * Whether the activity is allowed to rotate.
     */
    public boolean allowRotation() {
        return true;
    }

    /**
     * Called whenever a new file is required for storing the Canvas, or undo/redo temporary file
     *
     * @return the that should be used to store a new canvas json representation
     *
     */
    public File onCreateNewJsonFile() {
        // The file lands in the app's private files folder under a random name with a ".json"
        // suffix.
        return FileUtil.newTempFile(context, "json");
    }

    /**
     * Called whenever a new file is required for storing the Canvas's bitmap representation
     *
     *
     * @return the that should be used to store a new canvas bitmap representation
     *
     */
    public File onCreateNewImageFile() {
        return FileUtil.newTempFile(context,"png");
    }

    /**
     * implement to customize the image format when saving to create bitmap
     * By default this is PNG
     */
    public Bitmap.CompressFormat getSaveCompressFormat()
    {
        return Bitmap.CompressFormat.PNG;
    }


    /**
     * Override to intercept canvasActivity start
     *
     * @param canvasActivity
     */
    public void onActivityStart(CanvasActivity canvasActivity) {

    }

    /**
     * Override to intercept canvasActivity shutdown
     *
     * @param canvasActivity
     */
    public void onActivityStop(CanvasActivity canvasActivity) {

    }

    /**
     * Called whenever a picked image is resolved.
     * This method is given an opportunity to modify the incoming uri.
     *
     *
     * @param uri   the image uri
     *
     * @return The resolved uri
     */
    public Uri onResolveImportedImage(String name, Uri uri, String mimeType) {
        return uri;
    }




    /**
     * Called whenever an image is about to be loaded
     * This method is given an opportunity to modify the incoming url (for example if using a URL shortener
     * it may want to return the full url to the file) since this is the uri we will load with Glide
     *
     * @param uri   the image uri
     *
     * @return The uri to load
     */

    public Uri onResolveImageToLoad(Uri uri) {
        return uri;
    }


    /**
     * Called to load a canvas. This method should return a String contain the canvas json data to be deserialized
     *
     * @param canvasUri   the canvas uri
     *
     * @return The json data
     */
    public String onLoadCanvasUri(Uri canvasUri) throws IOException {
        // "file" URIs are read from disk and "content" URIs, such as a document picker's, through
        // the content resolver; every other scheme goes through an HTTP GET.
        if ("file".equals(canvasUri.getScheme())) {
            // A missing or unreadable file yields an empty string rather than an IOException,
            // because readFileToString swallows errors.
            return FileUtil.readFileToString(new File(canvasUri.getPath()));
        } else if ("content".equals(canvasUri.getScheme())) {
            InputStream in = context.getContentResolver().openInputStream(canvasUri);
            try {
                return Okio.buffer(Okio.source(in)).readUtf8();
            } finally {
                in.close();
            }
        } else {
            // A fresh client per call, executed synchronously, so this must not run on the main
            // thread.
            OkHttpClient client = new OkHttpClient();
            Request.Builder b = new Request.Builder();
            b.url(canvasUri.toString());
            okhttp3.Response response = client.newCall(b.build()).execute();
            // An error status fails the load, so an error page is never read as canvas json.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Canvas load failed with status " + response.code());
            }
            return response.body().string();
        }
    }


}
