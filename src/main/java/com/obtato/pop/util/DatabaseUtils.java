/*
 * Wraps the app's content provider for projects, mockups, elements, comments, images, users,
 * notifications, purchases and error logs, turning edits into ContentValues or
 * ContentProviderOperation batches. Most write methods stamp each changed column with a matching
 * *_uat time, set updated_at, latest_uat and local_changed, and then call SyncUtils.defaultSync.
 * Edits to elements and comments also touch the parent mockup and project rows through
 * setMockupUpdate and setProjectUpdate. Project, mockup and element deletes clear unsynced rows
 * locally through the handler classes, but only flag rows that already have a server_id with a
 * *_need_destroy column. Mockup order is kept as a comma-separated list of client ids in the
 * project's mockups_client_id column, which several methods read, rewrite or turn into a SQL sort
 * clause. The remaining methods are lookups that read the first matching row and close the cursor,
 * or return an open cursor to the caller.
 */
package com.obtato.pop.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.obtato.pop.popapp.ElementsHandler;
import com.obtato.pop.popapp.MockupHandler;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.popapp.data.PurchaseData;
import com.obtato.pop.popapp.model.ProjectLatestUat;
import com.obtato.pop.popapp.model.User;
import com.obtato.pop.provider.PopContract;

import idv.jason.lib.imagemanager.LocalImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * All members are static and the class keeps no state beyond its constants; most methods take a
 * Context and work only through its ContentResolver and the current user id stored in preferences.
 */
public class DatabaseUtils {

    /**
     * Log tag used by every Log.e and Log.d call in this class.
     */
    public static final String TAG = DatabaseUtils.class.getSimpleName();
    /**
     * Tri-state flag for boolean columns: NONE (-1) leaves the column untouched and TRUE (1)
     * stores "true". In updateProject and getElementContentValues, any other value, FALSE
     * included, stores "false".
     */
    public static final int BOOLEAN_UPDATE_NONE = -1;
    public static final int BOOLEAN_UPDATE_TRUE = 1;
    public static final int BOOLEAN_UPDATE_FALSE = 2;

    /**
     * @Description: add project and sync with server
     */
    public static void addProject(Context context, String projectClientId, String projectTitle, Point projectSize,
            Point thumbSize, String type, String cover, String description, boolean isPortrait, boolean isEditable,
            boolean isPublic) {
        // One timestamp is reused for created_at, updated_at and latest_uat, so every time on the
        // new row matches.
        long currentTime = System.currentTimeMillis();
        // getNewProjectContentValues builds the whole row, filling user_id from preferences and
        // marking it unsynced with synced_at 0 and project_need_destroy "0".
        ContentValues cv = getNewProjectContentValues(context, projectClientId, projectTitle, projectSize, thumbSize, type, cover, description, isPortrait, isEditable,
                isPublic, currentTime);
        context.getContentResolver().insert(PopContract.Projects.CONTENT_URI, cv);
        // The insert finishes before SyncUtils.defaultSync is called, so the new row is already in
        // the table when that call runs.
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: update project and sync with server
     */
    public static void updateProject(Context context, String projectClientId, String title, String description,
            String thumb, int isPublic) {
        // Tracks whether any argument passed its filter. When none did, no update is issued and
        // SyncUtils.defaultSync is not called.
        boolean needUpdate = false;
        long currentTime = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        // Title and cover skip both null and empty strings, so they can't be cleared here.
        // Description skips only null, so passing "" clears it.
        if (!TextUtils.isEmpty(title)) {
            cv.put("title", title);
            // Each changed column gets its own *_uat time, and all of them share currentTime.
            cv.put("title_uat", currentTime);
            needUpdate = true;
        }

        if (!TextUtils.isEmpty(thumb)) {
            cv.put("cover", thumb);
            cv.put("cover_uat", currentTime);
            needUpdate = true;
        }

        if (description != null) {
            cv.put("description", description);
            cv.put("description_uat", currentTime);
            needUpdate = true;
        }

        // isPublic follows the BOOLEAN_UPDATE_* convention: -1 leaves is_public alone, 1 stores
        // "true", and any other value, such as 2 or 0, stores "false".
        if (isPublic != DatabaseUtils.BOOLEAN_UPDATE_NONE) {
            cv.put("is_public", isPublic == DatabaseUtils.BOOLEAN_UPDATE_TRUE ? "true" : "false");
            cv.put("is_public_uat", currentTime);
            needUpdate = true;
        }

        // The row-level markers updated_at, latest_uat and local_changed are added only when at
        // least one column changed, so a call with nothing to change leaves the row untouched.
        if (needUpdate) {
            cv.put("updated_at", currentTime);
            cv.put("latest_uat", currentTime);
            cv.put("local_changed", "true");
            context.getContentResolver().update(PopContract.Projects.buildProjectUri(projectClientId), cv,
                null, null);
            SyncUtils.defaultSync(context);
        }
    }

    /**
     * @Description: delete project
     */
    public static void deleteProject(Context context, String clientId) {
        // An empty or null id is only logged; no query, update or sync follows.
        if (TextUtils.isEmpty(clientId)) {
            Log.e(TAG, "delete project fail which clientId is null");
        } else {
            boolean canDelete = false;
            // server_id chooses the delete path. A null server_id means the project was never
            // stored on the server, so it can be removed outright.
            Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(clientId),
                    new String[] {"server_id"}, null, null, null);
            // When no row matches, canDelete stays false and the flagging branch below runs.
            if (c.moveToFirst()) {
                canDelete = c.getString(0) == null;
            }
            c.close();

            if (canDelete) {
                // Projects with no server_id are removed through
                // ProjectsHandler.clearLocalDatabase before SyncUtils.defaultSync is called.
                ProjectsHandler.clearLocalDatabase(context, clientId);
                SyncUtils.defaultSync(context);
            } else {
                // Projects that have a server_id stay in the table, flagged with
                // project_need_destroy "1" and local_changed. reachProjectLimit counts only rows
                // whose flag is "0", so these stop counting toward the limit.
                ContentValues cv = new ContentValues();
                cv.put("project_need_destroy", "1");
                long currentTime = System.currentTimeMillis();
                cv.put("updated_at", currentTime);
                cv.put("latest_uat", currentTime);
                cv.put("local_changed", "true");
                context.getContentResolver().update(PopContract.Projects.buildProjectUri(clientId), cv, null, null);
                SyncUtils.defaultSync(context);

            }
        }
    }

