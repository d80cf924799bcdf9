/*
 * Copies an image picked through the content resolver into a ".imported" folder under the app's
 * external files directory. It reports the copy's file Uri, pixel size and extension.
 * importPickedImg resolves the MIME type, picks an extension, streams the bytes across, and then
 * reads only the image bounds from the copy.
 */
package com.dorvoto.canvas;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for importing images picked from the gallery
 * 
 *
 */
public class ImageUtil {

    public void put(String uri, String path) {

    }

    public static final class FileImageData {

        private String uri;
        private int height;
        private int width;
        private String extension;

        FileImageData(String uri, int width, int height, String extension) {
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }

        public int getHeight() {
            return height;
        }

        public String getUri() {
            return uri;
        }

        public int getWidth() {
            return width;
        }
    }


    public static FileImageData importPickedImg(Context context, Uri uri) {
        ContentResolver cR = context.getContentResolver();
        String mimeType = cR.getType(uri);

        // When the resolver reports no type, the path ending decides; any other ending leaves
        // mimeType null.
        if (mimeType == null) {
            String filePath = uri.getPath().toLowerCase();
            if (filePath.endsWith("jpg") || filePath.endsWith("jpeg")) {
                mimeType = "image/jpg";
            }
            if (filePath.endsWith("png")) {
                mimeType = "image/png";
            }
        }

        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);


        // Both spellings of the JPEG extension give copies ending in ".jpg".
        if (!TextUtils.isEmpty(ext) && ext.equals("jpeg")) {
            ext = "jpg";
        }

        String folderName = ".imported";

        File rootFolder = context.getExternalFilesDir(null);
        File appFolder = new File(rootFolder, folderName);
        // The copy is named and reported with the source extension, or "jpg" when it is unknown.
        String fileExt = TextUtils.isEmpty(ext) ? "jpg" : ext;
        File newFile = new File(
                appFolder, "pic_" + System.currentTimeMillis() + "." + fileExt);

        boolean error = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            // Creates the ".imported" folder on the first import.
            newFile.getParentFile().mkdirs();

            newFile.createNewFile();

            in = cR.openInputStream(uri);


            out = new FileOutputStream(newFile);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }


        } catch (Exception e) {
            // Any failure, including openInputStream returning null and read then throwing, makes
            // the method return null.
            error = true;
        } finally {
            try {
                // in or out may still be null here; the resulting exception is swallowed.
                in.close();
            } catch (Exception ex) {

            }

            try {
                out.close();
            } catch (Exception ex) {

            }
        }

        if (error) {
            return null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels; a
            // file that cannot be decoded leaves both at -1.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(newFile.getPath(), options);

            int height = options.outHeight;
            int width = options.outWidth;

            return new FileImageData("file://" + newFile.getAbsolutePath(), width, height, fileExt);
        }
    }

}
