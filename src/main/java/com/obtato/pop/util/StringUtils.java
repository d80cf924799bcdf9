package com.obtato.pop.util;

import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class StringUtils {

    /** A new client id. */
    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    /** Formats a time in milliseconds, given as text, with the pattern. */
    public static String formatTime(String millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(millis)));
    }

    /** The mime type of an image file from its extension, e.g. "image/png"; null if unknown. */
    public static String partImageMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
