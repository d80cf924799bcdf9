/*
 * Maps the text after a name's last dot to a MIME type through a fixed table filled once in the
 * static block.
 */
package com.dorvoto.toolbox;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension; an unknown extension gives "application/octet-stream".
 */
public class MimeTypes {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("json", "application/json");
    }

    public static String getMIMEType(File file) {
        return getMIMEType(file.getName());
    }

    public static String getMIMEType(String pathOrName) {
        int dot = pathOrName.lastIndexOf('.');
        // Lowercased with Locale.US, so "A.JPG" is image/jpeg; a dot only in a directory, as
        // "dir.v2/file", leaves "v2/file", which misses the table.
        String type = dot < 0 ? null : TYPES.get(pathOrName.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }
}
