/*
 * Syncs notification rows between the server and the local content provider. parseNotifications
 * turns a server JSON array into a batch of provider operations: deletes for local rows the server
 * no longer lists, then one insert or update per notification from batchNotifications, which also
 * queues sender user rows through UsersHandler.parseUser. The batch is returned, not applied, so
 * the caller must apply it. processUpdated goes the other way: it walks the pending notifications
 * and either destroys each one on the server and locally or sends its read_from. Both instance
 * paths use the context and token given to the constructor.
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
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.Notification;
import com.obtato.pop.popapp.model.UserDetails;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.provider.PopContract.Notifications;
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

public class NotificationHandler {

    public static final String TAG = Notification.class.getSimpleName();
    private Context mContext;
    private String mToken;

    public NotificationHandler(Context context, String mToken) {
        this.mContext = context;
        this.mToken = mToken;
    }

    /**
     * Picks an update or an insert by checking whether a row already exists at the notification's
     * client_id URI, and marks either as coming from the sync adapter. The check runs when the
     * builder is made, not when the batch is applied, so two notifications sharing a new client_id
     * in one list both get insert builders.
     */
    private static ContentProviderOperation.Builder getNotificationBuilder(Context context, String clientId) {
        ContentProviderOperation.Builder builder;
        Uri uri = Notifications.buildNotificationUri(clientId);
        if (DatabaseUtils.checkTargetExist(context, uri)) {
            builder = ContentProviderOperation
                    .newUpdate(PopContract.addCallerIsSyncAdapterParameter(uri));
        } else {
            builder = ContentProviderOperation
                    .newInsert(PopContract.addCallerIsSyncAdapterParameter(Notifications.CONTENT_URI));

        }
        return builder;
    }


    /**
     * Expects a JSON array of notifications. Example: local client_ids {a, b, c} and fetched {b,
     * d} give deletes for a and c, an update for b and an insert for d.
     */
    public ArrayList<ContentProviderOperation> parseNotifications(String response)
            throws IOException {

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        Type collectionType = new TypeToken<Collection<Notification>>() {
        }.getType();
        Gson gson = new Gson();
        ArrayList<Notification> notifications = gson.fromJson(response, collectionType);
        // Returning here skips the deletion step as well, so an empty or null server list leaves
        // every local notification in place.
        if (notifications == null || notifications.size() == 0) {
            return batch;
        }

        // delete local notifications that are missing from the fetched list
        Cursor c = mContext.getContentResolver()
                .query(Notifications.CONTENT_URI, new String[]{"client_id"}, null, null, null);
        ArrayList<String> deleteNotifications = new ArrayList<String>();
        // Collects every local client_id; ids left after the next loop exist only on the device.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            deleteNotifications.add(c.getString(0));
        }
        c.close();
        for (Notification notification : notifications) {
            // ArrayList.remove drops only the first match, so a client_id stored twice locally
            // keeps one copy in the delete list.
            deleteNotifications.remove(notification.client_id);
        }

        if (deleteNotifications.size() > 0) {
            for (String clientId : deleteNotifications) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(PopContract.addCallerIsSyncAdapterParameter(Notifications.buildNotificationUri(clientId)));
                batch.add(builder.build());
            }
        }

        // Appended after the deletes, so when the batch is applied the deletes run first.
        batchNotifications(mContext, batch, notifications);
        return batch;
    }

    /**
     * Each row from the pending query is handled on its own, so one failed server call does not
     * stop the rest.
     */
    public void processUpdated() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor c = contentResolver.query(Notifications.buildNotificationsPendingUri(),
                null, null, null, null);
        if (c == null) {
            return;
        }

        int serverIdIndex = c.getColumnIndex("server_id");
        int readFromIndex = c.getColumnIndex("read_from");
        int clientIdIndex = c.getColumnIndex("client_id");
        int needDestroyIndex = c.getColumnIndex("comments_need_destroy");
        while (c.moveToNext()) {
            String serverId = c.getString(serverIdIndex);
            String readFrom = c.getString(readFromIndex);
            String clientId = c.getString(clientIdIndex);
            String needDestroy = c.getString(needDestroyIndex);
            boolean bNeedDestroy = false;
            // Only the exact string "1" counts as flagged; null or any other value takes the
            // update path.
            if ("1".equals(needDestroy)) {
                bNeedDestroy = true;
            }
            Log.d(TAG, "update notification serverId:" + serverId);
            if (bNeedDestroy) {
                deleteNotification(serverId, true);
            } else {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("read_from", readFrom);
                } catch (JSONException e) {
                    // The failure is only logged, and the update below still goes out with
                    // whatever the object holds.
                    Log.e(TAG, "syncUpdate: exception:" + e);
                }

                // synced_at is stamped only when the server update succeeded, so a failed
                // update stays pending.
                if (!updateNotification(serverId, jsonObject)) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("synced_at", System.currentTimeMillis());
                mContext.getContentResolver()
                        .update(PopContract.addCallerIsSyncAdapterParameter(Notifications.buildNotificationUri(clientId)),
                                cv, null, null);
            }
        }

        c.close();
    }

    /**
     * Sends the body to this notification's server URL with the current time and the stored socket
     * id. It returns true only when process completes without throwing. On ApiCallException it
     * passes the error to handleError and returns false.
     */
    private boolean updateNotification(String notificationServerId, JSONObject jsonObject) {
        UpdateServerObject update = new UpdateServerObject(ApiConfig.NOTIFICATION_API(notificationServerId),
                jsonObject, System.currentTimeMillis());
        String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
        try {
            update.process(mToken, socketId);
            return true;
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
            return false;
        }
    }

    /**
     * Requires mContext to be a ContextWrapper, because the error path casts it. Server errors
     * other than the ignored one are logged, and ApiErrorHandler is called only when the response
     * parses to a status.
     */
    private void deleteNotification(String notificationServerId, boolean bSync) {
        if (bSync) {
            DeleteServerObject delete = new DeleteServerObject(ApiConfig.NOTIFICATION_API(notificationServerId));
            String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
            try {
                delete.process(mToken, socketId);
            } catch (ApiCallException e) {
                ApiErrorStatus apiErrorStatus = ApiErrorStatus.parse(e.getServerResponse());
                // ignore notification already destroyed
                if (apiErrorStatus != null && !TextUtils.isEmpty(apiErrorStatus.simpleError) &&
                        apiErrorStatus.simpleError.equals("48")) {
                    Log.d(TAG, "notification out of dated, server id:" + notificationServerId);
                } else {
                    Log.e(TAG, "delete exception:" + e);
                    Log.e(TAG, "url:" + e.getUrl());
                    Log.e(TAG, "server response:" + e.getServerResponse());

                    if (apiErrorStatus != null) {
                        ApiErrorHandler errorHandler =
                                new ApiErrorHandler((ContextWrapper) mContext);
                        errorHandler.handle(apiErrorStatus);
                    }
                }
            }
        }

        // Runs whether or not the server call failed, so the row leaves the pending set either
        // way. Rows are matched on server_id.
        mContext.getContentResolver()
                .delete(PopContract.addCallerIsSyncAdapterParameter(Notifications.CONTENT_URI),
                        "server_id=?", new String[]{notificationServerId});
    }


    /**
     * Appends one user operation per distinct sender within this call, and always one notification
     * operation per list entry. Example: three notifications from senders u1, u1 and u2 add two
     * user operations and three notification operations. Each sender's user operation goes in
     * before its notification operation. notification.sender must be non-null.
     */
    public static void batchNotifications(Context context, ArrayList<ContentProviderOperation> operationList,
                                          ArrayList<Notification> list) {
        ArrayList<String> parsedSenders = new ArrayList<>();
        for (Notification notification : list) {
            final ContentProviderOperation.Builder builder = getNotificationBuilder(context, notification.client_id);
            builder.withValue("server_id", notification.server_id);
            builder.withValue("client_id", notification.client_id);
            builder.withValue("user_id", notification.user_id);
            builder.withValue("activity", notification.activity);

            if (!parsedSenders.contains(notification.sender.server_id)) {
                UserDetails user = new UserDetails();
                user.server_id =notification.sender.server_id;
                user.name = notification.sender.name;
                user.avatar = notification.sender.avatar;
                // The UserDetails carries only id, name and avatar, and parseUser writes every
                // column it knows, so its other profile columns are written as null.
                UsersHandler.parseUser(context, user, operationList, user.server_id);
                parsedSenders.add(user.server_id);
            }
            builder.withValue("sender_id", notification.sender.server_id);
            builder.withValue("read_from", notification.read_from);
            builder.withValue("updated_at", notification.updated_at);
            builder.withValue("created_at", notification.created_at);
            builder.withValue("synced_at", System.currentTimeMillis());

            Gson gson = new Gson();
            // Gson writes a null subjects field as the string "null".
            String subjectRaw = gson.toJson(notification.subjects);
            builder.withValue("subjects_raw", subjectRaw);

            operationList.add(builder.build());
        }
    }
}
