package com.dorvoto.toolbox;

import android.net.Uri;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;

import java.io.File;

/**
 * The uri CanvasActivity opens a screen's canvas from: the local canvas JSON file while it exists,
 * else "canvas://{project uuid}/{content uuid}", which CanvasConfiguration loads from the canvas
 * server.
 */
public class CanvasUri {
    public static final String SCHEME = "canvas";

    public static Uri create(Project project, Content content) {
        if (content.esCanvasFileUri != null) {
            Uri local = Uri.parse(content.esCanvasFileUri);
            if ("file".equals(local.getScheme()) && new File(local.getPath()).exists()) {
                return local;
            }
        }
        return new Uri.Builder().scheme(SCHEME).authority(project.uuid)
                .appendPath(content.uuid).build();
    }
}
