/*
 * Static file helpers for the canvas code: they create files in app-private, top-level external or
 * public Pictures storage, and they copy, delete, read and write text, JPEG and PNG data. The
 * copy, read and write helpers catch their own exceptions. Callers learn of a failure only through
 * copy's boolean, an empty or partial string from readFileToString, or not at all for the write
 * helpers.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;

public class FileUtil {

    /**
     * Shared by every randomName call, so all temp names come from one random stream.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Returns whether dst was written; both streams are closed either way.
     */
    static public boolean copy(File src, File dst) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            // Copies from position 0 through the source's full size in one call; an empty source
            // produces an empty dst and still returns true.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Each close sits in its own try, so a failure closing fis still lets fos be
                // closed.
                if (fis != null) fis.close();
            } catch (Exception e) {}
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {}
        }
    }
    static public void delete(File file) {
        // When the immediate delete fails, the file is queued for removal at VM exit instead; the
        // caller is told nothing either way.
        if(!file.delete()) {
            file.deleteOnExit();
        }
    }

    static public File newExternalFile(Context context, String folderName, String fileName) {
        // The folder sits directly under the external storage root; mkdirs returns false for an
        // existing folder, and that result is ignored.
        File rootFolder = Environment.getExternalStorageDirectory();
        File appFolder = new File(rootFolder, folderName);
        appFolder.mkdirs();

        return new File(appFolder, fileName);
    }

    static public File newExternalPicFile(Context context, String folderName, String fileName) {
        // Uses the shared Pictures directory; MainActivity puts the copies of saved canvases here.
        File rootFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File appFolder = new File(rootFolder, folderName);
        appFolder.mkdirs();

        return new File(appFolder, fileName);
    }

    static public File newInternalFile(Context context, String folderName, String fileName) {
        // App-private storage, so the folder needs no external storage access.
        File rootFolder = context.getFilesDir();
        File tmpFolder = new File(rootFolder, folderName);
        tmpFolder.mkdirs();

        return new File(tmpFolder, fileName);
    }

    /**
     * The "tmp" folder is created and the file is placed inside it.
     */
    static public File newTempFile(Context context, String ext) {
        File rootFolder = context.getFilesDir();

        File tmpFolder = new File(rootFolder, "tmp");

        tmpFolder.mkdirs();

        // The name is random plus the extension, e.g. newTempFile(ctx, "json") gives
        // files/tmp/<random>.json.
        return new File(tmpFolder, randomName() + "." + ext);
    }

    private static String randomName() {
        // 50 random bits in base 32 give at most 10 characters, since 2^50 equals 32^10; leading
        // zero bits make the name shorter.
        return new BigInteger(50, random).toString(32);
    }

    static public String readFileToString(File file) {
        StringBuilder fileContents = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));

            String line;
            // readLine strips line terminators and they are not re-added, so a file holding "a",
            // newline, "b" comes back as "ab".
            while ((line = reader.readLine()) != null)
                fileContents.append(line);
        } catch (Exception e) {
            // Do nothing
        } finally {
            try {
                // If the file could not be opened, reader is still null and the exception here is
                // caught, so a missing file yields an empty string.
                reader.close();
            } catch (Exception e) {}
        }

        return fileContents.toString();
    }

    static public void writeFile(File file, String contents) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            // FileWriter truncates any existing file and uses the platform default charset.
            writer.write(contents);
        } catch (Exception e) {
            // Do nothing
        } finally {
            try {
                // writer is null when the file could not be opened; that exception is swallowed
                // too, so nothing is written and no error reaches the caller.
                writer.close();
            } catch (Exception e) {}
        }
    }

    static public void writeJpg(File file, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 90 on Bitmap's 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void writePng(File file, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public File writeTempFile(Context context, String contents) {
        File rootFolder = context.getFilesDir();
        // The file goes directly in the files folder, not in "tmp" like newTempFile. It is named
        // from the current time in milliseconds, as tmp_canvas_<millis>.json.
        String name = "tmp_canvas_" + String.valueOf(System.currentTimeMillis());
        File tempFile = new File(rootFolder, name + ".json");
        writeFile(tempFile, contents);
        return tempFile;
    }
}
