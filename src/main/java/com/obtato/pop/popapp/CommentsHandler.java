/*
 * Keeps the comments on mockups in step between the local content provider and the server.
 * Pulling: refreshComments parses the server's JSON with Gson, and batchComments turns it into
 * insert, update and delete operations for the caller to apply. A server comment overwrites local
 * data only when its coordinate_uat is newer. Pushing: processNew uploads rows that have no server
 * id yet, and processUpdated sends read-state, coordinate and delete changes for one mockup's rows
 * flagged local_changed, then clears the flag by writing synced_at. Static methods synchronize on
 * the class, and processNew synchronizes on the handler instance.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ApiErrorHandler;
import com.obtato.pop.api.ApiErrorStatus;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.Comments;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Lists;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry the context and auth token used by processNew and createComment. Every other
 * method is static and takes them as arguments.
 */
public class CommentsHandler {
    private static final String TAG = CommentsHandler.class.getSimpleName();

    /**
     * Used for the content resolver and preferences. createComment also casts it to ContextWrapper
     * on API errors, so it must be one.
     */
    private Context mContext;
    /**
     * Auth token passed to every server request made through this instance.
     */
    private String mToken;

    public CommentsHandler(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    /**
     * Picks update or insert by probing the single-comment URI. An existing row is updated in
     * place, and otherwise a new row is inserted into the mockup's collection URI. The builder
     * carries no values, so the caller must add every column, client_id included.
     */
    private static ContentProviderOperation.Builder getCommentsBuilder(Context context, String projectClientId, String mockupClientId, String commentClientId) {
        ContentProviderOperation.Builder builder;
        Uri uri = PopContract.buildCommentUri(projectClientId, mockupClientId, commentClientId);
        if (DatabaseUtils.checkTargetExist(context, uri)) {
            // only update comment
            builder = ContentProviderOperation.newUpdate(PopContract.addCallerIsSyncAdapterParameter(uri));
        } else {
            // create new comment
            builder = ContentProviderOperation.newInsert(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentsUri(projectClientId, mockupClientId)));
        }
        return builder;
    }

    /**
     * Only builds operations and applies none of them. With an empty or null list, batchComments
     * still deletes synced rows directly, before the caller applies anything.
     */
    public static synchronized ArrayList<ContentProviderOperation> refreshComments(Context context, String projectClientId, String mockupClientId, String comments) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        // A TypeToken is needed because the generic element type is erased at runtime and Gson
        // must know it is Comments.
        Type mockupType = new TypeToken<Collection<Comments>>() {}.getType();
        // Gson returns null for empty input; batchComments handles a null list.
        ArrayList<Comments> commentsList = new Gson().fromJson(comments, mockupType);

        batchComments(context, batch, commentsList, projectClientId, mockupClientId);

