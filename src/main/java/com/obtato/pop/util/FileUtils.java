package com.obtato.pop.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Return the content of inputStream as a String
     */
    public static String read(InputStream is) throws IOException {
        // Uses the platform default charset, so content in another encoding is decoded under that
        // default.
        InputStreamReader reader = new InputStreamReader(is);
        char[] buf = new char[1024];
        StringBuilder result = new StringBuilder();

        int len;
        // Reads in 1024-char chunks and appends only the len chars read, since the last chunk is
        // usually partial.
        while ((len = reader.read(buf, 0, buf.length)) != -1) {
            result.append(buf, 0, len);
        }

        return result.toString();
    }

    /**
     * Ensures that the file named fileName exists in the specified folder.
     * If not, then copy it over from the assets using ctx.
     *
     * @param ctx      The current context
     * @param assetDir The assets folder from where we'll load the data
     * @param fileName The File's Name
     * @param outDir   Folder we want the file to be in
     * @return path to the now existing File
     * @throws IOException
     */
    public static String ensureAssetFileExists(Context ctx, String assetDir, String fileName, String outDir) throws IOException {

        File file = new File(outDir, fileName);

        // check if file exists, if not, copy from assets
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        //copy file from assets
        String assetText = assetDir + File.separator + fileName;
        // openFd works only for assets stored uncompressed in the package; compressed assets throw
        // IOException here.
        AssetFileDescriptor afd = ctx.getAssets().openFd(assetText);
        try {
            FileInputStream fis = afd.createInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
            // copy closes both streams; the asset descriptor is closed in the finally below.
            try {
                copy(fis, out);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } finally {
            afd.close();
        }

        //return path to file
        return file.getAbsolutePath();
    }

    /**
     * Closes both streams even when reading or writing throws; if closing the input throws, the
     * output is not closed.
     */
    public static void copy(InputStream fis, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            fis.close();
            out.close();
        }
    }
}