    /**
     * @Description: clone project
     */
    public static boolean cloneProject(Context context, String projectClientId, String newProjectClientId) {
        // Returns false when the source project row is missing or applyBatch throws, and true
        // otherwise.
        boolean result = true;

        // get clone project
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId), null,
                null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            result = false;
        } else {
            // Every insert for the clone goes into this one list and is applied in a single
            // applyBatch at the end, so nothing is written until all operations are built.
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            long currentTime = System.currentTimeMillis();
            // The current user becomes the owner of every copied mockup and element.
            String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            // Canvas and thumbnail sizes are copied from the source row unchanged.
            Point projectSize = new Point();
            projectSize.x = c.getInt(c.getColumnIndex("w"));
            projectSize.y = c.getInt(c.getColumnIndex("h"));
            Point thumbSize = new Point();
            thumbSize.x = c.getInt(c.getColumnIndex("thumb_w"));
            thumbSize.y = c.getInt(c.getColumnIndex("thumb_h"));
            // The source order string sorts the mockup query below; the new order string is
            // rebuilt from the same sequence.
            String mockupsOrder = c.getString(c.getColumnIndex("mockups_client_id"));
            String newMockupOrder = "";

            // create new project
            ContentValues cv = getNewProjectContentValues(context, newProjectClientId,
                    getProperProjectName(context, c.getString(c.getColumnIndex("title"))),
                    projectSize,
                    thumbSize,
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("cover")),
                    c.getString(c.getColumnIndex("description")),
                    "portrait".equals(c.getString(c.getColumnIndex("orientation"))),
                    "true".equals(c.getString(c.getColumnIndex("is_editable"))),
                    "true".equals(c.getString(c.getColumnIndex("is_public"))),
                    currentTime);
            // The project cursor is closed once every value the copy needs has been read from it.
            c.close();

            // get mockup of clone project
            Cursor mockupCursor = context.getContentResolver().query(
                    PopContract.buildMockupsUri(projectClientId),
                    null, null, null, getMockupsOrderStringByArray(mockupsOrder));
            if (mockupCursor.moveToFirst()) {
                int size = mockupCursor.getCount();
                // First pass: every source mockup gets its new UUID before any copy is built. An
                // element in an early mockup that links to a later one can then be remapped
                // through idMapping.
                HashMap<String, String> idMapping = new HashMap<String, String>();
                for (int i = 0; i < size; i++) {
                    mockupCursor.moveToPosition(i);
                    String newMockupId = StringUtils.genUUID();
                    String currentMockupId = mockupCursor.getString(mockupCursor.getColumnIndex("client_id"));
                    idMapping.put(currentMockupId, newMockupId);
                }

                // Second pass: this builds the inserts for each mockup, its newest image and its
                // elements, and appends the new id to the order string. For example, sources a,b
                // mapped to new ids x,y give the new order "x,y".
                for (int i = 0; i < size; i++) {
                    mockupCursor.moveToPosition(i);
                    String currentMockupId = mockupCursor.getString(mockupCursor.getColumnIndex("client_id"));
                    String newMockupId = idMapping.get(currentMockupId);
                    batch.addAll(getCopyMockupOperationsFromCursor(context,
                            mockupCursor,
                            newMockupId,
                            newProjectClientId,
                            idMapping,
                            currentTime,
                            userId));
                    newMockupOrder += newMockupId + ",";

                }

                // Drops the trailing comma left by the loop. size is at least 1 here because
                // moveToFirst succeeded.
                if (size > 0) {
                    newMockupOrder = newMockupOrder.substring(0, newMockupOrder.length() - 1);
                    cv.put("mockups_client_id", newMockupOrder);
                }
            }
            mockupCursor.close();

            // The project insert comes after all the mockup, image and element inserts in the
            // batch.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PopContract.Projects.CONTENT_URI);
            builder.withValues(cv);
            batch.add(builder.build());

            try {
                // On either exception the failure is logged and the method returns false, and no
                // sync is requested.
                context.getContentResolver().applyBatch("in.obtato.pop", batch);
                SyncUtils.defaultSync(context);
            } catch (RemoteException e) {
                Log.e(TAG, "clone project RemoteException", e);
                e.printStackTrace();
                result = false;
            } catch (OperationApplicationException e) {
                Log.e(TAG, "clone mockup OperationApplicationException", e);
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds a full project row. Booleans are stored as the strings "true" and "false", and
     * orientation as "portrait" or "landscape", the same text that cloneProject and isPortrait
     * read back.
     */
    private static ContentValues getNewProjectContentValues(Context context, String projectClientId, String projectTitle,
            Point projectSize, Point thumbSize, String type, String cover, String description, boolean isPortrait,
            boolean isEditable, boolean isPublic, long currentTime) {
        ContentValues cv = new ContentValues();
        cv.put("title", projectTitle);
        cv.put("w", projectSize.x);
        cv.put("h", projectSize.y);
        cv.put("orientation", isPortrait ? "portrait" : "landscape");
        cv.put("type", type);
        cv.put("cover", cover);
        cv.put("description", description);
        // user_id is read from preferences here, not passed in, so the row always belongs to
        // whoever is currently signed in.
        cv.put("user_id", PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID"));
        cv.put("thumb_w", thumbSize.x);
        cv.put("thumb_h", thumbSize.y);
        cv.put("is_public", isPublic ? "true" : "false");
        cv.put("is_editable", isEditable ? "true" : "false");
        cv.put("client_id", projectClientId);
        cv.put("created_at", currentTime);
        cv.put("updated_at", currentTime);
        cv.put("latest_uat", currentTime);
        cv.put("local_changed", "true");
        // project_need_destroy "0" and synced_at 0 mark a live, unsynced row. The "0" is the value
        // that reachProjectLimit filters on.
        cv.put("project_need_destroy", "0");
        cv.put("synced_at", 0);
        return cv;
    }

    /**
     * Batch form of updateProjectMockupOrder: it sets the same columns but returns an operation
     * and makes no sync call, so callers can apply it in the same applyBatch as their other
     * changes.
     */
    private static ContentProviderOperation getUpdateMockupOrderValues(String newOrder, String projectId, long currentTime) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(
                        PopContract.Projects.buildProjectUri(projectId));
        builder.withValue("mockups_client_id",
                newOrder);
        builder.withValue(
                "mockups_client_id_uat",
                currentTime);
        builder.withValue("local_changed", "true");
        builder.withValue("updated_at", currentTime);
        builder.withValue("latest_uat", currentTime);
        return builder.build();
    }

    /**
     * Stores the given comma-separated order as it is, with its _uat time and the row markers,
     * then calls SyncUtils.defaultSync. Nothing checks that the ids exist.
     */
    public static void updateProjectMockupOrder(Context context, String projectClientId, String mockupOrder, long currentTime) {
        ContentValues cv = new ContentValues();
        cv.put("mockups_client_id", mockupOrder);
        cv.put("mockups_client_id_uat", currentTime);
        cv.put("local_changed", "true");
        cv.put("updated_at", currentTime);
        cv.put("latest_uat", currentTime);
        context.getContentResolver().update(PopContract.Projects.buildProjectUri(projectClientId), cv, null, null);
        SyncUtils.defaultSync(context);
    }

    /**
     * Returns the project's order with mockupId placed right after baseMockup. For example,
     * "a,b,c" with base b and new x gives "a,b,x,c". When the project row is missing, "" is
     * returned.
     */
    public static String insertOrder(Context context, String projectId, String baseMockup, String mockupId) {
        String newOrder = "";
        Cursor c = context.getContentResolver().query(
                PopContract.Projects.buildProjectUri(projectId),
                new String[] { "mockups_client_id" }, null, null, null);
        if (c.moveToFirst()) {
            ArrayList<String> mockups = new ArrayList<String>(Arrays.asList(c.getString(0)
                    .split(",")));
            // Only the first occurrence of baseMockup is used. If it is absent, mockupId is not
            // added and the old order comes back unchanged.
            for (int i = 0; i < mockups.size(); i++) {
                if (mockups.get(i).equals(baseMockup)) {
                    // insert after
                    mockups.add(i + 1, mockupId);
                    break;
                }
            }
            for (String mockup : mockups) {
                newOrder += mockup + ",";
            }

            // Strips the trailing comma. split always returns at least one element, so the list is
            // never empty at this point.
            if (mockups.size() > 0) {
                newOrder = newOrder.substring(0,
                        newOrder.length() - 1);
            }
        }
        c.close();
        return newOrder;
    }

    /**
     * Touches the project row with local_changed and latest_uat only, leaving updated_at alone, so
     * a change to a child row also shows on its project.
     */
    private static ContentProviderOperation setProjectUpdate(String projectClientId, long currentTime) {
        return ContentProviderOperation.newUpdate(PopContract.Projects.buildProjectUri(projectClientId))
                .withValue("local_changed", "true")
                .withValue("latest_uat", currentTime)
                .build();
    }

    /**
     * Same as setProjectUpdate, but for one mockup row; used when an element or comment under that
     * mockup changes.
     */
    private static ContentProviderOperation setMockupUpdate(String projectClientId, String mockupClientId, long currentTime) {
        return ContentProviderOperation.newUpdate(PopContract.buildMockupUri(projectClientId, mockupClientId))
                .withValue("local_changed", "true")
                .withValue("latest_uat", currentTime)
                .build();
    }

    /**
     * @Description: add mockup and sync with server
     */
    public static void addMockups(Context context, String[] paths, String[] mockupIds, String projectClientId,
            String[] mockupTitles, String fixed, String mockupOrder) {
        // paths drives the loop. mockupIds and mockupTitles are read at the same index and must be
        // at least as long.
        long currentTime = System.currentTimeMillis();
        ContentValues[] mockupValues = new ContentValues[paths.length];
        ContentValues[] imageValues = new ContentValues[paths.length];
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        for (int i = 0; i < paths.length; i++) {
            // Each mockup gets its own image id, which links the image row (client_id) to the
            // mockup row (local_image).
            String imageId = StringUtils.genUUID();

            // Tags are null and notes are "", so getMockupContentValues writes neither. Title and
            // local_image are written when non-empty.
            mockupValues[i] = getMockupContentValues(mockupTitles[i], imageId, null,
                    "", currentTime);
            mockupValues[i].put("user_id", userId);
            mockupValues[i].put("client_id", mockupIds[i]);
            mockupValues[i].put("project_client_id", projectClientId);
            // New mockups start with mockups_need_destroy "0", the value that
            // getProjectMockupCount filters on.
            mockupValues[i].put("mockups_need_destroy", "0");
            
            imageValues[i] = getImageContentValues(imageId, mockupIds[i], paths[i],
                    fixed, currentTime);
        }
        // Images are inserted before mockups. The two bulk inserts are separate calls, not one
        // batch.
        context.getContentResolver().bulkInsert(PopContract.Images.CONTENT_URI, imageValues);
        context.getContentResolver().bulkInsert(PopContract.buildMockupsUri(projectClientId), mockupValues);
        // The caller supplies the full new order. It is stored as it is and not checked against
        // mockupIds.
        updateProjectMockupOrder(context, projectClientId, mockupOrder, currentTime);
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: delete mockup
     */
    public static void deleteMockup(Context context, String projectId, String mockupId) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();

        // An empty server id, including a missing row, means the mockup was never synced. It is
        // then cleared from the local database right away, outside the batch built below.
        if (TextUtils.isEmpty(getMockupServerIdFromClientId(context, mockupId))) {
            MockupHandler.clearLocalDatabase(context, projectId, mockupId, false);
        } else {
            // Mockups that have a server id are flagged with mockups_need_destroy "1" instead,
            // which removes them from getProjectMockupCount.
            ContentProviderOperation.Builder builder = 
                    ContentProviderOperation.newUpdate(PopContract.buildMockupUri(projectId, mockupId));
            builder.withValue("mockups_need_destroy", "1");
            builder.withValue("updated_at", currentTime);
            builder.withValue("latest_uat", currentTime);
            builder.withValue("local_changed", "true");
            batch.add(builder.build());
        }
        
        // The order is rebuilt without mockupId in both branches. For example, "a,b,c" minus b
        // gives "a,c", and removing the only mockup leaves "", which is stored as the empty order.
        String[] orders = getMockupOrder(context, projectId);
        String newOrder = "";
        if (orders != null) {
            for (String order : orders) {
                if (!order.equals(mockupId)) {
                    newOrder += order + ",";
                }
            }
        }
        // Guards the trailing-comma trim, because newOrder is empty when no other mockup remains.
        if (!TextUtils.isEmpty(newOrder)) {
            newOrder = newOrder.substring(0, newOrder.length() - 1);
        }
        batch.add(getUpdateMockupOrderValues(newOrder, projectId, currentTime));

        // clear the links of all elements pointing to the deleted mockup
        Cursor elementCursor = context.getContentResolver().query(PopContract.Elements.RAW_URI,
                new String[] {
                        "client_id",
                        "mockup_client_id"
                },
                "link_to=?", new String[] { mockupId }, null);
        // The RAW_URI query with link_to=? finds linking elements by target only, with no project
        // filter. Column 1 gives each element's own mockup id, which is used to build its URI
        // under projectId.
        int size = elementCursor.getCount();
        for (int i = 0; i < size; i++) {
            elementCursor.moveToPosition(i);
            ContentProviderOperation.Builder builder = 
                    ContentProviderOperation.newUpdate(
                            PopContract.buildElementUri(projectId, elementCursor.getString(1),
                            elementCursor.getString(0)));
            // link_to_uat is set to null together with link_to, where other edits stamp a time.
            // Each linking element's mockup is then touched, so the change shows there too.
            builder.withValue("link_to", null);
            builder.withValue("link_to_uat", null);
            builder.withValue("updated_at", currentTime);
            builder.withValue("latest_uat", currentTime);
            builder.withValue("local_changed", "true");
            batch.add(builder.build());
            batch.add(setMockupUpdate(projectId, elementCursor.getString(1), currentTime));
        }

        // Failures are only logged. SyncUtils.defaultSync sits after the try block, so it runs
        // whether or not applyBatch throws.
        try {
            context.getContentResolver().applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            Log.e(TAG, "delete mockup RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "delete mockup OperationApplicationException", e);
            e.printStackTrace();
        }
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: update mockup and sync with server
     */
    public static void updateMockup(Context context, String projectClientId, String mockupClientId,
            String title, String notes, String tags) {
        long currentTime = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        boolean needUpdate = false;
        // A single update operation collects every changed column. It is built and applied only if
        // needUpdate ends true.
        ContentProviderOperation.Builder builder = 
                ContentProviderOperation.newUpdate(
                        PopContract.buildMockupUri(projectClientId, mockupClientId));

        // Empty titles are ignored. Notes and tags skip only null, so passing "" clears them.
        if (!TextUtils.isEmpty(title)) {
            builder.withValue("title", title);
            builder.withValue("title_uat", currentTime);
            needUpdate = true;
        }

        if (notes != null) {
            builder.withValue("notes", notes);
            builder.withValue("notes_uat", currentTime);
            needUpdate = true;
        }

        if (tags != null) {
            builder.withValue("tags", tags);
            builder.withValue("tags_uat", currentTime);
            needUpdate = true;
        }

        if (needUpdate) {
            builder.withValue("updated_at", currentTime);
            builder.withValue("latest_uat", currentTime);
            builder.withValue("local_changed", "true");

            batch.add(builder.build());
            // The project row is touched in the same batch as the mockup update.
            batch.add(setProjectUpdate(projectClientId, currentTime));

            try {
                context.getContentResolver().applyBatch("in.obtato.pop", batch);

                SyncUtils.defaultSync(context);
            } catch (RemoteException e) {
                Log.e(TAG, "update mockup RemoteException", e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "update mockup OperationApplicationException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by addMockups and by mockup copying. Every field is skipped when null or empty, so a
     * call with nothing set returns an empty ContentValues with no timestamps.
     */
    private static ContentValues getMockupContentValues(String mockupTitle, String localImage, String tags, String notes,
            long currentTime) {
        boolean changed = false;
        ContentValues mockupValues = new ContentValues();
        if (!TextUtils.isEmpty(mockupTitle)) {
            mockupValues.put("title", mockupTitle);
            mockupValues.put("title_uat", currentTime);
            changed = true;
        }

        if (!TextUtils.isEmpty(localImage)) {
            mockupValues.put("local_image", localImage);
            changed = true;
        }

        // Tags are stored without a tags_uat, unlike title and notes.
        if (!TextUtils.isEmpty(tags)) {
            mockupValues.put("tags", tags);
            changed = true;
        }

        if (!TextUtils.isEmpty(notes)) {
            mockupValues.put("notes", notes);
            mockupValues.put("notes_uat", currentTime);
            changed = true;
        }

        // created_at is set along with the other markers, so every caller gets a row stamped as
        // created at currentTime. synced_at 0 marks the row as not yet synced.
        if (changed) {
            mockupValues.put("updated_at", currentTime);
            mockupValues.put("created_at", currentTime);
            mockupValues.put("latest_uat", currentTime);
            mockupValues.put("synced_at", 0);
            mockupValues.put("local_changed", "true");
        }
        return mockupValues;
    }

    /**
     * @Description: replace mockup image
     */
    public static void replaceMockup(Context context, String projectClientId, String mockupClientId, String imagePath) {
        long currentTime = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        // oldImage holds the mockup's current local_image id. It stays null when the mockup row is
        // missing or has no image.
        String oldImage = null;
        // mark old normal image for removal
        Cursor c = context.getContentResolver().query(
                PopContract.buildMockupUri(projectClientId, mockupClientId),
                new String[] { "local_image" }, null, null, null);

        if (c.moveToFirst()) {
            oldImage = c.getString(0);
        }
        c.close();

        // The old image row is not deleted; it is only flagged with image_need_destroy "1".
        if (!TextUtils.isEmpty(oldImage)) {
            ContentValues imageValues = new ContentValues();
            imageValues.put("image_need_destroy", "1");
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                    PopContract.Images.buildImageUri(oldImage));
            builder.withValues(imageValues);
            batch.add(builder.build());
        }

        // insert real image
        String newImageId = StringUtils.genUUID();
        // The replacement image is always stored with scrolling "fixed" and without w or h, unlike
        // getImageContentValues, which reads the bounds of local files. updateImage can write w
        // and h for an image row later.
        ContentValues imageValues = new ContentValues();
        imageValues.put("client_id", newImageId);
        imageValues.put("scrolling", "fixed");
        imageValues.put("mockup_id", mockupClientId);
        imageValues.put("created_at", currentTime);
        imageValues.put("url", imagePath);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PopContract.Images.CONTENT_URI);
        builder.withValues(imageValues);
        batch.add(builder.build());

        ContentValues mockupValues = new ContentValues();
        mockupValues.put("local_image", newImageId);
        mockupValues.put("current_image_uat", currentTime);
        mockupValues.put("updated_at", currentTime);
        mockupValues.put("latest_uat", currentTime);
        mockupValues.put("local_changed", "true");

        // The mockup is pointed at the new image id and current_image_uat is stamped. The batch
        // then runs in this order: flag the old image, insert the new one, update the mockup,
        // touch the project.
        builder = ContentProviderOperation.newUpdate(PopContract.buildMockupUri(projectClientId, mockupClientId));
        builder.withValues(mockupValues);
        batch.add(builder.build());

        batch.add(setProjectUpdate(projectClientId, currentTime));

        try {
            context.getContentResolver().applyBatch("in.obtato.pop", batch);
            SyncUtils.defaultSync(context);
        } catch (RemoteException e) {
            Log.e(TAG, "replace mockup RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "replace mockup OperationApplicationException", e);
            e.printStackTrace();
        }
    }

    /**
     * @Description: clone mockup
     */
    public static String cloneMockup(Context context, String projectClientId, String mockupFromId, String mockupToId) {
        long currentTime = System.currentTimeMillis();
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");

        // The copy stays in the same project; mockupToId is chosen by the caller.
        Cursor mockupCursor = context.getContentResolver().query(
                PopContract.buildMockupUri(projectClientId, mockupFromId),
                null, null, null, null);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // When the source row is missing, no copy operations are added and the batch holds only
        // the order update.
        if (mockupCursor.moveToFirst()) {
            // A null idMapping makes every copied element keep its link_to target unchanged.
            batch.addAll(getCopyMockupOperationsFromCursor(context, mockupCursor, mockupToId,
                    projectClientId, null, currentTime, userId));

        }
        mockupCursor.close();
        // insertOrder reads the stored order before the batch runs and places mockupToId right
        // after mockupFromId.
        batch.add(getUpdateMockupOrderValues(insertOrder(context, projectClientId, mockupFromId,
                mockupToId), projectClientId, currentTime));
        try {
            context.getContentResolver().applyBatch("in.obtato.pop", batch);
            SyncUtils.defaultSync(context);
        } catch (RemoteException e) {
            Log.e(TAG, "clone mockup RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "clone mockup OperationApplicationException", e);
            e.printStackTrace();
        }
        // mockupToId is returned whether or not the batch succeeded.
        return mockupToId;
    }

    /**
     * Builds, but does not apply, the inserts that copy the cursor's current row: the mockup, its
     * newest image and all its elements. The cursor must already sit on the source mockup; it is
     * neither moved nor closed here.
     */
    private static ArrayList<ContentProviderOperation> getCopyMockupOperationsFromCursor(Context context,
            Cursor mockupCursor, String mockupToId, String projectToId,
            HashMap<String, String> map, long currentTime, String userId) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // insert copy mockup
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PopContract.buildMockupsUri(projectToId));
        String mockupFromId = mockupCursor.getString(mockupCursor
                .getColumnIndex("client_id"));

        // copy origin image
        String imageClientId = StringUtils.genUUID();
        // The title is made unique against mockups already stored in the target project. For
        // example, "Home" becomes "Home-1" when "Home" exists there.
        String mockupTitle = DatabaseUtils.getProperMockupName(context, projectToId,
                mockupCursor.getString(mockupCursor
                        .getColumnIndex("title")), null);

        // The new image id is set as local_image before the image row exists. The image insert
        // below reuses the same id.
        ContentValues mockupValues = getMockupContentValues(mockupTitle,
                imageClientId,
                mockupCursor.getString(mockupCursor
                        .getColumnIndex("tags")),
                mockupCursor.getString(mockupCursor
                        .getColumnIndex("notes")),
                currentTime);
        mockupValues.put("user_id", userId);
        mockupValues.put("client_id", mockupToId);
        // project_client_id is the target project, which differs from the source project when
        // called from cloneProject.
        mockupValues.put("project_client_id", projectToId);
        builder.withValues(mockupValues);
        batch.add(builder.build());

        // Images are ordered by created_at and only the first, newest one is copied. A mockup with
        // no image row gets a copy whose local_image points to an id that is never inserted.
        Cursor imageCursor = context.getContentResolver().query(PopContract.Images.CONTENT_URI,
                null, "mockup_id=?", new String[] { mockupFromId },
                "created_at DESC, _id DESC");
        if (imageCursor.moveToFirst()) {
            builder = ContentProviderOperation.newInsert(PopContract.Images.CONTENT_URI);
            ContentValues imageValues = getImageContentValues(imageClientId, mockupToId,
                    imageCursor.getString(imageCursor
                            .getColumnIndex("url")),
                    imageCursor.getString(imageCursor
                            .getColumnIndex("scrolling")),
                    currentTime);

            builder.withValues(imageValues);
            batch.add(builder.build());
        }
        imageCursor.close();

        // insert elements
        ArrayList<ContentProviderOperation> mockupElements = getCopyMockupElementOperations(context,
                projectToId,
                mockupFromId, mockupToId, map, userId, currentTime);
        // Element inserts follow the mockup and image inserts in the returned list.
        batch.addAll(mockupElements);
        return batch;
    }

    /**
     * Builds an image row for a mockup. The path is stored in url unchanged, and w and h are
     * filled only for local files.
     */
    private static ContentValues getImageContentValues(String imageClientId, String mockupClientId, String path,
            String scrolling, long currentTime) {
        ContentValues imageValues = new ContentValues();
        imageValues.put("client_id", imageClientId);
        imageValues.put("scrolling", scrolling);
        imageValues.put("mockup_id", mockupClientId);
        imageValues.put("url", path);
        // read only the bounds of local images to get their size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
        // outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        // Only paths carrying LocalImage's local prefix are measured. The prefix is stripped to
        // get the file path; all other urls get no w or h.
        if (LocalImage.isLocalImage(path)) {
            BitmapFactory.decodeFile(path.substring(LocalImage.LOCAL_FILE_PREFIX.length()), options);
            imageValues.put("w", options.outWidth);
            imageValues.put("h", options.outHeight);
        }
        imageValues.put("created_at", currentTime);
        return imageValues;
    }

    /**
     * @Description: add element and sync with server
     */
    public static void addElement(Context context, String elementClientId, int x, int y, int w, int h, String transition,
            String linkTo, int isAutoLinkBack, String gesture, String mockupClientId, String projectClientId) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // getElementContentValues returns an empty set when every argument is a "no change" value.
        // In that case nothing is inserted and SyncUtils.defaultSync is not called.
        ContentValues values = getElementContentValues(x, y, w, h, transition, linkTo, isAutoLinkBack,
                gesture, currentTime);

        if (values.size() > 0) {
            // Columns that only a new row needs are added after the size check, so they don't
            // count as a change.
            values.put("synced_at", 0);
            values.put("user_id", userId);
            values.put("client_id", elementClientId);
            values.put("mockup_client_id", mockupClientId);
            values.put("elements_need_destroy", "0");

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    PopContract.buildElementsUri(projectClientId, mockupClientId));
            builder.withValues(values);
            batch.add(builder.build());
            batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
            batch.add(setProjectUpdate(projectClientId, currentTime));
            try {
                context.getContentResolver().applyBatch("in.obtato.pop", batch);
                SyncUtils.defaultSync(context);
            } catch (RemoteException e) {
                Log.e(TAG, "add element RemoteException", e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "add element OperationApplicationException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * @Description: update element and sync with server
     */
    public static void updateElement(Context context, String elementClientId, String mockupClientId,
            String projectClientId, int x, int y, int w, int h, String transitionString,
            String linkTo, int isAutoLinkBack, String gesture) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();
        // Uses the same "no change" rules as addElement: only columns whose argument differs from
        // its sentinel are written. For example, x=10, y=-1, w=0, h=0 with no other changes writes
        // x, x_uat and the row markers.
        ContentValues values = getElementContentValues(x, y, w, h, transitionString, linkTo, isAutoLinkBack,
                gesture, currentTime);
        if (values.size() > 0) {
            ContentProviderOperation.Builder builder = 
                    ContentProviderOperation.newUpdate(PopContract.buildElementUri(projectClientId, mockupClientId, elementClientId));
            builder.withValues(values);
            batch.add(builder.build());
            batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
            batch.add(setProjectUpdate(projectClientId, currentTime));
            try {
                context.getContentResolver().applyBatch("in.obtato.pop", batch);
                SyncUtils.defaultSync(context);
            } catch (RemoteException e) {
                Log.e(TAG, "update element RemoteException", e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "update element OperationApplicationException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * @Description: delete element and sync with server
     */
    public static void deleteElement(Context context, String elementId, String mockupClientId, String projectClientId) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        ContentValues cv = new ContentValues();
        // An empty server id, including a missing row, sends the element down the local-only
        // delete path.
        if (TextUtils.isEmpty(getElementServerIdFromClientId(context, elementId))) {
            ElementsHandler.clearLocalDatabase(context, projectClientId, mockupClientId, elementId, true);

            // just delete local without change mockup and project
            SyncUtils.defaultSync(context);
        } else {
            // The boxed Long is unboxed when it is passed to the long parameters of
            // setMockupUpdate and setProjectUpdate.
            Long currentTime = System.currentTimeMillis();
            // Elements that have a server id are flagged with elements_need_destroy "1" and
            // local_changed. No latest_uat is written on the element itself; only its mockup and
            // project get one.
            cv.put("elements_need_destroy", "1");
            cv.put("updated_at", currentTime);
            cv.put("local_changed", "true");

            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(PopContract.buildElementUri(projectClientId,
                            mockupClientId, elementId));
            builder.withValues(cv);
            batch.add(builder.build());
            batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
            batch.add(setProjectUpdate(projectClientId, currentTime));
            try {
                context.getContentResolver().applyBatch("in.obtato.pop", batch);
                SyncUtils.defaultSync(context);
            } catch (RemoteException e) {
                Log.e(TAG, "delete element RemoteException", e);
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "delete element OperationApplicationException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns element edit arguments into columns. These values mean "no change": x or y of -1, w or
     * h of 0, an empty transition or gesture, a null linkTo, and an isAutoLinkBack of -1.
     */
    private static ContentValues getElementContentValues(int x, int y, int w, int h, String transition, String linkTo,
            int isAutoLinkBack, String gesture, long currentTime) {
        boolean changed = false;
        ContentValues values = new ContentValues();
        if (x != -1) {
            values.put("x", x);
            values.put("x_uat", currentTime);

            changed = true;
        }

        if (y != -1) {
            values.put("y", y);
            values.put("y_uat", currentTime);
            changed = true;
        }

        if (w != 0) {
            values.put("w", w);
            values.put("w_uat", currentTime);
            changed = true;
        }

        if (h != 0) {
            values.put("h", h);
            values.put("h_uat", currentTime);
            changed = true;
        }

        if (!TextUtils.isEmpty(transition)) {
            values.put("transition", transition);
            values.put("transition_uat", currentTime);
            changed = true;
        }

        // linkTo skips only null, so "" is stored as the link.
        if (linkTo != null) {
            values.put("link_to", linkTo);
            values.put("link_to_uat", currentTime);
            changed = true;
        }

        if (!TextUtils.isEmpty(gesture)) {
            values.put("gesture", gesture);
            values.put("gesture_uat", currentTime);
            changed = true;
        }

        // An isAutoLinkBack of 1 stores "true"; any value other than -1 and 1 stores "false".
        if (isAutoLinkBack != -1) {
            values.put("is_auto_link_back",
                    isAutoLinkBack == DatabaseUtils.BOOLEAN_UPDATE_TRUE ? "true" : "false");
            values.put("is_auto_link_back_uat", currentTime);
            changed = true;
        }

        // The timestamps, including created_at, are added only if something changed, so
        // values.size() is 0 exactly when nothing changed. addElement and updateElement rely on
        // this.
        if (changed) {
            values.put("updated_at", currentTime);
            values.put("created_at", currentTime);
            values.put("latest_uat", currentTime);
            values.put("local_changed", "true");
        }

        return values;
    }

    /**
     * Reads the source mockup's elements oldest first by created_at and returns one insert per
     * element, each with a new UUID, under mockupToId in projectClientId. Nothing is applied here.
     */
    public static ArrayList<ContentProviderOperation> getCopyMockupElementOperations(Context context,
            String projectClientId, String mockupFromId, String mockupToId,
            HashMap<String, String> idMapping, String userId, long currentTime) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Cursor c = context.getContentResolver().query(
                PopContract.buildElementsUri(projectClientId, mockupFromId),
                null, null, null, "created_at ASC");
        if (c.moveToFirst()) {
            int size = c.getCount();
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                String newElementId = StringUtils.genUUID();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        PopContract.buildElementsUri(projectClientId, mockupToId));
                builder.withValues(getCopyElementContentValuesFromCursor(
                        c, newElementId, mockupToId, idMapping, userId, currentTime));
                batch.add(builder.build());
            }
        }
        c.close();
        return batch;
    }

    /**
     * @Description: clone element
     */
    public static ContentValues getCopyElementContentValues(Context context, String projectClientId,
            String mockupClientId, String elementFromId,
            String elementToId, String mockupToId) {
        Cursor c = context.getContentResolver().query(
                PopContract.buildElementUri(projectClientId, mockupClientId, elementFromId),
                null, null, null, null);
        ContentValues values = null;
        if (c.moveToFirst()) {
            long currentTime = System.currentTimeMillis();
            String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            // A null map keeps the copied link_to as it is.
            values = getCopyElementContentValuesFromCursor(c, elementToId, mockupToId, null, userId, currentTime);
        }
        c.close();
        return values;
    }

    /**
     * Reads the cursor's current row and passes it through getElementContentValues, so the "no
     * change" rules also apply to copied values: a source x of -1 or a width of 0 is left out of
     * the copy.
     */
    public static ContentValues getCopyElementContentValuesFromCursor(Cursor c, String elementToId, String mockupToId,
            HashMap<String, String> idMapping, String userId, long currentTime) {

        // With an idMapping, link_to becomes the copied mockup's id. A target missing from the
        // map, or a null link, becomes null, and link_to is then left out of the copy.
        String linkTo = c.getString(
                c.getColumnIndex("link_to"));
        String transition = c.getString(
                c.getColumnIndex("transition"));
        // An empty transition is replaced with MockupTransition.NONE's string, so a transition is
        // always present and the copy always gets its timestamps.
        ContentValues values = getElementContentValues(
                c.getInt(c.getColumnIndex("x")),
                c.getInt(c.getColumnIndex("y")),
                c.getInt(c.getColumnIndex("w")),
                c.getInt(c.getColumnIndex("h")),
                TextUtils.isEmpty(transition) ? MockupTransition.NONE.toString() : transition,
                idMapping == null ? linkTo : idMapping.get(linkTo),
                "true".equals(c.getString(
                        c.getColumnIndex("is_auto_link_back"))) ?
                        DatabaseUtils.BOOLEAN_UPDATE_TRUE : DatabaseUtils.BOOLEAN_UPDATE_FALSE,
                        c.getString(
                                c.getColumnIndex("gesture")),
                                currentTime);
        values.put("user_id", userId);
        values.put("client_id", elementToId);
        values.put("mockup_client_id", mockupToId);
        values.put("synced_at", 0);
        return values;
    }

    /**
     * @Description: add comment and sync with server
     */
    public static String addComment(Context context, String projectClientId, String mockupClientId,
            String parentClientId, String content, int x, int y) {
        // add comment to local db
        String userId = PreferenceUtils.getStringSharePreference(context,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        // Times are stored here as decimal strings, while the other write methods store long
        // values.
        String currentTime = Long.toString(System.currentTimeMillis());
        String clientId = StringUtils.genUUID();
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("mockup_client_id", mockupClientId);
        cv.put("client_id", clientId);
        cv.put("parent_client_id", parentClientId);
        cv.put("user_id", userId);
        cv.put("content", content);
        cv.put("created_at", currentTime);
        cv.put("updated_at", currentTime);
        // Coordinates are written only when both x and y differ from -1; if either is -1, the
        // comment has no position.
        if (x != -1 && y != -1) {
            cv.put("x", x);
            cv.put("y", y);
            cv.put("coordinate_uat", currentTime);
        }

        // No local_changed is set here, and the parent mockup and project are not touched, unlike
        // the other comment methods.
        resolver.insert(PopContract.buildCommentsUri(projectClientId, mockupClientId), cv);
        SyncUtils.defaultSync(context);
        // Returns the generated client id so the caller can refer to the new comment.
        return clientId;
    }

    /**
     * @Description: update comment position and sync with server
     */
    public static void updateCommentPosition(Context context, String projectClientId,
            String mockupClientId, String commentClientId, int x, int y) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        // The position is always written; there is no -1 "no change" value here, unlike
        // addComment.
        values.put("x", x);
        values.put("y", y);
        values.put("coordinate_uat", currentTime);
        values.put("local_changed", "true");
        values.put("updated_at", currentTime);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                PopContract.buildCommentUri(projectClientId, mockupClientId,
                        commentClientId));
        builder.withValues(values);
        batch.add(builder.build());
        batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
        batch.add(setProjectUpdate(projectClientId, currentTime));
        try {
            context.getContentResolver().applyBatch(
                    "in.obtato.pop", batch);
            SyncUtils.defaultSync(context);
        } catch (RemoteException e) {
            Log.e(TAG, "update comment RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "update comment OperationApplicationException", e);
            e.printStackTrace();
        }
    }

    /**
     * @Description: update comment to read and sync with server
     */
    public static void updateCommentRead(Context context, String projectClientId, String mockupClientId,
            String commentClientId) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        values.put("local_changed", "true");
        // is_read becomes "change_to_true", not "true". getCommentCount treats only "false" as
        // unread, so this value counts as read.
        values.put("is_read", "change_to_true");
        values.put("updated_at", currentTime);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                PopContract.buildCommentUri(projectClientId, mockupClientId,
                        commentClientId));
        builder.withValues(values);
        batch.add(builder.build());
        batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
        batch.add(setProjectUpdate(projectClientId, currentTime));

        try {
            context.getContentResolver().applyBatch("in.obtato.pop", batch);
            SyncUtils.defaultSync(context);
        } catch (RemoteException e) {
            Log.e(TAG, "update comment read RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "update comment read OperationApplicationException", e);
            e.printStackTrace();
        }
    }

    /**
     * @Description: delete comment and sync with server
     */
    public static void deleteComment(Context context, String projectClientId, String mockupClientId,
            String commentClientId) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        long currentTime = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        // Comments are always flagged with comments_need_destroy "1", whether or not they have a
        // server id. getCommentCount counts only rows flagged "0".
        cv.put("comments_need_destroy", "1");
        cv.put("local_changed", "true");
        cv.put("updated_at", currentTime);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                PopContract.buildCommentUri(projectClientId,
                mockupClientId,
                commentClientId));
        builder.withValues(cv);
        batch.add(builder.build());
        batch.add(setMockupUpdate(projectClientId, mockupClientId, currentTime));
        batch.add(setProjectUpdate(projectClientId, currentTime));

        try {
            context.getContentResolver().applyBatch(
                    "in.obtato.pop", batch);
            SyncUtils.defaultSync(context);
        } catch (RemoteException e) {
            Log.e(TAG, "update comment need delete RemoteException", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "update comment need delete OperationApplicationException", e);
            e.printStackTrace();
        }

    }

    /**
     * @Description: update image width and height and sync with server
     */
    public static void updateImage(Context context, String imageClientId, int width, int height) {
        // Only w and h change; no _uat, updated_at or local_changed is written.
        ContentValues cv = new ContentValues();
        cv.put("w", width);
        cv.put("h", height);
        context.getContentResolver().update(PopContract.Images.buildImageUri(imageClientId),
                cv, null, null);
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: judge project has been setup up for dropbox connection
     */
    public static boolean isProjectConnectDropbox(Context context, String projectClientId) {
        // Stays false when the project row is missing or dropbox_dir is null or empty.
        boolean result = false;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                new String[] {
                    "dropbox_dir"
                }, null, null, null);
        if (c.moveToFirst()) {
            result = !TextUtils.isEmpty(c.getString(0));
        }
        c.close();
        return result;
    }

    /**
     * @Description: set up for dropbox exported dir and sync with server
     */
    public static void setupDropboxDir(Context context, String projectClientId, String dropboxDir) {
        // Writes the directory with its _uat time, but not updated_at or local_changed.
        ContentValues cv = new ContentValues();
        cv.put("dropbox_dir", dropboxDir);
        cv.put("dropbox_dir_uat", System.currentTimeMillis());
        context.getContentResolver().update(PopContract.Projects.buildProjectUri(projectClientId), cv, null, null);
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: update user profile and sync with server
     */
    public static void updateUserProfile(Context context, String name, String description, String email) {
        // Passes -1 for giveaway and projectLimit, which the full overload treats as "leave
        // unchanged".
        updateUserProfile(context, name, description, email, -1, -1);
    }

    /**
     * @Description: update user profile and sync with server
     */
    public static void updateUserProfile(Context context, String name, String description, String email,
            int giveaway, int projectLimit) {
        // Name and email skip null and empty values. Description skips only null, so "" clears it.
        // Giveaway and projectLimit skip -1.
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(name)) {
            cv.put("name", name);
        }
        if (description != null) {
            cv.put("description", description);
        }
        if (!TextUtils.isEmpty(email)) {
            cv.put("email", email);
        }
        if (giveaway != -1) {
            cv.put("giveaway_projects", giveaway);
        }
        if (projectLimit != -1) {
            cv.put("project_limit", projectLimit);
        }
        // updated_at is always written, so the update runs even when every other argument was
        // skipped.
        cv.put("updated_at", System.currentTimeMillis());
        String currentUserId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // The update targets the current user's row, using the id from preferences rather than a
        // passed-in id.
        context.getContentResolver().update(PopContract.Users.buildUserUri(currentUserId),
                cv, null, null);
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: get user profile
     */
    public static Cursor getUserProfile(Context context, String userId, String[] projection) {
        // The caller owns the returned cursor and must close it.
        return context.getContentResolver().query(
                PopContract.Users.buildUserUri(userId), projection, null, null, null);
    }

    /**
     * @Description: mark single notification to read and sync with server
     */
    public static void markNotificationRead(Context context, String notificationClientId) {
        ContentValues cv = new ContentValues();
        // markAllNotificationRead treats a null or empty read_from as unread, so storing "android"
        // takes the row out of that set.
        cv.put("read_from", "android");
        cv.put("updated_at", System.currentTimeMillis());
        context.getContentResolver().update(
                PopContract.Notifications.buildNotificationUri(notificationClientId), cv, null, null);
        SyncUtils.defaultSync(context);
    }

    /**
     * @Description: mark all notification read and sync with server
     */
    public static void markAllNotificationRead(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("updated_at", System.currentTimeMillis());
        cv.put("read_from", "android");
        // Only rows whose read_from is null or "" are updated, so notifications that are already
        // read keep their existing read_from value.
        context.getContentResolver().update(
                PopContract.Notifications.CONTENT_URI, cv,
                "read_from IS NULL OR read_from=?",
                new String[] {""});
        SyncUtils.defaultSync(context);

    }

    /**
     * @Description: judge whether mockup has been exist
     */
    public static boolean isMockupExist(Context context, String projectClientId, String newMockupId) {
        boolean result = false;
        // Any matching row counts, including mockups flagged with mockups_need_destroy.
        Cursor c = context.getContentResolver().query(PopContract.buildMockupUri(projectClientId, newMockupId),
                new String[] {"title"}, null, null, null);
        if (c.moveToFirst()) {
            result = true;
        }
        c.close();
        return result;
    }

    // Utilities
    /**
     * @Description: get project cursor for quick query
     */
    public static Cursor getProjectCursor(Context context, String clientId, String[] projection) {
        // The query getters below return open cursors; closing them is the caller's job.
        return context.getContentResolver().query(
                PopContract.Projects.buildProjectUri(clientId),
                projection, null, null, null);
    }

    /**
     * @Description: get project cursor for quick query
     */
    public static Cursor getProjectCursor(Context context, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(PopContract.Projects.CONTENT_URI, projection, selection,
                selectionArgs, null);
    }

    /**
     * @Description: get mockup cursor for quick query
     */
    public static Cursor getMockupCursor(Context context, String[] projection, String selection, String[] selectionArgs) {
        // RAW_URI queries use the caller's selection as it is, with no project or mockup scope
        // added here.
        return context.getContentResolver().query(PopContract.Mockups.RAW_URI, projection, selection,
                selectionArgs, null);
    }

    /**
     * @Description: get element cursor for quick query
     */
    public static Cursor getElementCursor(Context context, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(PopContract.Elements.RAW_URI, projection, selection,
                selectionArgs, null);
    }

    /**
     * @Description: get comment cursor for quick query
     */
    public static Cursor getCommentCursor(Context context, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(PopContract.Comments.RAW_URI, projection, selection,
                selectionArgs, null);
    }

    /**
     * @Description: get mockup cursor of one project with basic columns
     */
    public static Cursor getMockupBasicCursor(Context context, String projectClientId, String[] projection) {
        // Scoped to one project through buildMockupsBasicUri; the caller closes the cursor.
        Cursor c = context.getContentResolver().query(
                PopContract.buildMockupsBasicUri(projectClientId),
                projection,
                null, null, null);
        return c;
    }

    /**
     * @Description: get image cursor for quick query
     */
    public static Cursor getImageCursor(Context context, String mockupClientId, String[] projection) {
        // Returns every image row for the mockup, including rows flagged image_need_destroy, in
        // the provider's default order.
        Cursor c = context.getContentResolver().query(PopContract.Images.CONTENT_URI, projection,
                "mockup_id=?",
                new String[] {
                    mockupClientId
                }, null);

        return c;
    }

    public static void registerCursorNotification(Context context, Cursor c, Uri notificationUri) {
        // Ties the cursor to notificationUri through the resolver, so the cursor is notified when
        // that URI changes.
        c.setNotificationUri(context.getContentResolver(), notificationUri);
    }

    /**
     * @Description: register content observer for notifying cursor update
     */
    public static void registerObserver(Context context, Uri uri, ContentObserver observer) {
        if (context != null) {
            // Passes true for notifyForDescendants, so changes under child URIs also reach the
            // observer. A null context makes the call do nothing.
            context.getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    public static void registerObserver(Context context, Uri uri, ContentObserver observer, boolean desc) {
        if (context != null) {
            // desc is passed as notifyForDescendants. A null context makes the call do nothing.
            context.getContentResolver().registerContentObserver(uri, desc, observer);
        }
    }

    /**
     * @Description: unregister content observer
     */
    public static void unregisterObserver(Context context, ContentObserver observer) {
        if (context != null) {
            // A null context makes the call do nothing; otherwise the observer is removed from the
            // resolver.
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * @Description: judge whether project is empty
     */
    public static boolean isProjectEmpty(Context context, String projectClientId) {
        boolean result = false;
        // Empty means no mockup with mockups_need_destroy "0", so a project whose mockups are all
        // flagged counts as empty.
        if (getProjectMockupCount(context, projectClientId) == 0) {
            result = true;
        }
        return result;
    }

    /**
     * @Description: get project mockup count
     */
    public static int getProjectMockupCount(Context context, String projectClientId) {
        // Counts rows through the cursor size; only rows whose flag equals "0" are included.
        Cursor mockups = context.getContentResolver().query(
                PopContract.buildMockupsUri(projectClientId),
                new String[] {
                    "client_id"
                }, "mockups_need_destroy =? ",
                new String[] { "0" }, null);
        int mockupSize = mockups.getCount();
        mockups.close();
        return mockupSize;
    }

    /**
     * @Description: clear database
     */
    public static void clearDatabase(Context context) {
        // Issues a single delete against BASE_CONTENT_URI with no selection. Which tables lose
        // rows depends on how the provider handles that URI.
        context.getContentResolver().delete(PopContract.BASE_CONTENT_URI, null, null);
    }

    public static void addError(Context context, String error) {
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // Nothing is stored for the "trial-user" account.
        if (!"trial-user".equals(userId)) {
            ContentValues cv = new ContentValues();
            // device is "android MODEL DEVICE" and os is "CODENAME SDK_INT", both from
            // android.os.Build.
            cv.put("device", "android " + Build.MODEL + " " + Build.DEVICE);
            cv.put("os", Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT);
            try {
                // The version name comes from the package manager. If the package can't be found,
                // v is left out and the row is still inserted.
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                cv.put("v", version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            cv.put("log", error);
            cv.put("date", System.currentTimeMillis());
            // Each error row gets a new client id. No sync call is made here.
            cv.put("client_id", StringUtils.genUUID());
            context.getContentResolver().insert(PopContract.Errors.CONTENT_URI, cv);
        }
    }

    /**
     * @Description: judge whether project is portrait mode
     */
    public static boolean isPortrait(Context context, String projectClientId) {
        // Defaults to portrait when the row is missing or orientation holds anything other than
        // "landscape", null included.
        boolean portrait = true;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                new String[] {
                    "orientation"
                }, null, null, null);
        if (c.moveToFirst()) {
            portrait = !"landscape".equals(c.getString(0));
        }
        c.close();
        return portrait;
    }

    /**
     * @Description: get the project number limit of current user
     */
    public static int getProjectLimit(Context context) {
        // Stays 0 when a non-trial user has no row.
        int limit = 0;
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // Trial accounts get a fixed limit of 2 without a database lookup.
        if ("trial-user".equals(userId)) {
            limit = 2;
        } else {
            Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                    null, null, null, null);
            if (c.moveToFirst()) {
                limit = c.getInt(c.getColumnIndex("max_project_limit"));
            }
            c.close();
        }
        return limit;
    }

    /**
     * @Description: judge whether project number has reached limit
     */
    public static boolean reachProjectLimit(Context context) {
        boolean result = false;
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        int limit = getProjectLimit(context);

        // Counts only the current user's live projects (project_need_destroy "0"). With a limit of
        // 2 and two live projects the result is true; with a limit of 0 it is always true.
        Cursor c = context.getContentResolver().query(
                PopContract.Projects.CONTENT_URI,
                new String[] {
                    "client_id"
                },
                "user_id =? AND project_need_destroy=?",
                new String[] { userId, "0" }, null);
        if (c.getCount() >= limit) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * @Description: get project name
     */
    public static String getProjectName(Context context, String projectClientId) {
        String name = null;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                new String[] {
                    "title"
                }, null, null, null);
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        return name;
    }

    /**
     * @Description: judge whether project name has been exist
     */
    public static boolean isProjectNameExist(Context context, String projectName) {
        boolean result = false;
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // Matches titles exactly for the current user, with no filter on project_need_destroy, so
        // flagged projects still hold their names.
        Cursor c = context.getContentResolver().query(PopContract.Projects.CONTENT_URI,
                new String[] { "title" },
                "title=? AND user_id=?",
                new String[] { projectName, userId }, null);
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * @Description: create proper project name under increment strategy
     */
    public static String getProperProjectName(Context context, String projectName) {
        // Returns the name unchanged when it is free; otherwise numbers it with a hyphen suffix.
        String newProjectName = projectName;
        if (isProjectNameExist(context, projectName)) {
            int count = 1;
            // A name that already ends in "-N" restarts from N on its base. For example, a taken
            // "Demo-3" gives base "Demo", retries "Demo-3" and then "Demo-4".
            if (!TextUtils.isEmpty(projectName) && projectName.contains("-")
                    && StringUtils.isInteger(
                            projectName.substring(projectName.lastIndexOf("-") + 1, projectName.length()))) {
                count = Integer.parseInt(projectName.substring(
                        projectName.lastIndexOf("-") + 1, projectName.length()));
                projectName = projectName.substring(0, projectName.lastIndexOf("-"));
            }
            // For a plain name the first try is "-1". A taken "Demo" gives "Demo-1", then "Demo-2"
            // and so on until isProjectNameExist returns false; each try is a new query.
            newProjectName = projectName + "-" + Integer.toString(count);
            while (isProjectNameExist(context, newProjectName)) {
                ++count;
                newProjectName = projectName + "-" + Integer.toString(count);
            }
        }
        return newProjectName;
    }

    /**
     * Exact title match within the project, with no filter on mockups_need_destroy.
     */
    public static boolean isMockupNameExist(Context context, String projectClientId, String mockupName) {
        boolean result = false;
        Cursor c = context.getContentResolver().query(PopContract.buildMockupsUri(projectClientId),
                new String[] { "title" },
                "title=?",
                new String[] { mockupName }, null);
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Uses the same numbering scheme as getProperProjectName, scoped to one project, and also
     * treats every blackList name as taken.
     */
    public static String getProperMockupName(Context context, String projectClientId, String mockupName,
            String[] blackList) {
        ArrayList<String> back;
        // blackList lets a caller reserve names that aren't in the database yet. For example, with
        // "Home" stored and blackList ["Home-1"], "Home" becomes "Home-2".
        if (blackList != null) {
            back = new ArrayList<String>(Arrays.asList(blackList));
        } else {
            back = new ArrayList<String>();
        }

        String newMockupName = mockupName;
        if (back.contains(mockupName) || isMockupNameExist(context, projectClientId, mockupName)) {
            int count = 1;
            if (!TextUtils.isEmpty(mockupName) && mockupName.contains("-")
                    && StringUtils.isInteger(
                            mockupName.substring(mockupName.lastIndexOf("-") + 1, mockupName.length()))) {
                count = Integer.parseInt(mockupName.substring(
                        mockupName.lastIndexOf("-") + 1, mockupName.length()));
                mockupName = mockupName.substring(0, mockupName.lastIndexOf("-"));
            }
            newMockupName = mockupName + "-" + Integer.toString(count);
            while (back.contains(newMockupName)
                    || isMockupNameExist(context, projectClientId, newMockupName)) {
                ++count;
                newMockupName = mockupName + "-" + Integer.toString(count);
            }
        }
        return newMockupName;
    }

    /**
     * @Description: load dimension of specified project
     */
    public static Pair<Integer, Integer> loadProjectDimension(Context context, String projectId) {
        // Returns (w, h) from the project row, or null when the cursor is null or the row is
        // missing.
        Pair<Integer, Integer> pair = null;
        String[] columns = new String[] { "w",
                "h"};

        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectId), columns, null,
                null, null);
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {
                pair = new Pair<Integer, Integer>(c.getInt(0), c.getInt(1));
            }

            c.close();
        }

        return pair;
    }

    /**
     * True when a query on the given URI, of any kind, returns at least one row.
     */
    public static boolean checkTargetExist(Context context, Uri uri) {
        boolean result = false;
        Cursor c = context.getContentResolver().query(
                uri, null, null, null, null);
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * This lookup and the ones below read the first matching row. They return null when no row
     * matches or the column is null.
     */
    public static String getElementServerIdFromClientId(Context context, String clientId) {
        Cursor c = context.getContentResolver().query(
                PopContract.Elements.RAW_URI,
                new String[] { "server_id" },
                "client_id=?",
                new String[] { clientId }, null);
        String elementServerId = null;
        if (c.moveToFirst()) {
            elementServerId = c.getString(0);
        }
        c.close();
        return elementServerId;
    }

    public static String getCommentClientIdFromServerId(Context context, String serverId) {
        Cursor c = context.getContentResolver().query(PopContract.Comments.RAW_URI,
                new String[] { "client_id" },
                "server_id=?",
                new String[] { serverId }, null);
        String commentClientId = null;
        if (c.moveToFirst()) {
            commentClientId = c.getString(0);
        }
        c.close();
        return commentClientId;
    }

    public static String getElementClientIdFromServerId(Context context, String serverId) {
        Cursor c = context.getContentResolver().query(PopContract.Elements.RAW_URI,
                new String[] { "client_id" },
                "server_id=?",
                new String[] { serverId }, null);
        String elementClientId = null;
        if (c.moveToFirst()) {
            elementClientId = c.getString(0);
        }
        c.close();
        return elementClientId;
    }

    public static String getMockupServerIdFromClientId(Context context, String clientId) {
        Cursor c = context.getContentResolver().query(
                PopContract.Mockups.RAW_URI,
                new String[] { "server_id" },
                "client_id=?",
                new String[] { clientId }, null);
        String mockupServerId = null;
        if (c.moveToFirst()) {
            mockupServerId = c.getString(0);
        }
        c.close();
        return mockupServerId;
    }

    public static String getMockupClientIdFromServerId(Context context, String mockupServerId) {
        String mockupClientId = null;
        Cursor c = context.getContentResolver().query(
                PopContract.Mockups.RAW_URI,
                new String[] { "client_id" },
                "server_id=?",
                new String[] { mockupServerId }, null);
        if (c.moveToFirst()) {
            mockupClientId = c.getString(0);
        }
        c.close();
        return mockupClientId;
    }

    /**
     * Resolves many mockup client ids in one query and returns their server ids in the same order
     * as clientIds.
     */
    public static String[] getMockupServerIdsFromClientIds(Context context, String[] clientIds) {
        StringBuilder builder = new StringBuilder();
        // Builds one "client_id =? OR " clause per id. For example, two ids give "client_id =? OR
        // client_id =? " after the trim, with clientIds as the arguments.
        for (String clientId : clientIds) {
            builder.append("client_id =? OR ");
        }
        // drop the trailing "OR "
        if (clientIds.length > 0) {
            builder.delete(builder.length() - 3, builder.length());
        }
        Cursor c = context.getContentResolver().query(
                PopContract.Mockups.RAW_URI,
                new String[] {
                        "client_id",
                        "server_id"
                },
                builder.toString(), clientIds, null);
        HashMap<String, String> idMap = new HashMap<String, String>();
        // The result of moveToFirst isn't checked; with zero rows the loop body never runs because
        // getCount is 0.
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            idMap.put(c.getString(0), c.getString(1));
            c.moveToNext();
        }
        c.close();

        ArrayList<String> serverIds = new ArrayList<String>();
        // This walks every entry of clientIds in input order. An id whose row
        // was not returned maps to null.
        for (int i = 0; i < clientIds.length; i++) {
            serverIds.add(idMap.get(clientIds[i]));
        }

        return serverIds.toArray(new String[serverIds.size()]);
    }

    /**
     * Returns the raw comma-separated order, or null when the project row is missing.
     */
    public static String getProjectMockupOrderWithClientIds(Context context, String projectClientId) {
        String mockupOrder = null;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                new String[] {
                    "mockups_client_id"
                }, null, null, null);
        if (c.moveToFirst()) {
            mockupOrder = c.getString(0);
        }
        c.close();
        return mockupOrder;
    }

    public static String getProjectServerIdFromClientId(Context context, String clientId) {
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(clientId),
                new String[] { "server_id" },
                null, null, null);
        String projectServerId = null;
        if (c.moveToFirst()) {
            projectServerId = c.getString(0);
        }
        c.close();
        return projectServerId;
    }

    public static String getProjectClientIdFromServerId(Context context, String serverId) {
        Cursor c = context.getContentResolver().query(PopContract.Projects.CONTENT_URI,
                new String[] { "client_id" },
                "server_id=?",
                new String[] { serverId }, null);
        String projectClientId = null;
        if (c.moveToFirst()) {
            projectClientId = c.getString(0);
        }
        c.close();
        return projectClientId;
    }

    // builds a sort order clause that follows the given comma separated mockup order
    public static String getMockupsOrderStringByArray(String mockupOrder) {
        // Returns null for a null or empty order, which leaves the sort to the provider.
        String result = null;
        if (!TextUtils.isEmpty(mockupOrder)) {
            if (mockupOrder.endsWith(",")) {
                mockupOrder = mockupOrder.substring(0, mockupOrder.length());
            }
            // String.split drops trailing empty strings, so a trailing comma adds no entry to the
            // array.
            String[] array = mockupOrder.split(",");
            StringBuilder builder = new StringBuilder();
            
            // Builds a SQL CASE that maps each id to its position in the list. For example, "a,b"
            // gives " CASE mockups.client_id  WHEN 'a' THEN 0 WHEN 'b' THEN 1 END"; ids not in the
            // list get NULL.
            builder.append(" CASE ");
            builder.append("mockups.client_id");
            builder.append(" ");

            int index = 0;
            for (String mockupId : array) {              
                builder.append(" WHEN ");
                // sqlEscapeString quotes each id as a SQL string literal and doubles any single
                // quotes inside it.
                builder.append(android.database.DatabaseUtils.sqlEscapeString(mockupId));
                builder.append(" THEN ");
                builder.append(index++);
            }
            builder.append(" END");
            result = builder.toString();
        }
        return result;
    }

    /**
     * Builds a User with only name, email and avatar. Returns null when userId is empty or no row
     * matches.
     */
    public static User getUserFromClientId(Context context, String userId) {
        User user = null;

        if (!TextUtils.isEmpty(userId)) {
            Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                    null, null, null, null);
            if (c.moveToFirst()) {
                user = new User();
                user.name = c.getString(c.getColumnIndex("name"));
                user.email = c.getString(c.getColumnIndex("email"));
                user.avatar = c.getString(c.getColumnIndex("avatar"));
            }
            c.close();
        }

        return user;
    }

    public static boolean isUserVerified(Context context, String userId) {
        boolean verified = false;
        if (!TextUtils.isEmpty(userId)) {
            Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                    null, null, null, null);

            if (c.moveToFirst()) {
                // Only the exact text "true" counts as verified; a missing row or an empty id
                // gives false.
                verified = "true".equals(c.getString(c.getColumnIndex("is_verified")));
            }
            c.close();
        }
        return verified;
    }

    public static boolean isEditable(Context context, String projectClientId) {
        boolean editable = false;
        if (!TextUtils.isEmpty(projectClientId)) {
            Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                    new String[] { "is_editable" },
                    null, null, null);
            if (c.moveToFirst()) {
                // Only the exact text "true" counts as editable; a missing row or an empty id
                // gives false.
                editable = "true".equals(c.getString(0));
            }
            c.close();
        }
        return editable;
    }

    public static String getProjectUserId(Context context, String projectClientId) {
        // Returns null when the project id is empty or the row is missing.
        String projectUserId = null;
        if (!TextUtils.isEmpty(projectClientId)) {
            Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                    new String[] { "user_id" },
                    null, null, null);
            if (c.moveToFirst()) {
                projectUserId = c.getString(0);
            }
            c.close();
        }
        return projectUserId;
    }

    public static String[] getMockupOrder(Context context, String projectClientId) {
        // Returns the stored order split on commas, or null when the project row is missing.
        String[] order = null;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId),
                new String[] { "mockups_client_id" },
                null, null, null);

        if (c.moveToFirst()) {
            order = c.getString(0).split(",");
        }

        c.close();

        return order;
    }

    public static String getCurrentUserName(Context context) {
        // Looks up the current user from preferences and returns their name, or null when that
        // user has no row.
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                new String[] {
                    "name"
                }, null, null, null);
        String name = null;
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        return name;
    }

    /**
     * Compares the local latest_uat with the one Gson parses from json. Returns the remote value
     * when it is newer, -1 when local is equal or newer, and 0 when the row is missing or json
     * parses to null. For example, local 100 and remote 150 give 150; local 150 and remote 150
     * give -1.
     */
    public static long isProjectUpdate(Context context, String json, String projectId) {
        long latestUat = 0;
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectId),
                new String[] { "latest_uat" },
                null, null, null);

        if (c.moveToFirst()) {

            ProjectLatestUat project = (new Gson()).fromJson(json, ProjectLatestUat.class);
            if (project != null) {
                long localLatestUat = c.getLong(0);

                // -1 means the local project is already up to date
                latestUat = localLatestUat < project.latest_uat ? project.latest_uat : -1;
            } else {
                Log.e(TAG, "can't get project uat");
            }
        }
        c.close();
        return latestUat;
    }

    public static void addPurchase(Context context, String productId, String token, String datetime, String start, String end,
            String numberOfMember, String planType) {
        // Stores every field as given; update_to_server isn't written here.
        ContentValues cv = new ContentValues();
        cv.put("product_id", productId);
        cv.put("token", token);
        cv.put("time", datetime);
        cv.put("start", start);
        cv.put("end", end);
        cv.put("plan", planType);
        cv.put("number_of_member", numberOfMember);

        context.getContentResolver().insert(PopContract.Purchases.CONTENT_URI, cv);
    }

    public static void updatePurchase(Context context, String token, String start, String end,
            String numberOfMember, String planType) {
        // An empty token leaves no row to address, so nothing happens.
        if (!TextUtils.isEmpty(token)) {
            ContentValues cv = new ContentValues();
            if (!TextUtils.isEmpty(start)) {
                cv.put("start", start);
            }
            if (!TextUtils.isEmpty(end)) {
                cv.put("end", end);
            }
            if (!TextUtils.isEmpty(numberOfMember)) {
                cv.put("number_of_member", numberOfMember);
            }
            if (!TextUtils.isEmpty(planType)) {
                cv.put("plan", planType);
            }

            // update_to_server 1 is always set, which takes the row out of getPendingPurchase's
            // "update_to_server IS 0" filter.
            cv.put("update_to_server", 1);
            Log.d(TAG, "update purchase plan:" + planType);
            context.getContentResolver().update(PopContract.Purchases.buildPurchaseUri(token),
                    cv, null, null);
        }
    }

    public static void updatePlan(Context context, String type, long expire) {
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        ContentValues cv = new ContentValues();
        // Writes plan and membership_due on the current user's row; no sync call is made.
        cv.put("plan", type);
        cv.put("membership_due", expire);
        context.getContentResolver().update(PopContract.Users.buildUserUri(userId), cv, null, null);
    }

    public static PlanType getCurrentPlan(Context context) {
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        PlanType plan = null;

        Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                new String[] { "plan" }, null, null, null);
        if (c.moveToFirst()) {
            // PlanType.getEnum maps the stored text. null is returned when the user row is
            // missing.
            plan = PlanType.getEnum(c.getString(0));
        }
        c.close();
        return plan;
    }

    public static PurchaseData getPendingPurchase(Context context) {
        // Returns the first purchase with update_to_server 0, or null when there is none. start
        // and end are read back as longs.
        Cursor c = context.getContentResolver().query(PopContract.Purchases.CONTENT_URI, null,
                "update_to_server IS 0", null, null);
        PurchaseData data = null;
        if (c.moveToFirst()) {
            data = new PurchaseData(c.getString(c.getColumnIndex("token")),
                    c.getString(c.getColumnIndex("product_id")),
                    c.getLong(c.getColumnIndex("start")),
                    c.getLong(c.getColumnIndex("end")),
                    PlanType.getEnum(c.getString(c.getColumnIndex("plan")))
                    );
        }
        c.close();
        return data;
    }

    public static Pair<Long, Pair<String, String>> getCurrentPlanData(Context context) {
        String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");

        Cursor c = context.getContentResolver().query(PopContract.Users.buildUserUri(userId),
                new String[] {
                        "membership_due",
                        "plan",
                        "prev_plan"
                }, null, null, null);

        Pair<Long, Pair<String, String>> planData = null;
        if (c.moveToFirst()) {
            // The result is (membership_due, (plan, prev_plan)). When the user row is missing, an
            // error is logged and null is returned.
            planData = new Pair<Long, Pair<String, String>>(
                    c.getLong(0),
                    new Pair<String, String>(c.getString(1),
                            c.getString(2)));
        } else {
            Log.e(TAG, "critical: can not get user profile for user" + userId);
        }

        c.close();
        return planData;
    }

    public static Pair<Integer, Boolean> getCommentCount(Context context, String projectClientId, String mockupClientId) {
        boolean notRead = false;
        // Counts live comments (comments_need_destroy "0") and scans for one whose is_read is
        // exactly "false", stopping at the first. For example, "true", "false", "change_to_true"
        // give (3, true).
        Cursor c = context.getContentResolver().query(
                PopContract.buildCommentsUri(projectClientId, mockupClientId),
                new String[] { "is_read" },
                "comments_need_destroy =?", new String[] { "0" },
                null);
        int count = c.getCount();
        int columnIndex = 0;
        for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            if ("false".equals(c.getString(columnIndex))) {
                notRead = true;
                break;
            }
        }
        c.close();
        return new Pair<Integer, Boolean>(count, notRead);
    }

    public static boolean checkProjectExist(Context context, String projectClientId) {
        boolean exist = false;

        // Any row counts, including projects flagged with project_need_destroy.
        Cursor c = context.getContentResolver().query(PopContract.Projects.buildProjectUri(projectClientId), null,
                null, null, null);
        if (c.getCount() > 0) {
            exist = true;
        }
        c.close();
        return exist;
    }

    public static String getProjectClientIdFromMockupClientId(Context context, String mockupClientId) {
        // Looks up the mockup by client id across all projects and returns its project_client_id,
        // or null.
        Cursor c = context.getContentResolver().query(
                PopContract.Mockups.RAW_URI,
                new String[] {
                        "project_client_id"
                },
                "client_id=?",
                new String[] {
                        mockupClientId
                }, null);
        String projectClientId = null;
        if (c.moveToFirst()) {
            projectClientId = c.getString(0);
        }
        c.close();
        return projectClientId;
    }

    public static boolean isCommentRoot(Context context, String projectClientId,
            String mockupClientId,
            String commentClientId) {
        Cursor c = context.getContentResolver()
                .query(PopContract.buildCommentUri(projectClientId, mockupClientId, commentClientId),
                        new String[] { "parent_client_id" },
                        null, null, null);
        boolean isRoot = false;
        if (c.moveToFirst()) {
            // A comment is a root when parent_client_id is null or empty. A missing comment row
            // gives false.
            isRoot = TextUtils.isEmpty(c.getString(0));
        }
        c.close();
        return isRoot;
    }

    public static boolean isAllSynced(Context context) {
        // Counts rows with no server_id across projects, mockups, elements and comments, and
        // returns true only when all four counts are 0. Flagged rows still count, and images are
        // not checked.
        Cursor projectCursor = DatabaseUtils.getProjectCursor(context,
                new String[] { "server_id" },
                "server_id IS NULL", null);
        Cursor mockupCursor = DatabaseUtils.getMockupCursor(context,
                new String[] { "server_id" },
                "server_id IS NULL", null);
        Cursor elementCursor = DatabaseUtils.getElementCursor(context,
                new String[] { "server_id" },
                "server_id IS NULL", null);
        Cursor commentCursor = DatabaseUtils.getCommentCursor(context,
                new String[] { "server_id" },
                "server_id IS NULL", null);

        final int noSyncCount = projectCursor.getCount() + mockupCursor.getCount()
                + elementCursor.getCount() + commentCursor.getCount();

        projectCursor.close();
        mockupCursor.close();
        elementCursor.close();
        commentCursor.close();
        return noSyncCount == 0;
    }
}
