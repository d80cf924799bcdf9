/*
 * Builds a demo project for a user from a bundled JSON asset and writes it to the content provider
 * in one batch. The JSON is parsed into a project model, and the project, its mockups and their
 * elements get fresh UUIDs and timestamps. A first pass maps each old mockup id to a new one, so
 * element links can be rewritten before the mockups themselves are renamed. Asset images are
 * copied to the sample folder and measured to fill each mockup's single image record.
 * ProjectsHandler.parseProject turns the model into operations, which are applied under the
 * in.obtato.pop authority.
 */
package com.obtato.pop.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.obtato.pop.Constants;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.popapp.model.Elements;
import com.obtato.pop.popapp.model.Images;
import com.obtato.pop.popapp.model.Mockups;
import com.obtato.pop.popapp.model.ProjectsFull;
import com.obtato.pop.util.FileUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import idv.jason.lib.imagemanager.LocalImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GenerateSampleProjectTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = GenerateSampleProjectTask.class.getSimpleName();
    private static final String SAMPLE_PATH = "sample/sample_project.json";
    private Context mContext;
    private String mUserId;
    public GenerateSampleProjectTask(Context context, String userId) {
        mContext = context;
        mUserId = userId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            InputStream sampleProjectInputStream = mContext.getAssets().open(SAMPLE_PATH);
            String sampleJsonString = FileUtils.read(sampleProjectInputStream);
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            HashMap<String, String> mockupIdMap = new HashMap<>();
            // One timestamp is shared by every record: the Long form for updated_at fields and the
            // string form for created_at.
            Long now = System.currentTimeMillis();
            String nowString = Long.toString(now);
            ProjectsFull sampleProject = new Gson().fromJson(sampleJsonString, ProjectsFull.class);
            sampleProject.client_id = StringUtils.genUUID();
            sampleProject.user_id = mUserId;
            sampleProject.created_at = nowString;
            sampleProject.updated_at = now;
            sampleProject.is_public = "true";
            sampleProject.is_editable = "true";
            try {
                // The cover becomes a local file path with the library's prefix. If copying the
                // asset fails, the cover keeps its parsed value and the project is still created.
                sampleProject.cover = LocalImage.LOCAL_FILE_PREFIX +
                        FileUtils.ensureAssetFileExists(mContext, "sample", sampleProject.create_cover_file,
                                Constants.getSampleProjectFolder(mContext).getAbsolutePath());
            } catch (IOException e1) {
                Log.e(TAG, "can not get sample image");
            }
            // All new mockup ids must exist before any element is visited, since an element may
            // link to a mockup later in the list.
            for (Mockups mockup : sampleProject.mockups) {
                mockupIdMap.put(mockup.client_id, StringUtils.genUUID());
            }

            for (Mockups mockup : sampleProject.mockups) {
                for (Elements element : mockup.elements) {
                    element.client_id = StringUtils.genUUID();
                    element.created_at = nowString;
                    element.updated_at = now;
                    element.is_auto_link_back = "false";
                    // Rewrites the link through the map; an element whose link is not a mockup id
                    // from the file, including a missing link, ends up with null.
                    element.link_to = mockupIdMap.get(element.link_to);
                }
                // Replaces any images from the JSON with exactly one new image per mockup.
                mockup.images = new ArrayList<>();
                Images image = new Images();
                image.thumb_h = sampleProject.thumb_h;
                image.thumb_w = sampleProject.thumb_w;
                image.client_id = StringUtils.genUUID();
                image.scrolling = "fixed";
                image.created_at = nowString;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, so width and height are read without loading the
                // pixels.
                options.inJustDecodeBounds = true;
                try {
                    String path = FileUtils.ensureAssetFileExists(mContext, "sample", mockup.create_image_file,
                            Constants.getSampleProjectFolder(mContext).getAbsolutePath());
                    BitmapFactory.decodeFile(path, options);
                    // If decoding fails, BitmapFactory sets outWidth and outHeight to -1, and
                    // those values are stored as the size.
                    image.w = Integer.toString(options.outWidth);
                    image.h = Integer.toString(options.outHeight);
                    image.url = LocalImage.LOCAL_FILE_PREFIX + path;
                } catch (IOException e) {
                    Log.e(TAG, "can not get sample image");
                }
                mockup.images.add(image);
                mockup.updated_at = now;
                // The mockup's id is swapped last, after its elements were linked using the old
                // ids as map keys.
                mockup.client_id = mockupIdMap.get(mockup.client_id);
            }

            ProjectsHandler.parseProject(mContext, sampleProject, batch);
            Log.d(TAG, "client_id:" + sampleProject.client_id);
            ContentResolver resolver = mContext.getContentResolver();
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationAppliationException", e);
        }
        // The flag is set after the try block, so it is stored as true whether or not the batch
        // was applied.
        PreferenceUtils.setBooleanSharePreference(mContext, "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED", true);
        return null;
    }
}
