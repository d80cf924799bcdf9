/*
 * Keeps mockup rows in the local content provider in step with the server in both directions.
 * Incoming JSON is turned into ContentProviderOperation batches by parseMockup and
 * batchMockupsFull. Both rely on parseMockupsFull, which uses per-field update-at timestamps so
 * that only newer server values overwrite local ones. Outgoing work runs through two methods:
 * processNew uploads mockups that have no server_id yet together with their image, and
 * processUpdated sends changed fields, new current images and deletions for rows marked
 * local_changed. The synced_at, updated_at and *_uat columns are the shared state that decides
 * what is sent, skipped or cleared, and a successful upload writes back a server_id so processNew
 * no longer picks that row.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.Comments;
import com.obtato.pop.popapp.model.CreateMockupResponse;
import com.obtato.pop.popapp.model.Images;
import com.obtato.pop.popapp.model.Mockups;
import com.obtato.pop.popapp.uat.MockupUat;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.rest.PostMultipartMethod;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Lists;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import idv.jason.lib.imagemanager.ImageManager;
import idv.jason.lib.imagemanager.InternetImage;
import idv.jason.lib.imagemanager.LocalImage;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods use the context and token given to the constructor, while the static methods
 * take them as arguments instead.
 */
public class MockupHandler {
    private static final String TAG = MockupHandler.class.getSimpleName();

    private Context mContext;
    /**
     * Auth token passed with every server request made through the instance methods.
     */
    private String mToken;
    /**
     * Fetches internet-hosted images into a local file so they can be uploaded as multipart data.
     */
    private ImageManager mImageManager;

    public MockupHandler(Context context, String token) {
        mContext = context;
        mToken = token;
        mImageManager = ImageManager.getInstance(context);
    }

    /**
     *
     * @param json
     * @return batch of database operations for the parsed mockup
     */
    public ArrayList<ContentProviderOperation> parseMockup(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            Mockups full = gson.fromJson(json, Mockups.class);
            if (full != null) {
                String projectClientId = DatabaseUtils.getProjectClientIdFromServerId(mContext, full.project_id);
                parseMockupsFull(mContext, full, batch, projectClientId);
                if (full.images != null) {
                    ImagesHandler.batchImages(mContext, batch, full.client_id, full.images);
                }
            }
        }

