/*
 * Keeps local user and project-membership rows in step with the server. One group of static
 * methods reads the token and socket id from preferences, calls the server and writes the provider
 * directly. These are processUpdated, getProjectUsers, inviteUser, deleteUser, verifyEmail and
 * deleteAccount. The parse methods instead turn a user reply into one insert-or-update operation,
 * appended to a list that the caller applies. NotificationHandler uses the parse methods for
 * notification senders. getProjectUsers refreshes a project's users and reconciles its
 * user-project links as a set. inviteUser adds one link, and deleteUser removes one, but only
 * after the server call succeeds.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ApiErrorHandler;
import com.obtato.pop.api.ApiErrorStatus;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.User;
import com.obtato.pop.popapp.model.UserDetails;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.provider.PopContract.Projects;
import com.obtato.pop.provider.PopContract.UserProject;
import com.obtato.pop.provider.PopContract.Users;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Lists;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersHandler {

    private static final String TAG = UsersHandler.class.getSimpleName();
    private Context mContext;
    private String mToken;

    public UsersHandler(Context context, String token) {
        this.mContext = context;
        this.mToken = token;
    }

    /**
     * Pushes the current user's edited profile to the server only when the local row was edited
     * after its last sync, and only with a non-empty token. The reply is parsed back into the same
     * row. Example: updated_at 2000 and synced_at 1500 send name, email and description; equal
     * values send nothing.
     */
    public static void processUpdated(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String currentUserId =
                PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        Cursor c = resolver.query(Users.buildUserUri(currentUserId), null, null, null, null);

        // Left at zero when the current user row is missing, and 0 > 0 is false, so nothing is
        // sent.
        long updatedAt = 0;
        long syncedAt = 0;

        if (c.moveToFirst()) {
            updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            syncedAt = c.getLong(c.getColumnIndex("synced_at"));
        }

        if (updatedAt > syncedAt && !TextUtils.isEmpty(token)) {
            // This branch is reached only when moveToFirst succeeded, because otherwise both
            // values stay zero, so the cursor is on a row here.
            String name = c.getString(c.getColumnIndex("name"));
            String email = c.getString(c.getColumnIndex("email"));
            String description = c.getString(c.getColumnIndex("description"));

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                jsonObject.put("email", email);
                jsonObject.put("description", description);

                UpdateServerObject update = new UpdateServerObject(ApiConfig.USER_API(currentUserId),
                        jsonObject, System.currentTimeMillis());
                update.enableGzip(false);
                try {
                    // The process result is cast to a JSONObject and re-serialized so that the
                    // String overload of parseUser can read it.
                    String result = ((JSONObject) update.process(token, socketId)).toString();
                    // The parsed reply is applied, which also moves synced_at past updated_at.
                    context.getContentResolver().applyBatch("in.obtato.pop",
                            parseUser(context, result, currentUserId));
                } catch (ApiCallException e) {
                    ApiCallException.handleError(context, e);
                } catch (RemoteException e) {
                    // Provider failures while applying the batch are rethrown unchecked. API
                    // failures are only passed to handleError.
                    throw new RuntimeException("Problem applying batch operation", e);
                } catch (OperationApplicationException e) {
                    throw new RuntimeException("Problem applying batch operation", e);
                }
            } catch (JSONException e) {
                Log.e(TAG, "update current user : exception:" + e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        c.close();
    }

    /**
     * The serverId argument, not any id inside the JSON, becomes user_id. A null response makes
     * Gson return null, and the delegate then logs and adds nothing, giving an empty batch.
     */
    public static ArrayList<ContentProviderOperation> parseUser(Context context,
                                                                String response, final String serverId) throws IOException {

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        Gson gson = new Gson();
        UserDetails user = gson.fromJson(response, UserDetails.class);
        parseUser(context, user, batch, serverId);

        return batch;
    }

    /**
     * Same as parseUser but reads the shorter User model, so only user_id, name and avatar are
     * written.
     */
    public static ArrayList<ContentProviderOperation> parseSimpleUser(Context context,
                                                                      String response, final String serverId) throws IOException {

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        Gson gson = new Gson();
        User user = gson.fromJson(response, User.class);
        parseSimpleUser(context, user, batch, serverId);

        return batch;
    }

    /**
     * Maps the project's client id to its server id and reads the project's users. Each user is
     * upserted directly, not batched, and then the project's links are reconciled. It returns null
     * when the read fails or the reply parses to null.
     */
    public static UserDetails[] getProjectUsers(Context context, String clientId) {
        String server_id = DatabaseUtils.getProjectServerIdFromClientId(context, clientId);
        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String json = null;
        try {
            json = new ReadServerObject(ApiConfig.PROJECT_USER(server_id)).read(token);
        } catch (ApiCallException e) {
            // A failed read returns before the links are matched, so the stored ones stay.
            ApiCallException.handleError(context, e);
            return null;
        }

        Type co = new TypeToken<Collection<UserDetails>>() {
        }.getType();
        Gson gson = new Gson();
        ArrayList<UserDetails> userArrayList = gson.fromJson(json, co);

        if (userArrayList != null) {
            for (UserDetails user : userArrayList) {
                insertOrUpdateUser(context, user);
            }
        }

        // A reply that parses to null still arrives here as an empty id list, and every stored
        // link for the project is then removed.
        updateRelationship(context, server_id, userArrayList);

        return userArrayList != null ?
                userArrayList.toArray(new UserDetails[userArrayList.size()]) : null;
    }


    /**
     * ApiCallException is not caught here, so a failed search reaches the caller.
     */
    public static User[] searchUser(Context context, String keyword) {
        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        String json = new ReadServerObject(ApiConfig.SEARCH_API(keyword)).read(token);
        Type co = new TypeToken<Collection<User>>() {
        }.getType();
        Gson gson = new Gson();
        ArrayList<User> userArrayList = gson.fromJson(json, co);
        return userArrayList != null ? userArrayList.toArray(new User[userArrayList.size()]) : null;
    }

    /**
     * Writes straight through the resolver, without the sync-adapter parameter. email and
     * manual_added_at are only set when non-empty, so on update an existing stored value survives
     * a reply that lacks them. Insert or update is chosen by whether the user URI query returns
     * any row.
     */
    public static void insertOrUpdateUser(Context context, UserDetails user) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", user.server_id);
        cv.put("name", user.name);
        if (!TextUtils.isEmpty(user.email)) {
            cv.put("email", user.email);
        }
        cv.put("avatar", user.avatar);
        cv.put("is_activated", user.is_active);
        cv.put("is_registered", user.is_registered);
        cv.put("created_at", user.created_at);
        if (!TextUtils.isEmpty(user.manual_add_at)) {
            cv.put("manual_added_at", user.manual_add_at);
        }

        Cursor cursor = context.getContentResolver().query(Users.buildUserUri(user.server_id),
                new String[]{"user_id"},
                null, null, null);

        if (cursor.getCount() > 0) {
            context.getContentResolver()
                    .update(Users.buildUserUri(user.server_id), cv, null, null);
        } else {
            context.getContentResolver().insert(Users.CONTENT_URI, cv);
        }
        cursor.close();
    }

    /**
     * Treats the links as sets. Example: stored {u1, u2} and fetched {u2, u3} delete the u1 link,
     * keep u2 and insert u3. Stored ids found in the fetched list are removed from it, so the list
     * ends up holding only the links to insert.
     */
    private static void updateRelationship(Context context, String projectServerId,
                                           ArrayList<UserDetails> userArrayList) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Projects.buildProjectUserUri(projectServerId),
                new String[]{"user_id"}, null, null, null);
        ArrayList<String> userList = new ArrayList<>();
        if (userArrayList != null) {
            for (User user : userArrayList) {
                userList.add(user.server_id);
            }
        }
        while (cursor.moveToNext()) {
            String userSid = cursor.getString(0);
            if (userList.contains(userSid)) {
                userList.remove(userSid);
            } else {
                Log.d(TAG, "delete relationship u:" + userSid + " p:" + projectServerId);
                contentResolver.delete(
                        UserProject.buildUserProjectUri(projectServerId, userSid), null, null);
            }
        }
        cursor.close();

        for (String userId : userList) {
            Log.d(TAG, "new relationship u:" + userId + " p:" + projectServerId);
            ContentValues values = new ContentValues();
            values.put("project_server_id", projectServerId);
            values.put("user_server_id", userId);
            values.put("created_at", System.currentTimeMillis());
            contentResolver.insert(
                    UserProject.buildUserProjectUri(projectServerId, userId), values);
        }
    }

    /**
     * The server delete runs first, and any ApiCallException returns before the local delete, so
     * the local link stays when the server refuses. A non-empty simple error is only logged. Other
     * failures are logged and, when parseable, passed to ApiErrorHandler, which requires a
     * ContextWrapper.
     */
    public static void deleteUser(Context context, String projectClientId, String userServerId) {
        String projectServerId = DatabaseUtils.getProjectServerIdFromClientId(context, projectClientId);
        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");

        try {
            DeleteServerObject deleteUser = new DeleteServerObject(ApiConfig.PROJECT_USER_API(projectServerId,userServerId));
            deleteUser.process(token, socketId);
        } catch (ApiCallException e) {
            ApiErrorStatus apiErrorStatus = ApiErrorStatus.parse(e.getServerResponse());
            if (apiErrorStatus != null && !TextUtils.isEmpty(apiErrorStatus.simpleError)) {
                Log.e(TAG, "delete user fail with error:" + apiErrorStatus.simpleError);
            } else {
                Log.e(TAG, "delete exception:" + e);
                Log.e(TAG, "url:" + e.getUrl());
                Log.e(TAG, "server response:" + e.getServerResponse());

                if (apiErrorStatus != null) {
                    ApiErrorHandler errorHandler =
                            new ApiErrorHandler((ContextWrapper) context);
                    errorHandler.handle(apiErrorStatus);
                }
            }

            return;
        }

        context.getContentResolver().delete(UserProject.buildUserProjectUri(projectServerId,userServerId),null,null);
    }

    /**
     * Returns true only after the server call and both local writes finish. The reply must carry
     * _id, name, avatar, is_active and is_registered, because getString throws for a missing key.
     * That exception lands in the JSONException catch and returns false, even though the server
     * call already went through. created_at is optional.
     */
    public static boolean inviteUser(Context context, String projectClientId, String email ) {
        String projectServerId =
                DatabaseUtils.getProjectServerIdFromClientId(context, projectClientId);
        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        boolean bRet = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            CreateServerObject inviteUser = new CreateServerObject(ApiConfig.PROJECT_USER(projectServerId),
                    new CreateServerObject.CreateParam(jsonObject));
                JSONObject object = (JSONObject) inviteUser.process(
                        token, socketId);

                UserDetails user = new UserDetails();
                user.server_id =  object.getString("_id");
                user.name = object.getString("name");
                user.avatar = object.getString("avatar");
                user.is_active = object.getString("is_active");
                user.is_registered = object.getString("is_registered");
                if (object.has("created_at")) {
                    user.created_at = object.getString("created_at");
                }
                // Stamps the invite time as a millisecond string, so insertOrUpdateUser also
                // writes manual_added_at.
                user.manual_add_at = Long.toString(System.currentTimeMillis());
                // insert to user table
                insertOrUpdateUser(context, user);
                // insert to user project table
            Cursor cursor = context.getContentResolver().query(UserProject.buildUserProjectUri(projectServerId, user.server_id),
                    new String[]{"_id"},
                    null,
                    null,
                    null);
            // The link is inserted only when none exists, so inviting the same user twice leaves
            // one link row.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("project_server_id", projectServerId);
                values.put("user_server_id", user.server_id);
                values.put("created_at", System.currentTimeMillis());
                context.getContentResolver().insert(UserProject.buildUserProjectUri(projectServerId, user.server_id), values);
            }
            cursor.close();
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiCallException e) {
            ApiErrorStatus apiErrorStatus = ApiErrorStatus.parse(e.getServerResponse());
            if (apiErrorStatus != null && !TextUtils.isEmpty(apiErrorStatus.simpleError)) {
                Log.e(TAG, "inview user fail with error:" + apiErrorStatus.simpleError);
            } else {
                Log.e(TAG, "syncUpdate exception:" + e);
                Log.e(TAG, "url:" + e.getUrl());
                Log.e(TAG, "server response:" + e.getServerResponse());

                if (apiErrorStatus != null) {
                    ApiErrorHandler errorHandler =
                            new ApiErrorHandler((ContextWrapper) context);
                    errorHandler.handle(apiErrorStatus);
                }
            }
        }
        return bRet;
    }

    /**
     * Same existence check as getNotificationBuilder, made when the builder is created, with the
     * sync-adapter parameter on both URIs.
     */
    private static ContentProviderOperation.Builder getUserBuilder(Context context, String serverId) {
        ContentProviderOperation.Builder builder;
        Uri uri = Users.buildUserUri(serverId);
        if (DatabaseUtils.checkTargetExist(context, uri)) {
            builder = ContentProviderOperation
                    .newUpdate(PopContract.addCallerIsSyncAdapterParameter(uri));
        } else {
            builder = ContentProviderOperation
                    .newInsert(PopContract.addCallerIsSyncAdapterParameter(Users.CONTENT_URI));

        }

        return builder;
    }
    /**
     * Leaves every column except user_id, name and avatar untouched on update. The user_id written
     * is the server_id argument.
     */
    public static void parseSimpleUser(Context context, User user,
                                       ArrayList<ContentProviderOperation> operationList, String server_id) {
        if (user == null) {
            Log.e(TAG, "parseUser: user is null");
            return;
        }

        final ContentProviderOperation.Builder builder =
                getUserBuilder(context, server_id);

        builder.withValue("user_id", server_id);
        builder.withValue("name", user.name);
        builder.withValue("avatar", user.avatar);

        operationList.add(builder.build());
    }

    /**
     * Writes every listed column even when the field is null, so a partly filled UserDetails
     * clears the missing columns on update.
     */
    public static void parseUser(Context context, UserDetails user,
                                 ArrayList<ContentProviderOperation> operationList, String server_id) {
        if (user == null) {
            Log.e(TAG, "parseUser: user is null");
            return;
        }

        final ContentProviderOperation.Builder builder =
                getUserBuilder(context, server_id);

        builder.withValue("user_id", server_id);
        builder.withValue("name", user.name);
        builder.withValue("email", user.email);
        builder.withValue("description", user.description);
        builder.withValue("country", user.country);
        builder.withValue("city", user.city);
        builder.withValue("address", user.address);
        builder.withValue("lang", user.lang);
        builder.withValue("avatar", user.avatar);
        builder.withValue("payment_provider", user.payment_provider);
        builder.withValue("membership", user.membership);
        builder.withValue("membership_due", user.membership_due);
        builder.withValue("project_limit", user.project_limit);
        builder.withValue("member_limit", user.member_limit);
        builder.withValue("max_project_limit", user.max_project_limit);
        builder.withValue("max_member_limit", user.max_member_limit);
        builder.withValue("plan", user.plan);
        builder.withValue("prev_plan", user.prev_plan);
        builder.withValue("giveaway_projects", user.giveaway_projects);
        builder.withValue("is_registered", user.is_registered);
        builder.withValue("is_verified", user.is_verified);

        builder.withValue("created_at", user.created_at);
        builder.withValue("updated_at", user.updated_at);
        // Stamped with the current time, so a row written from a server reply counts as synced
        // after the batch is applied.
        builder.withValue("synced_at", System.currentTimeMillis());

        operationList.add(builder.build());
    }

    /**
     * Returns false without any request when offline. Otherwise it returns true when the email
     * post completes without an exception.
     */
    public static boolean verifyEmail(Context context, String email) {
        if (!InternetUtils.isOnline(context)) {
            Log.d(TAG, "no interconnection, abort delete");
            return false;
        }

        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");

        boolean bRet = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            CreateServerObject resendEmailApi = new CreateServerObject(ApiConfig.VERIFY_EMAIL_API,
                    new CreateServerObject.CreateParam(jsonObject));
            resendEmailApi.process(token, socketId);
            bRet = true;
        } catch (JSONException e) {
            Log.e(TAG, "request verify email fail", e);
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
        }
        return bRet;
    }


    /**
     * Deletes the current user on the server only, leaving local rows as they are. It returns
     * false when offline or when the call fails.
     */
    public static boolean deleteAccount(Context context) {
        if (!InternetUtils.isOnline(context)) {
            Log.d(TAG, "no interconnection, abort delete");
            return false;
        }

        String token = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.TOKEN");
        String currentUserId =  PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        String socketId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");

        boolean bRet = false;
        DeleteServerObject delete = new DeleteServerObject(ApiConfig.USER_API(currentUserId));
        try {
            delete.process(token,socketId);
            bRet = true;
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
        }
        return bRet;
    }
}
