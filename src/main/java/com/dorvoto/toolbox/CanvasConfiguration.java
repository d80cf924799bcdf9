package com.dorvoto.toolbox;

import android.content.Context;
import android.net.Uri;

import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.build.BuildProps;
import com.dorvoto.canvas.Configuration;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.io.IOException;

/**
 * The app's canvas settings: opens the uris CanvasUri makes (a local JSON file, or the canvas
 * server's copy fetched with an X-Canvas-Auth token) and gives each imported image the address it
 * will have once SyncCanvasImageCall has uploaded it.
 */
public class CanvasConfiguration extends Configuration {
    private final Context context;

    public CanvasConfiguration(Context context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public String onLoadCanvasUri(Uri canvasUri) throws IOException {
        if (!CanvasUri.SCHEME.equals(canvasUri.getScheme())) {
            return super.onLoadCanvasUri(canvasUri);
        }
        Project project;
        Content content;
        DbHelper db = DbHelper.get(context);
        try {
            // Authority is the project uuid and the last path segment the content uuid, as
            // CanvasUri.create builds them; the helper is released in finally whether or not a
            // query throws.
            project = db.getProjectDao().queryForId(canvasUri.getAuthority());
            content = db.getContentDao().queryForId(canvasUri.getLastPathSegment());
        } finally {
            DbHelper.releaseHelper();
        }
        if (project == null || content == null || content.esCanvasId == null) {
            throw new IOException("No canvas for " + canvasUri);
        }
        RestApi api = RestApi.get(context);
        try {
            // The token is fetched first because the JSON call takes it; any failure of either is
            // rethrown as IOException with its cause kept.
            EsTokenResponse token = api.getEaselToken(project, content).get();
            return api.serialGetCanvasJson(token, content).get();
        } catch (Exception e) {
            throw new IOException("Canvas could not be loaded", e);
        }
    }

    @Override
    public Uri onResolveImportedImage(String uuid, Uri uri, String ext) {
        // Both "png" and ".png" give "/{uuid}.png"; a null ext gives no suffix.
        String suffix = ext == null ? "" : (ext.startsWith(".") ? ext : "." + ext);
        return Uri.parse(context.getString(BuildProps.IMG_UPLOAD_ADDRESS) + "/" + uuid + suffix);
    }
}