        return batch;
    }

    /**
     * Uploads pending mockups with merge set to false.
     */
    public void processNew() {
        processNew(false);
    }

    /**
     * Walks every local mockup row whose server_id is still null and, one row at a time, either
     * deletes it, uploads it or drops it locally. The merge flag only goes into the create URL.
     */
    public void processNew(boolean merge) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(PopContract.Mockups.RAW_URI, null, "server_id IS NULL", null, null);

        final int projectClientIdIndex = c.getColumnIndex("project_client_id");
        final int clientIdIndex = c.getColumnIndex("client_id");
        final int clientImageIdIndex = c.getColumnIndex("local_image");
        final int needDestroyIndex = c.getColumnIndex("mockups_need_destroy");
        final int mockupTitleIndex = c.getColumnIndex("title");
        final int tagsIndex = c.getColumnIndex("tags");

        while (c.moveToNext()) {
            JSONObject param = new JSONObject();
            String projectClientId = c.getString(projectClientIdIndex);
            String mockupClientId = c.getString(clientIdIndex);
            String clientImageId = c.getString(clientImageIdIndex);
            String mockupTitle = c.getString(mockupTitleIndex);
            String tags = c.getString(tagsIndex);

            // A row flagged for destruction that was never uploaded only needs a local delete, so
            // syncToServer is false and no server ids are passed.
            boolean needDestroy = "1".equals(c.getString(needDestroyIndex));
            if (needDestroy) {
                deleteMockup(mContext, mToken, null, projectClientId, null, mockupClientId, false);
                continue;
            }

            String clientImagePath = null;
            Cursor imageCursor = mContext.getContentResolver().query(
                    PopContract.Images.buildImageUri(clientImageId), new String[]{"url"}, null, null, null);
            if (imageCursor.moveToFirst()) {
                clientImagePath = imageCursor.getString(0);
                if (LocalImage.isLocalImage(clientImagePath)) {
                    clientImagePath = clientImagePath.substring("file://".length());
                } else if (InternetImage.isInternetPath(clientImagePath)) {
                    mImageManager.getImageWithoutThread(clientImagePath, null, false);
                    clientImagePath = mImageManager.getImagePath(clientImagePath, null);
                }
            }
            imageCursor.close();


            // Without the project's server id there is no URL to post to, so the row is left
            // untouched and comes up again on a later run.
            String projectServerId = DatabaseUtils.getProjectServerIdFromClientId(mContext, projectClientId);
            if (TextUtils.isEmpty(projectServerId)) {
                Log.d(TAG, "project server id is null. mockup client id = " + mockupClientId);
                continue;
            }

            String mime = StringUtils.partImageMimeType(clientImagePath);

            try{
                param.put("title", mockupTitle);
                param.put("client_id", mockupClientId);
                param.put("tags", tags);
                param.put("image[client_id]", clientImageId);
                // The format is the mime subtype after the last slash, so image/jpeg gives jpeg.
                // An unusable mime only leaves image[format] out, and the upload still goes ahead.
                if (mime == null || mime.lastIndexOf('/') == -1) {
                    Log.e(TAG, "parseImageInfo invalid mime value:" + mime + " for image:" + clientImagePath);
                } else {
                    param.put("image[format]", mime.substring(mime.lastIndexOf('/') + 1));
                }
            } catch (JSONException e) {
                Log.e(TAG, "MockupHandler: exception:" + e);
            }

            // A mockup with no resolvable image file is removed locally instead of being uploaded.
            if (!TextUtils.isEmpty(clientImagePath)) {
                PostMultipartMethod.Multipart multipart = new PostMultipartMethod.Multipart("img_data",
                        clientImagePath, mime);
                createMockup(merge, projectServerId, projectClientId, mockupClientId, param, multipart);
            } else {
                DatabaseUtils.deleteMockup(mContext, projectClientId, mockupClientId);
            }
        }
        c.close();
    }

    /**
     * Pushes local edits of one project's mockups, taking rows with local_changed = true in order
     * of oldest synced_at first. For each row, the mockup's elements and comments are synced
     * first, so their changes go out even when the mockup's own fields are unchanged. currentTime
     * becomes the new synced_at of every row this method finishes.
     */
    public static void processUpdated(Context context, String token, String projectClientId, String
            projectServerId, String currentTime) {
        Cursor c = context.getContentResolver().query(PopContract.buildMockupsUri(projectClientId),
                null, "local_changed=?", new String[]{"true"}, "synced_at ASC");

        int size = c.getCount();
        final int titleIndex = c.getColumnIndex("title");
        final int notesIndex = c.getColumnIndex("notes");
        final int tagsIndex = c.getColumnIndex("tags");
        final int currentImageClientIdIndex = c.getColumnIndex("local_image");
        final int titleUatIndex = c.getColumnIndex("title_uat");
        final int notesUatIndex = c.getColumnIndex("notes_uat");
        final int currentImageUatIndex = c.getColumnIndex("current_image_uat");
        final int tagsUatIndex = c.getColumnIndex("tags_uat");
        final int syncedIndex = c.getColumnIndex("synced_at");
        final int updatedIndex = c.getColumnIndex("updated_at");
        final int clientIdIndex = c.getColumnIndex("client_id");
        final int serverIdIndex = c.getColumnIndex("server_id");
        final int needDestroyIndex = c.getColumnIndex("mockups_need_destroy");

        for (int i = 0; i < size; i++) {
            c.moveToPosition(i);
            Long updated = c.getLong(updatedIndex);
            Long syncedTime = c.getLong(syncedIndex);
            String mockupClientId = c.getString(clientIdIndex);
            String serverId = c.getString(serverIdIndex);

            ElementsHandler.processUpdated(context, token, projectClientId, mockupClientId, serverId,
                    currentTime);
            CommentsHandler.processUpdated(context, token, projectClientId, mockupClientId, serverId,
                    currentTime);

            // A synced_at at or past updated_at means nothing in the mockup itself is newer than
            // the last sync; for example, synced 2000 and updated 1800 only clears the flag.
            if (syncedTime >= updated) {
                clearUpdateFlag(context, projectClientId, mockupClientId, currentTime);
                continue;
            }

            boolean needDestroy = "1".equals(c.getString(needDestroyIndex));

            // A row that was never uploaded has no server target. If it is marked for destruction
            // it is removed locally; otherwise it keeps local_changed set and is left for
            // processNew to upload.
            if (TextUtils.isEmpty(serverId)) {
                Log.d(TAG, "mockup server id is null. client id = " + mockupClientId);
                if (needDestroy) {
                    clearLocalDatabase(context, projectClientId, mockupClientId, true);
                }
                continue;
            }

            // Deletion takes precedence over field updates: the server delete and local cleanup
            // run, and the row is not sent as an update.
            if (needDestroy) {
                deleteMockup(context, token, projectServerId, projectClientId, serverId, mockupClientId, true);
                continue;
            }

            // Each *_uat column holds the time that field was last edited, and a field is sent
            // only when that time is after synced_at. With synced_at 1000, title_uat 1500 and
            // notes_uat 900, only title and title_uat go into the request.
            Long titleUat = c.getLong(titleUatIndex);
            Long notesUat = c.getLong(notesUatIndex);
            Long tagsUat = c.getLong(tagsUatIndex);
            Long currentImageUat = c.getLong(currentImageUatIndex);

            JSONObject param = new JSONObject();
            boolean changed = false;
            try {
                if (syncedTime < titleUat) {
                    String title = c.getString(titleIndex);
                    param.put("title", title);
                    param.put("title_uat", titleUat);
                    changed = true;
                }
                if (syncedTime < notesUat) {
                    String notes = c.getString(notesIndex);
                    param.put("notes", notes);
                    param.put("notes_uat", notesUat);
                    changed = true;
                }
                // Tags are stored as one comma-joined string and sent as a JSON array without
                // empty entries, so a,,b becomes [a, b].
                if (syncedTime < tagsUat) {
                    String tags = c.getString(tagsIndex);
                    String[] tagArray = tags.split(",");
                    JSONArray array = new JSONArray();
                    for (String tag : tagArray) {
                        if (!TextUtils.isEmpty(tag)) {
                            array.put(tag);
                        }
                    }
                    param.put("tags", array);
                    param.put("tags_uat", tagsUat);
                    changed = true;
                }
                // updated_at is added only when some field is sent, and a single update call
                // carries all the changed fields.
                if (changed) {
                    param.put("updated_at", updated);
                    updateMockup(context, token, projectServerId, serverId, param);
                }
                // A newer current image is uploaded as a separate image request after the field
                // update, keyed by the mockup's server id.
                if (syncedTime < currentImageUat) {
                    String currentImageClientId = c.getString(currentImageClientIdIndex);
                    createImage(context, token, serverId, mockupClientId, currentImageClientId);
                }

            } catch (JSONException e) {
                Log.e(TAG, "syncUpdate: exception:" + e);
            }
            // This runs after the update and image calls whether or not they succeeded. The row
            // then leaves this local_changed query until local_changed is set to true again.
            clearUpdateFlag(context, projectClientId, mockupClientId, currentTime);
        }
        c.close();
    }

    /**
     * Marks a mockup row as synced at currentTime with local_changed false. The URI carries
     * PopContract's caller-is-sync-adapter parameter, as the other sync-side writes in this class
     * do.
     */
    private static void clearUpdateFlag(Context context, String projectClientId, String mockupClientId,
                                        String currentTime) {
        ContentValues cv = new ContentValues();
        cv.put("synced_at", currentTime);
        cv.put("local_changed", "false");
        context.getContentResolver().update(
                PopContract.addCallerIsSyncAdapterParameter(PopContract.buildMockupUri(projectClientId, mockupClientId)),
                cv, null, null);
    }

    private static void createImage(Context context, String token, String mockupServerId, String
            mockupClientId, String imageClientId) throws JSONException {
        JSONObject param = new JSONObject();
        boolean needToCreateImage = false;
        //get image path
        String clientImagePath = null;
        Cursor imageCursor = context.getContentResolver().query(PopContract.Images.buildImageUri(imageClientId), new String[]{
                "url", "server_id", "client_id"
        }, null, null, null);
        if (imageCursor.moveToFirst()) {
            clientImagePath = imageCursor.getString(0);
            String serverId = imageCursor.getString(1);
            if (TextUtils.isEmpty(serverId)) {
                if(LocalImage.isLocalImage(clientImagePath)) {
                    clientImagePath = clientImagePath.substring("file://".length());
                    needToCreateImage = true;
                }
                else if(InternetImage.isInternetPath(clientImagePath)) {
                    ImageManager imageManager = ImageManager.getInstance(context);
                    imageManager.getImageWithoutThread(clientImagePath, null, false);
                    clientImagePath = imageManager.getImagePath(clientImagePath,null);
                    needToCreateImage = true;
                }
                try{
                   // The image's own client_id is sent with the upload so the server record can be
                   // matched to the local row.
                   param.put("client_id", imageCursor.getString(2));
                } catch (JSONException e) {
                    Log.e(TAG, "create mockup image fail", e);
                }
            }
        }
        imageCursor.close();

        if (!needToCreateImage) {
            return;
        }

        // As in processNew, the format is the mime subtype after the last slash and is left out
        // when the mime is unusable.
        String mime = StringUtils.partImageMimeType(clientImagePath);

        try{
            if (mime == null || mime.lastIndexOf('/') == -1) {
                Log.e(TAG, "parseImageInfo invalid mime value:" + mime + " for image:" + clientImagePath);
            } else {
                param.put("format", mime.substring(mime.lastIndexOf('/') + 1));
            }
        } catch (JSONException e) {
            Log.e(TAG, "MockupHandler: exception:" + e);
        }

        PostMultipartMethod.Multipart multipart = new PostMultipartMethod.Multipart(
                "img_data", clientImagePath, mime);
        ImagesHandler.createMockupImage(context, token, mockupServerId, mockupClientId, param, multipart);
    }

    /**
     * Reads the stored update-at timestamps of one mockup. The column order in the projection
     * matches the MockupUat constructor arguments, with updated_at first. Returns null when no
     * local row exists, which parseMockupsFull treats as a new mockup to insert.
     */
    private static MockupUat getLocalMockupUat(Context context, String projectClientId, String mockupId) {
        Cursor c = context.getContentResolver().query(PopContract.buildMockupUri(projectClientId, mockupId), new String[]{
                "updated_at",
                "title_uat",
                "notes_uat",
                "dropbox_revision_uat",
                "current_image_uat",
                "tags_uat"
        }, null, null, null);
        MockupUat mockup = null;
        if (c.moveToFirst()) {
            mockup = new MockupUat(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5));
        }
        c.close();
        return mockup;
    }

    /**
     * Posts the mockup fields and image as a multipart request to the project's mockup URL,
     * sending the stored socket id along with the token. When the response has a server id, the
     * local row receives it. If the server omitted client_id, the id that was sent is used so the
     * local row can still be found. API errors go to ApiCallException.handleError. An
     * OutOfMemoryError while sending or parsing is logged, and the row keeps a null server_id for
     * the next processNew run.
     */
    private void createMockup(boolean merge, String projectServerId, String projectClientId,
                                     String mockupClientId, JSONObject param, PostMultipartMethod.Multipart multipart) {
        CreateServerObject newMockup = new CreateServerObject(ApiConfig.PROJECT_MOCKUP_API(projectServerId, merge),
                new CreateServerObject.CreateParam(param, multipart));
        String socketUid = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.SOCKET_ID");

        try {
            JSONObject response = (JSONObject) newMockup.process(mToken, socketUid);
            Gson gson = new Gson();
            CreateMockupResponse mockup = gson.fromJson(response.toString(), CreateMockupResponse.class);
            if (mockup != null && !TextUtils.isEmpty(mockup.serverId)) {
                if (TextUtils.isEmpty(mockup.client_id)) {
                    mockup.client_id = mockupClientId;
                }
                updateMockupInfo(projectClientId, mockup);
            }
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "out of memory exception when create mockup");
        }
    }

    /**
     * Sends a server delete only when syncToServer is true and both server ids are known. The
     * local rows are removed in every case, including when the server call threw an
     * ApiCallException.
     */
    private static void deleteMockup(Context context, String token, String projectServerId, String projectClientId,
                              String mockupServerId, String mockupClientId, boolean syncToServer) {
        String socketUid = PreferenceUtils.getStringSharePreference(context,
                "com.obtato.pop.pref.SOCKET_ID");

        if (syncToServer && !TextUtils.isEmpty(mockupServerId) && !TextUtils.isEmpty(projectServerId)) {
            DeleteServerObject delete = new DeleteServerObject(ApiConfig.MOCKUP_API(projectServerId, mockupServerId));
            try {
                delete.process(token, socketUid);
            } catch (ApiCallException e) {
                ApiCallException.handleError(context, e);
            }
        }
        clearLocalDatabase(context, projectClientId, mockupClientId, true);
    }

    /**
     * Removes a mockup's elements, comments and images, and then the mockup row itself; it does
     * nothing for an empty client id. fromSyncAdapter decides whether the mockup delete URI
     * carries the sync-adapter parameter, and it is also passed on to the element and comment
     * cleanup.
     */
    public static void clearLocalDatabase(Context context, String projectClientId, String mockupClientId,
                                          boolean fromSyncAdapter) {
        if (TextUtils.isEmpty(mockupClientId)) {
            return;
        }
        ElementsHandler.clearFromMockupId(context, projectClientId, mockupClientId, fromSyncAdapter);
        CommentsHandler.clearFromMockupId(context, projectClientId, mockupClientId, fromSyncAdapter);
        ImagesHandler.clearFromMockupId(context, mockupClientId);
        if (fromSyncAdapter) {
            context.getContentResolver().delete(PopContract
                    .addCallerIsSyncAdapterParameter(PopContract
                            .buildMockupUri(projectClientId, mockupClientId)), null, null);
        } else {
            context.getContentResolver().delete(PopContract
                    .buildMockupUri(projectClientId, mockupClientId), null, null);
        }
    }

    /**
     * Stores the server id and sets both updated_at and synced_at to the server's updated_at. The
     * next processUpdated then sees synced_at >= updated_at and only clears the flag, unless a
     * later local edit moves updated_at forward.
     */
    private void updateMockupInfo(String projectClientId, CreateMockupResponse mockup) {
        ContentValues cv = new ContentValues();
        cv.put("server_id", mockup.serverId);
        cv.put("updated_at", mockup.updated_at);
        cv.put("synced_at", mockup.updated_at);
        mContext.getContentResolver().update(
                PopContract.addCallerIsSyncAdapterParameter(PopContract.buildMockupUri(projectClientId, mockup.client_id)),
                cv,
                null,
                null);

        // Only the first image of the response is stored, through its own batch that is applied at
        // once.
        if (mockup.image != null) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            ImagesHandler.processImage(mContext, batch, mockup.client_id, mockup.image.get(0));
            try {
                mContext.getContentResolver().applyBatch("in.obtato.pop", batch);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the collected field changes as one update request along with the current device time.
     * API errors are handed to ApiCallException.handleError instead of being thrown, so the caller
     * continues either way.
     */
    private static void updateMockup(Context context, String token, String projectServerId, String mockupServerId,
                                     JSONObject param) {
        UpdateServerObject update = new UpdateServerObject(ApiConfig.MOCKUP_API(projectServerId, mockupServerId),
                param, System.currentTimeMillis());
        String socketUid = PreferenceUtils.getStringSharePreference(context,
                "com.obtato.pop.pref.SOCKET_ID");
        try {
            update.process(token, socketUid);
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
        }
    }

    /**
     * Builds a full-refresh batch for one project from the server's mockup list. It adds insert or
     * update operations for every listed mockup, plus its images, elements and comments. It also
     * adds delete operations for uploaded local mockups that the list no longer contains. The
     * method is synchronized on the class, so concurrent calls run one at a time; the caller
     * applies the batch.
     */
    public static synchronized void batchMockupsFull(Context context, ArrayList<Mockups> mockups,
                                                     ArrayList<ContentProviderOperation> batch,
                                                     String projectClientId) {
        // Only rows that already have a server_id are deletion candidates, so local mockups that
        // were never uploaded are kept. For example, local uploaded mockups A, B and C with a
        // server list of A and C leave only B to delete.
        Cursor c = context.getContentResolver().query(PopContract.buildMockupsUri(projectClientId),
                new String[]{"client_id"},
                "server_id IS NOT NULL",
                null, null);
        ArrayList<String> deleteMockups = new ArrayList<>();
        int size = c.getCount();
        for (int i = 0; i < size; i++) {
            c.moveToPosition(i);
            deleteMockups.add(c.getString(0));
        }
        c.close();

        String currentUser = PreferenceUtils.getStringSharePreference(
                context, "com.obtato.pop.pref.CURRENT_USER_ID");
        ArrayList<String> userUpdated = new ArrayList<>();
        for (Mockups mockupsFull : mockups) {
            parseMockupsFull(context, mockupsFull, batch, projectClientId);
            deleteMockups.remove(mockupsFull.client_id);
            if (mockupsFull.images != null) {
                ImagesHandler.batchImages(context, batch, mockupsFull.client_id, mockupsFull.images);
            }
            ElementsHandler.batchElements(context, batch, mockupsFull.elements, projectClientId, mockupsFull.client_id);
            CommentsHandler.batchComments(context, batch, mockupsFull.comments, projectClientId, mockupsFull.client_id);
            if (mockupsFull.comments != null) {
                for (Comments comments : mockupsFull.comments) {
                    // Each comment author is added at most once per call. The current user is
                    // skipped, and all authors are skipped when no current user id is stored.
                    if (!TextUtils.isEmpty(currentUser) && !currentUser.equals(comments.user.server_id) &&
                            !userUpdated.contains(comments.user.server_id)) {
                        UsersHandler.parseSimpleUser(context, comments.user, batch, comments.user.server_id);
                        userUpdated.add(comments.user.server_id);
                    }
                }
            }
        }

        if (deleteMockups.size() > 0) {
            for (String mockupClientId : deleteMockups) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(
                        PopContract.addCallerIsSyncAdapterParameter(
                                PopContract.buildMockupUri(projectClientId, mockupClientId)));
                batch.add(builder.build());
            }
        }
    }

    /**
     * Adds at most one operation for a server mockup. When a local row exists, the operation is an
     * update that only takes the fields MockupUat reports as newer on the server. No operation is
     * added at all when MockupUat reports the mockup as a whole as not updated. Without a local
     * row, the operation is an insert of all fields under projectClientId.
     */
    public static void parseMockupsFull(Context context, Mockups mockups,
                                         ArrayList<ContentProviderOperation> batch, String projectClientId) {
        MockupUat mockupUat = getLocalMockupUat(context, projectClientId, mockups.client_id);
        boolean changed = false;
        ContentProviderOperation.Builder builder;
        if (mockupUat != null) {
            builder = ContentProviderOperation.newUpdate(
                    PopContract.addCallerIsSyncAdapterParameter(PopContract.buildMockupUri(projectClientId, mockups.client_id)));
            if (!mockupUat.isUpdated(mockups.updated_at)) {
                Log.d(TAG, "mockup " + mockups.client_id + " on server is not updated, ignore");
            } else {
                if (mockupUat.isTitleUpdate(mockups.title_uat)) {
                    builder.withValue("title", mockups.title);
                    builder.withValue("title_uat", mockups.title_uat);
                    changed = true;
                }
                if (mockupUat.isNotesUpdate(mockups.notes_uat)) {
                    builder.withValue("notes", mockups.notes);
                    builder.withValue("notes_uat", mockups.notes_uat);
                    changed = true;
                }
                if (mockupUat.isDropboxRevisionUpdate(mockups.dropbox_revision_uat)) {
                    builder.withValue("dropbox_revision", mockups.dropbox_revision);
                    builder.withValue("dropbox_revision_uat", mockups.dropbox_revision_uat);
                    changed = true;
                }
                // Tags are stored comma-joined, and a null server tag list clears the column.
                if (mockupUat.isTagsUpdate(mockups.tags_uat)) {
                    builder.withValue("tags", mockups.tags == null ? null : getTags(mockups.tags));
                    builder.withValue("tags_uat", mockups.tags_uat);
                    changed = true;
                }
                // local_image is pointed at the local image whose server_id equals the new
                // current_image; if none matches, local_image keeps its old value.
                if (mockupUat.isCurrentImageUpdate(mockups.current_image_uat)) {
                    builder.withValue("current_image", mockups.current_image);
                    builder.withValue("current_image_uat", mockups.current_image_uat);
                    if(mockups.images != null && mockups.current_image != null) {
                        for (Images images : mockups.images) {
                            if (mockups.current_image.equals(images.server_id)) {
                                builder.withValue("local_image", images.client_id);
                                break;
                            }
                        }
                    }
                    changed = true;
                }
            }
        } else {
            builder = ContentProviderOperation.newInsert(PopContract.addCallerIsSyncAdapterParameter(
                    PopContract.buildMockupsUri(projectClientId)));
            builder.withValue("server_id", mockups.serverId);
            builder.withValue("client_id", mockups.client_id);
            builder.withValue("current_image", mockups.current_image);
            builder.withValue("title", mockups.title);
            builder.withValue("user_id", mockups.user_id);
            builder.withValue("created_at", mockups.created_at);
            builder.withValue("dropbox_revision", mockups.dropbox_revision);
            if(mockups.tags != null) {
                builder.withValue("tags", getTags(mockups.tags));
            }
            builder.withValue("thumb", mockups.thumb);
            builder.withValue("notes", mockups.notes);
            builder.withValue("sort_order", mockups.order);
            // When create_image_file is set, the first image is taken as the local image;
            // otherwise the image matching current_image is used, if there is one.
            if (!TextUtils.isEmpty(mockups.create_image_file)) {
                builder.withValue("local_image", mockups.images.get(0).client_id);
            } else if (mockups.images != null && mockups.current_image != null) {
                if(mockups.images.size() > 0) {
                    for (Images images : mockups.images) {
                        if (mockups.current_image.equals(images.server_id)) {
                            builder.withValue("local_image", images.client_id);
                            break;
                        }
                    }
                }
            }
            builder.withValue("project_client_id", projectClientId);

            changed = true;
        }

        // Both updates and inserts take updated_at from the server and set synced_at to the
        // device's current time in milliseconds.
        if (changed) {
            builder.withValue("updated_at", mockups.updated_at);
            builder.withValue("synced_at", System.currentTimeMillis());

            batch.add(builder.build());
        }
    }

    /**
     * Joins tags with commas and no trailing comma, so [a, b] gives a,b, and an empty list gives
     * an empty string.
     */
    private static String getTags(ArrayList<String> tags) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String tag : tags) {
            stringBuilder.append(tag);
            stringBuilder.append(",");
        }
        if (tags.size() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

}