        return batch;
    }

    /**
     * Scans comments in every mockup, not just one, selecting rows that never reached the server.
     * A row keeps a null server_id until createComment succeeds, so a failed upload is retried on
     * the next call.
     */
    public synchronized void processNew() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(PopContract.Comments.RAW_URI, null, "server_id IS NULL", null, null);

        int mockupClientIdIndex = c.getColumnIndex("mockup_client_id");
        int clientIdIndex = c.getColumnIndex("client_id");
        int contentIndex = c.getColumnIndex("content");
        int xIndex = c.getColumnIndex("x");
        int yIndex = c.getColumnIndex("y");
        int needDestroyIndex = c.getColumnIndex("comments_need_destroy");
        int parentClientIdIndex = c.getColumnIndex("parent_client_id");
        int coordinateUatIndex = c.getColumnIndex("coordinate_uat");

        while (c.moveToNext()) {
            JSONObject comment = new JSONObject();
            String mockupClientId = c.getString(mockupClientIdIndex);
            String commentClientId = c.getString(clientIdIndex);
            String content = c.getString(contentIndex);
            String x = c.getString(xIndex);
            String y = c.getString(yIndex);
            // Only the string "1" counts as flagged for destruction. Any other value, null
            // included, takes the upload path.
            boolean needDestroy = "1".equals(c.getString(needDestroyIndex));
            String parentClientId = c.getString(parentClientIdIndex);
            long coordinateUat = c.getLong(coordinateUatIndex);

            String projectClientId = DatabaseUtils.getProjectClientIdFromMockupClientId(mContext, mockupClientId);
            // The mockup's server id forms the comment API URL, so createComment and deleteComment
            // target the server-side mockup.
            String mockupServerId = DatabaseUtils.getMockupServerIdFromClientId(mContext, mockupClientId);

            if (needDestroy) {
                // The row was never uploaded, so askServer is false and it is only removed
                // locally. An empty parent id marks a top-level comment, whose replies are removed
                // too.
                deleteComment(mContext, mToken, mockupServerId, null, projectClientId, mockupClientId, commentClientId, false, TextUtils.isEmpty(parentClientId));
            } else {
                try {
                    comment.put("client_id", commentClientId);
                    comment.put("content", content);
                    // Coordinates are sent only as a pair, and coordinate_uat only with them. For
                    // example, x "10" with y "" sends neither coordinate nor the timestamp.
                    if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y)) {
                        comment.put("x", x);
                        comment.put("y", y);
                        comment.put("coordinate_uat", coordinateUat);
                    }
                    if (!TextUtils.isEmpty(parentClientId)) {
                        comment.put("parent_client_id", parentClientId);
                    }
                    // The boolean result is ignored here, because the null server_id already marks
                    // the row for the next pass.
                    createComment(mockupServerId, projectClientId, mockupClientId, commentClientId, comment);
                } catch (JSONException e) {
                    Log.e(TAG, "MockupHandler: exception:" + e);
                }
            }
        }
        c.close();
    }

    /**
     * Handles one mockup's rows flagged local_changed "true". currentTime is written into
     * synced_at of each row whose flag is cleared.
     */
    public static synchronized void processUpdated(Context context, String token, String projectClientId, String mockupClientId, String mockupServerId, String currentTime) {
        Cursor c = context.getContentResolver().query(PopContract.Comments.RAW_URI, null, "local_changed=? AND mockup_client_id=?", new String[]{"true", mockupClientId}, null);

        if (c != null) {
            int syncedIndex = c.getColumnIndex("synced_at");
            int coordinateUatIndex = c.getColumnIndex("coordinate_uat");
            int updatedIndex = c.getColumnIndex("updated_at");
            int xIndex = c.getColumnIndex("x");
            int yIndex = c.getColumnIndex("y");
            int isReadIndex = c.getColumnIndex("is_read");
            int parentClientIdIndex = c.getColumnIndex("parent_client_id");
            int clientIdIndex = c.getColumnIndex("client_id");
            int serverIdIndex = c.getColumnIndex("server_id");
            int needDestroyIndex = c.getColumnIndex("comments_need_destroy");

            int size = c.getCount();

            for (int i=0; i<size; i++) {
                c.moveToPosition(i);

                Long synced = c.getLong(syncedIndex);
                Long coordinateUat = c.getLong(coordinateUatIndex);
                Long updatedAt = c.getLong(updatedIndex);
                String commentClientId = c.getString(clientIdIndex);
                String parentClientId = c.getString(parentClientIdIndex);
                String commentServerId = c.getString(serverIdIndex);
                String isRead = c.getString(isReadIndex);
                int x;
                int y;

                // No edit since the last sync, so only the flag is cleared. For example, synced
                // 2000 and updated 1500 skip the row, and an equal pair also skips it.
                if (synced >= updatedAt) {
                    Log.e(TAG, "comment local changed with no reason");
                    clearUpdateFlag(context, projectClientId, mockupClientId, commentClientId, currentTime);
                    continue;
                }
                
                // "change_to_true" marks a comment read locally and not yet reported.
                // setCommentRead returns nothing, so the local value is set to "true" whatever the
                // request's outcome. Processing of the same row then continues below.
                if ("change_to_true".equals(isRead)) {
                    setCommentRead(context, token, mockupServerId, commentServerId);
                    // change is read back to true
                    ContentValues cv = new ContentValues();
                    cv.put("is_read", "true");
                    context.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentUri(projectClientId, mockupClientId, commentClientId)), cv, null, null);
                    Log.d(TAG, "update comment is read to true");
                }

                boolean needDestroy = "1".equals(c.getString(needDestroyIndex));
                if (needDestroy) {
                    // Without a server id the server has nothing to delete, so only local rows go.
                    // Deleted rows need no flag clearing.
                    if (TextUtils.isEmpty(commentServerId)) {
                        Log.d(TAG, "comment server id is null. client id = " + commentClientId);
                        clearLocalDatabase(context, projectClientId, mockupClientId, commentClientId, true, TextUtils.isEmpty(parentClientId));
                    } else {
                        deleteComment(context, token, mockupServerId, commentServerId, projectClientId, mockupClientId, commentClientId, true, TextUtils.isEmpty(parentClientId));
                    }
                }  else {
                    // Coordinates have not moved since the last sync, so the earlier changes (such
                    // as read state) were all that needed sending. The test is strict: synced 3000
                    // with coordinate_uat 2500 skips, but 3000 with 3000 uploads.
                    if (synced > coordinateUat) {
                        Log.d(TAG, "comment not changed, skip");
                        clearUpdateFlag(context, projectClientId, mockupClientId, commentClientId, currentTime);
                        continue;
                    }
                    // Coordinates are read as ints here, whereas processNew sends them as the
                    // stored strings.
                    x = c.getInt(xIndex);
                    y = c.getInt(yIndex);

                    JSONObject comment = new JSONObject();
                    boolean updated = false;
                    try {
                        comment.put("x", x);
                        comment.put("y", y);
                        comment.put("coordinate_uat", coordinateUat);

                        updated = updateComment(context, token, mockupServerId, commentServerId, comment);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The flag stays set when the upload fails, so the row is picked up again on
                    // the next call.
                    if (updated) {
                        clearUpdateFlag(context, projectClientId, mockupClientId, commentClientId, currentTime);
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Reconciles one mockup against the server's full list. Rows already holding a server id start
     * on deleteList, and each server comment strikes its client id from it. Whatever remains was
     * removed on the server, so it gets a delete operation. Rows without a server id are never
     * listed, so unsent local comments survive.
     */
    public static synchronized void batchComments(Context context, ArrayList<ContentProviderOperation> batch, ArrayList<Comments> comments, String projectClientId, String mockupClientId) {
        Cursor c = context.getContentResolver()
                .query(PopContract.Comments.RAW_URI, new String[]{"client_id"}, "mockup_client_id=? AND server_id IS NOT NULL", new String[]{mockupClientId}, null);

        ContentProviderOperation.Builder builder;
        String commentId;

        // since we will delete all local stored comments which server id is not null and didn't
        // come in the comments list here,
        // we just put the comments which need to update at first, and delete the other comments.
        // the delete list is first grabbed from the db below
        ArrayList<String> deleteList = new ArrayList<>();
        int size = c.getCount();
        for (int i=0; i<size; i++) {
            c.moveToPosition(i);
            commentId = c.getString(0);
            deleteList.add(commentId);
        }

        c.close();

        if (comments != null && comments.size() != 0) {
            for (Comments comment : comments) {
                builder = batchComment(context, projectClientId, mockupClientId, comment);
                // A null builder means the local copy is at least as new. The comment is still
                // struck from deleteList below, so it is kept rather than deleted.
                if (builder != null) {
                    // updated_at and synced_at get the same instant. processUpdated's synced >=
                    // updated_at test then treats the row as unchanged.
                    long now = System.currentTimeMillis();
                    builder.withValue("updated_at", now);
                    builder.withValue("synced_at", now);
                    batch.add(builder.build());
                }
                commentId = comment.client_id;
                deleteList.remove(commentId);
            }

            if (deleteList.size() > 0) {
                for (String id : deleteList) {
                    // One delete per remaining id, addressed by the single-comment URI, so it runs
                    // only when the caller applies the batch.
                    builder = ContentProviderOperation.newDelete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentUri(projectClientId, mockupClientId, id)));
                    batch.add(builder.build());
                }
            }

        } else {
            // means no comments in this mockup
            if (deleteList.size() > 0) {
                // With an empty or null server list every synced comment under the mockup is
                // deleted at once, immediately rather than through the batch; rows that have no
                // server id yet are kept. The list check only avoids a delete when nothing synced exists.
                context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentsUri(projectClientId, mockupClientId)), "server_id IS NOT NULL", null);
            }
        }
    }

    /**
     * Merges a single server comment into the batch with the same newer-wins rule as batchComments,
     * without deleting anything.
     */
    public static void handleComment(Context context, String projectClientId, String mockupClientId, Comments comment, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder = batchComment(context, projectClientId, mockupClientId, comment);

        if (builder != null) {
            // Equal timestamps mark the merged row as in sync, as in batchComments.
            long now = System.currentTimeMillis();
            builder.withValue("updated_at", now);
            builder.withValue("synced_at", now);
            batch.add(builder.build());
        }
    }

    // param holds client_id, content and optionally x, y, coordinate_uat and parent_client_id
    private boolean createComment(String mockupServerId, String projectClientId, String mockupClientId, String commentClientId, JSONObject param) {
        // Posts the comment JSON to the mockup's comment endpoint. It succeeds only if the
        // response carries a non-empty _id.
        CreateServerObject comment = new CreateServerObject(ApiConfig.COMMENT_API(mockupServerId), new CreateServerObject.CreateParam(param));

        String createdAt;

        // The stored socket id is sent with the request alongside the token.
        String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
        String serverId;
        try {
            JSONObject response = (JSONObject) comment.process(mToken, socketId);
            serverId = response.getString("_id");
            createdAt = response.getString("created_at");
        } catch (ApiCallException e) {
            ApiErrorStatus errorStatus = ApiErrorStatus.parse(e.getServerResponse());

            // Error "48" means the server rejects the comment as out of date. The method returns
            // without invoking the error handler, and the row keeps its null server_id.
            if (!TextUtils.isEmpty(errorStatus.simpleError) && errorStatus.simpleError.equals("48")) {
                // error 48: comment is out of date, stop sync
                Log.d(TAG, "comment clientId:" + commentClientId + " out of dated");
                return false;
            }

            Log.e(TAG, "syncUpdate exception:" + e);
            Log.e(TAG, "url:" + e.getUrl());
            Log.e(TAG, "server response:" + e.getServerResponse());
            if (errorStatus != null) {
                // Other API errors go to ApiErrorHandler, which needs mContext to be a
                // ContextWrapper.
                new ApiErrorHandler((ContextWrapper) mContext).handle(errorStatus);
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // returned server ID. The comment is successfully uploaded! Update local database's syncColumn.
        boolean ok = false;
        // On success the server's created_at string becomes both created_at and synced_at, tying
        // the sync mark to the server's creation time.
        if (!TextUtils.isEmpty(serverId)) {
            ok = true;
            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            cv.put("created_at", createdAt);
            cv.put("synced_at", createdAt);
            mContext.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentUri(projectClientId, mockupClientId, commentClientId)), cv, null, null);
        } else {
            Log.e(TAG, "Can't create comment to server with comment client id = " + commentClientId);
        }

        return ok;
    }

    /**
     * Failures go to ApiCallException.handleError; the result reports success so the caller clears
     * the update flag only then.
     */
    private static boolean updateComment(Context context, String token, String mockupServerId, String commentServerId, JSONObject comment) {

        // Sends only the coordinate JSON built by processUpdated to the single-comment endpoint.
        // The current time is passed as the third constructor argument.
        UpdateServerObject update = new UpdateServerObject(ApiConfig.COMMENT_API(mockupServerId, commentServerId), comment, System.currentTimeMillis());
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        try {
            update.process(token, socketId);
            return true;
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
            return false;
        }
    }

    /**
     * Posts to the read endpoint with no parameters. Failures go to ApiCallException.handleError
     * and are not reported to the caller.
     */
    private static void setCommentRead(Context context, String token, String mockupServerId, String commentServerId) {
        CreateServerObject comment = new CreateServerObject(ApiConfig.COMMENT_READ_API(mockupServerId, commentServerId), null);
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");

        try {
            comment.process(token, socketId);
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
        }
    }

    /**
     * askServer false skips the request, as processNew uses for never-uploaded rows. A failed
     * server delete is handled, and the local rows are still removed afterwards.
     */
    private static void deleteComment(Context context, String token, String mockupServerId, String commentServerId, String projectClientId, String mockupClientId, String commentClientId, boolean askServer, boolean needClearReply) {
        if (askServer) {
            DeleteServerObject deleteServerObject = new DeleteServerObject(ApiConfig.COMMENT_API(mockupServerId, commentServerId));

            String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
            try {
                deleteServerObject.process(token, socketId);
            } catch (ApiCallException e) {
                ApiCallException.handleError(context, e);
            }
        }
        // remove comment from local, and its replies when needClearReply is set
        clearLocalDatabase(context, projectClientId, mockupClientId, commentClientId, true, needClearReply);
    }

    /**
     * Newer wins by coordinate_uat. For example, server 5000 against local 4000 yields a builder,
     * while an equal value yields null. A missing row reads as 0, so any positive server value
     * inserts it. comment.user and comment.coordinate are dereferenced, so both must be present.
     */
    private static ContentProviderOperation.Builder batchComment(Context context, String projectClientId, String mockupClientId, Comments comment) {
        ContentProviderOperation.Builder builder = null;

        long coordinateUat = getCoordinateUat(context, projectClientId, mockupClientId, comment.client_id);
        if (comment.coordinate_uat > coordinateUat) {
            builder = getCommentsBuilder(context, projectClientId, mockupClientId, comment.client_id);
            builder.withValue("server_id", comment.server_id);
            builder.withValue("client_id", comment.client_id);
            builder.withValue("mockup_client_id", mockupClientId);
            builder.withValue("user_id", comment.user.server_id);
            builder.withValue("content", comment.content);
            builder.withValue("created_at", comment.created_at);
            builder.withValue("x", comment.coordinate.x);
            builder.withValue("y", comment.coordinate.y);
            builder.withValue("coordinate_uat", comment.coordinate_uat);
            builder.withValue("is_read", comment.is_read);
            builder.withValue("parent_client_id", comment.parent_client_id);
        }
        return builder;
    }

    /**
     * Returns 0 when no row exists at the single-comment URI, which batchComment treats as the
     * oldest possible value.
     */
    private static long getCoordinateUat(Context context, String projectClientId, String mockupClientId, String commentClientId) {
        long coordinateUat = 0;
        Cursor c = context.getContentResolver().query(PopContract.buildCommentUri(projectClientId, mockupClientId, commentClientId), new String[]{"coordinate_uat"}, null, null, null);
        if (c.moveToFirst()) {
            coordinateUat = c.getLong(0);
        }
        c.close();
        return coordinateUat;
    }

    /**
     * Marks the row as synced at the given time and no longer locally changed. The time is stored
     * as the string passed in.
     */
    private static void clearUpdateFlag(Context context, String projectClientId, String mockupClientId, String commentId, String now) {
        ContentValues cv = new ContentValues();
        cv.put("synced_at", now);
        cv.put("local_changed", "false");
        context.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentUri(projectClientId, mockupClientId, commentId)), cv, null, null);
    }

    /**
     * Deletes every comment of the mockup. fromSyncAdapter only decides whether the URI carries
     * the sync-adapter caller parameter.
     */
    public static void clearFromMockupId(Context context, String projectClientId, String mockupClientId, boolean fromSyncAdapter) {
        Uri uri;
        if (fromSyncAdapter) {
            uri = PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentsUri(projectClientId, mockupClientId));
        } else {
            uri = PopContract.buildCommentsUri(projectClientId, mockupClientId);
        }
        context.getContentResolver().delete(uri, "mockup_client_id=?", new String[]{mockupClientId});
    }

    /**
     * Deletes the comment by client id. With needClearReply set, it also deletes rows whose
     * parent_client_id equals that id, which covers one level of replies. fromSyncAdapter works as
     * in clearFromMockupId.
     */
    public static void clearLocalDatabase(Context context, String projectClientId, String mockupClientId, String commentId, boolean fromSyncAdapter, boolean needClearReply) {
        if (fromSyncAdapter) {
            context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentUri(projectClientId, mockupClientId, commentId)), "client_id=?", new String[]{commentId});
            if (needClearReply) {
                context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildCommentsUri(projectClientId, mockupClientId)), "parent_client_id=?", new String[]{commentId});
            }
        } else {
            context.getContentResolver().delete(PopContract.buildCommentUri(projectClientId, mockupClientId, commentId), "client_id=?", new String[]{commentId});
            if (needClearReply) {
                context.getContentResolver().delete(PopContract.buildCommentsUri(projectClientId, mockupClientId), "parent_client_id=?", new String[]{commentId});
            }
        }
    }
}
