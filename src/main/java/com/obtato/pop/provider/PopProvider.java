/*
 * Serves the app's local SQLite data through Android's ContentProvider interface: one shared
 * UriMatcher turns each content URI into a match code, and each code is then tied to a table or
 * join, an id filter and a default sort order. Reads go through query, which handles whole tables
 * and the "pending" sets itself and passes every other code to a QueryBuilder. Update and delete,
 * apart from a full reset, build their target through the one-argument QueryBuilder factory. Most
 * writes then notify observers through logAndNotifyChange, with a syncToNetwork flag that turns
 * false when the URI carries the sync-adapter caller parameter. applyBatch and bulkInsert each
 * wrap their work in one transaction on the database from dbHelper, which onCreate creates and
 * resetDatabase replaces.
 */
package com.obtato.pop.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.obtato.pop.util.Log;
import com.obtato.pop.util.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The framework calls onCreate before any other method, so dbHelper is set by the time query or a
 * write runs; only resetDatabase replaces it after that.
 */
public class PopProvider extends ContentProvider {

    public static final String TAG = PopProvider.class.getSimpleName();
    /**
     * Built once when the class loads and shared by every instance. match returns
     * UriMatcher.NO_MATCH for an unregistered URI, and every switch here sends that to a branch
     * that throws UnsupportedOperationException.
     */
    private static final UriMatcher MATCHER = buildUriMatcher();
    /**
     * Owned by this provider. A SQLiteDatabase taken from it before resetDatabase belongs to the
     * helper that the reset closed.
     */
    private PopDatabase dbHelper;

    /**
     * Match codes, grouped by hundreds per resource. They are private and only compared inside
     * this class, so the values just have to be distinct.
     */
    private static final int USERS_ALL = 100;
    private static final int USERS_ONE = 101;
    private static final int PROJECTS_ALL = 200;
    private static final int PROJECTS_ONE = 201;
    private static final int PROJECT_USERS_ALL = 203;
    private static final int PROJECTS_PENDING = 210;
    private static final int MOCKUPS_ALL = 300;
    private static final int MOCKUPS_ALL_IN_PROJECT = 301;
    private static final int MOCKUPS_ONE = 302;
    private static final int MOCKUPS_BASIC_ONE = 303;
    private static final int MOCKUPS_BASIC_ALL = 304;
    private static final int MOCKUPS_FULL_ONE = 305;
    private static final int COMMENTS_IN_MOCKUP = 309;
    private static final int COMMENTS_USER = 310;
    private static final int COMMENTS_ALIVE = 311;
    private static final int MOCKUPS_PENDING = 312;
    private static final int MOCKUPS_ALIVE = 313;
    private static final int ELEMENTS_ALL_IN_MOCKUP = 400;
    private static final int ELEMENTS_ONE = 401;
    private static final int ELEMENTS_ALL = 402;
    private static final int ELEMENTS_PENDING = 410;
    private static final int IMAGES_ALL = 500;
    private static final int IMAGES_ONE = 501;
    private static final int COMMENTS_ALL = 600;
    private static final int COMMENTS_ONE = 601;
    private static final int USER_PROJECT_ONE = 700;
    private static final int NOTIFICATIONS_ALL = 800;
    private static final int NOTIFICATION_ONE = 801;
    private static final int NOTIFICATIONS_PENDING = 810;
    private static final int ERRORS_ALL = 900;
    private static final int ERRORS_ONE = 901;
    private static final int PURCHASES_ALL = 910;
    private static final int PURCHASES_ONE = 911;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = "in.obtato.pop";

        matcher.addURI(authority, "users", USERS_ALL);
        matcher.addURI(authority, "users/*", USERS_ONE);

        matcher.addURI(authority, "projects", PROJECTS_ALL);
        matcher.addURI(authority, "projects/pending", PROJECTS_PENDING);
        matcher.addURI(authority, "projects/*", PROJECTS_ONE);
        matcher.addURI(authority, "projects/*/users", PROJECT_USERS_ALL);

        // Carries two ids, which buildQueryBuilder reads through PopContract.getProjectId and
        // PopContract.UserProject.getUserId.
        matcher.addURI(authority, "user_project/*/users/*", USER_PROJECT_ONE);

        // NOTE: to match all mockups of a project ,do use : projects/*/mockups
        matcher.addURI(authority, "mockups", MOCKUPS_ALL);
        matcher.addURI(authority, "mockups/pending", MOCKUPS_PENDING);
        matcher.addURI(authority, "mockups/alive", MOCKUPS_ALIVE);
        matcher.addURI(authority, "projects/*/mockups", MOCKUPS_ALL_IN_PROJECT);
        matcher.addURI(authority, "projects/*/mockups/basic", MOCKUPS_BASIC_ALL);
        // exact segments must be added before the wildcard one, UriMatcher takes the first matching child
        matcher.addURI(authority, "projects/*/mockups/full", MOCKUPS_FULL_ONE);
        // This path and the ones below share the "*" node under mockups. A URI ending at the
        // mockup id gives MOCKUPS_ONE; one ending in /basic, /comments or /elements, or with one
        // more segment after those, gives the deeper code.
        matcher.addURI(authority, "projects/*/mockups/*/basic", MOCKUPS_BASIC_ONE);
        matcher.addURI(authority, "projects/*/mockups/*", MOCKUPS_ONE);
        matcher.addURI(authority, "projects/*/mockups/*/comments", COMMENTS_IN_MOCKUP);
        matcher.addURI(authority, "projects/*/mockups/*/comments/users", COMMENTS_USER);
        matcher.addURI(authority, "projects/*/mockups/*/comments/*", COMMENTS_ONE);

        matcher.addURI(authority, "projects/*/mockups/*/elements", ELEMENTS_ALL_IN_MOCKUP);
        matcher.addURI(authority, "projects/*/mockups/*/elements/*", ELEMENTS_ONE);

        matcher.addURI(authority, "elements", ELEMENTS_ALL);
        // NOTE : try not to append to elements
        matcher.addURI(authority, "elements/pending", ELEMENTS_PENDING);

        matcher.addURI(authority, "images", IMAGES_ALL);
        matcher.addURI(authority, "images/*", IMAGES_ONE);

        matcher.addURI(authority, "comments", COMMENTS_ALL);
        matcher.addURI(authority, "comments/alive", COMMENTS_ALIVE);

        matcher.addURI(authority, "notifications", NOTIFICATIONS_ALL);
        matcher.addURI(authority, "notifications/pending", NOTIFICATIONS_PENDING);
        matcher.addURI(authority, "notifications/*", NOTIFICATION_ONE);

        matcher.addURI(authority, "errors", ERRORS_ALL);
        matcher.addURI(authority, "errors/*", ERRORS_ONE);

        matcher.addURI(authority, "purchases", PURCHASES_ALL);
        matcher.addURI(authority, "purchases/*", PURCHASES_ONE);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // The helper is created before true is returned, so dbHelper is set for every later call.
        dbHelper = new PopDatabase(getContext());
        return true;
    }


    /**
     * Wipes all local data. The helper is closed first so its connection is released before
     * PopDatabase.deleteDatabase runs. A fresh helper is then created so that later calls open the
     * database again through it.
     */
    private void resetDatabase() {
        dbHelper.close();
        PopDatabase.deleteDatabase(getContext());
        dbHelper = new PopDatabase(getContext());
    }

    /**
     * Returns a "dir" type for codes that can yield many rows and an "item" type for codes that
     * address one row. Codes with no case here, such as the pending and alive ones, throw.
     */
    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case USERS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.user";
            case USERS_ONE:
                return "vnd.android.cursor.item/vnd.pop.user";

            case PROJECTS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.project";
            case PROJECTS_ONE:
                return "vnd.android.cursor.item/vnd.pop.project";
            case PROJECT_USERS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.user_project";
            case USER_PROJECT_ONE:
                return "vnd.android.cursor.item/vnd.pop.user_project";

            case MOCKUPS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.mockup";
            case MOCKUPS_FULL_ONE:
                return "vnd.android.cursor.item/vnd.pop.mockup";
            case MOCKUPS_ONE:
                return "vnd.android.cursor.item/vnd.pop.mockup";
            case MOCKUPS_BASIC_ALL:
                return "vnd.android.cursor.dir/vnd.pop.mockup";
            case MOCKUPS_ALL_IN_PROJECT:
                return "vnd.android.cursor.dir/vnd.pop.mockup";
            case MOCKUPS_BASIC_ONE:
                return "vnd.android.cursor.item/vnd.pop.mockup";

            case ELEMENTS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.element";
            case ELEMENTS_ONE:
                return "vnd.android.cursor.item/vnd.pop.element";
            case ELEMENTS_ALL_IN_MOCKUP:
                return "vnd.android.cursor.dir/vnd.pop.element";

            case IMAGES_ALL:
                return "vnd.android.cursor.dir/vnd.pop.mockup";
            case IMAGES_ONE:
                return "vnd.android.cursor.item/vnd.pop.mockup";

            case COMMENTS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.comment";
            case COMMENTS_ONE:
                return "vnd.android.cursor.item/vnd.pop.comment";
            case COMMENTS_IN_MOCKUP:
                return "vnd.android.cursor.dir/vnd.pop.comment";
            case COMMENTS_USER:
                return "vnd.android.cursor.dir/vnd.pop.comment";

            case NOTIFICATIONS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.notification";

            case NOTIFICATION_ONE:
                return "vnd.android.cursor.item/vnd.pop.notification";

            case ERRORS_ALL:
                return "vnd.android.cursor.dir/vnd.pop.error";
            case ERRORS_ONE:
                return "vnd.android.cursor.item/vnd.pop.error";

            case PURCHASES_ALL:
                return "vnd.android.cursor.dir/vnd.pop.purchase";
            case PURCHASES_ONE:
                return "vnd.android.cursor.item/vnd.pop.purchase";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Reads every row of the table, with no selection, and collects client_id wherever updated_at,
     * read as a long, is greater than synced_at. Example: updated_at 1700 with synced_at 1500 adds
     * the id, while equal values do not. The cursor is closed before returning, and a table with
     * no qualifying rows gives an empty array, not null.
     */
    private String[] getUnsyncedClientIds(String table) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, new String[] {"client_id", "synced_at", "updated_at"}, null, null,null, null, null);
        ArrayList<String> mIds = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            // moveToFirst only confirms that rows exist; the loop then moves to each index from 0
            // to count-1 explicitly.
            for (int i = 0, count = cursor.getCount(); i < count; i++) {
                cursor.moveToPosition(i);
                long syncedAt = cursor.getLong(1);
                long updateAt = cursor.getLong(2);
                if (updateAt > syncedAt) {
                    String mId = cursor.getString(0);
                    mIds.add(mId);
                }
            }
        }
        cursor.close();

        String[] mIdArray = (String[]) mIds.toArray(new String[mIds.size()]);
        return mIdArray;
    }

    /**
     * Builds "client_id IN (SELECT ...) AND where", picking in SQL the same rows as
     * getUnsyncedClientIds, so no placeholder is used per id. With an empty where, only the id
     * group is returned.
     */
    private String buildIdInClause(String table, String where) {
        // IFNULL over CAST makes a missing timestamp count as 0. So a row with updated_at 1700 and
        // synced_at NULL compares 1700 > 0 and is pending, while a row with both NULL compares 0 >
        // 0 and is not.
        String clause = "client_id IN (SELECT client_id FROM " + table
                + " WHERE IFNULL(CAST(updated_at AS INTEGER), 0) > IFNULL(CAST(synced_at AS INTEGER), 0))";
        if (!TextUtils.isEmpty(where)) {
            // The caller's selection is appended as it is. SQL binds AND tighter than OR, so a
            // selection containing OR must be parenthesized by the caller to stay inside the id
            // filter.
            clause += " AND " + where;
        }
        return clause;
    }

    /**
     * Whole-table codes and pending codes are queried here directly, each using a default sort
     * order when sortOrder is empty. Every other code goes to the two-argument buildQueryBuilder,
     * which throws for a code it does not know. For a pending code with no pending rows, the
     * method returns null instead of an empty cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        Log.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        // The readable database is opened before the URI is matched, so even an unknown URI opens
        // it before the exception is thrown.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = MATCHER.match(uri);
        switch (match) {
            case PROJECTS_ALL: {
                // TextUtils.isEmpty is true for both null and "", so either one falls back to
                // newest projects first.
                cursor = db.query("projects", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "created_at DESC" : sortOrder);
                break;
            }
            case USERS_ALL: {
                cursor = db.query("users", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "created_at ASC" : sortOrder);
                break;
            }
            case MOCKUPS_ALL: {
                cursor = db.query("mockups", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "mockups.sort_order ASC" : sortOrder);
                break;
            }
            case ELEMENTS_ALL:{
                cursor = db.query("elements", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "created_at ASC": sortOrder);
                break;
            }
            case PROJECTS_PENDING: {
                // Only the array's length is used here, as a gate. When it is empty the query is
                // skipped and cursor stays null. Example: three projects with updated_at above
                // synced_at give a length of 3, and the subquery-filtered query runs.
                String[] mIdArray = getUnsyncedClientIds("projects");
                // The sort order is settled before the gate but is only used if the query runs.
                sortOrder = (TextUtils.isEmpty(sortOrder)) ? "created_at DESC" : sortOrder;
                if (mIdArray != null && mIdArray.length > 0) {
                    // The ids are picked by a subquery in the where clause, so only the caller's
                    // own arguments are bound.
                    String where = buildIdInClause("projects", selection);
                    cursor = db.query("projects", projection, where, selectionArgs, null,null, sortOrder);
                }
                break;
            }
            // Same gate as PROJECTS_PENDING, applied to mockups, with sort_order ascending as the
            // default order.
            case MOCKUPS_PENDING: {
                String[] mIdArray = getUnsyncedClientIds("mockups");
                sortOrder = (TextUtils.isEmpty(sortOrder)) ? "mockups.sort_order ASC" : sortOrder;
                if (mIdArray != null && mIdArray.length > 0) {
                    String where = buildIdInClause("mockups", selection);
                    cursor = db.query("mockups", projection, where, selectionArgs, null, null, sortOrder);
                }
                break;
            }
            // Same gate for elements, oldest first by default.
            case ELEMENTS_PENDING: {
                String[] mIdArray = getUnsyncedClientIds("elements");
                sortOrder = (TextUtils.isEmpty(sortOrder)) ? "created_at ASC" : sortOrder;
                if (mIdArray != null && mIdArray.length > 0) {
                    String where = buildIdInClause("elements", selection);
                    cursor = db.query("elements", projection, where, selectionArgs, null, null, sortOrder);
                }
                break;
            }
            case IMAGES_ALL: {
                cursor = db.query("images", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "created_at ASC" : sortOrder);
                break;
            }
            case COMMENTS_ALL: {
                cursor = db.query("comments", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "comments.created_at ASC" : sortOrder);
                break;
            }
            case NOTIFICATIONS_ALL: {
                cursor = db.query("notifications", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "notifications.created_at DESC": sortOrder);
                break;
            }
            // Same gate for notifications, newest first by default.
            case NOTIFICATIONS_PENDING: {
                String[] mIdArray = getUnsyncedClientIds("notifications");
                sortOrder = (TextUtils.isEmpty(sortOrder)) ? "notifications.created_at DESC" : sortOrder;
                if (mIdArray != null && mIdArray.length > 0) {
                    String where = buildIdInClause("notifications", selection);
                    cursor = db.query("notifications", projection, where, selectionArgs, null, null, sortOrder);
                }
                break;
            }
            case ERRORS_ALL: {
                // Errors default to ascending date and purchases, below, to ascending time.
                cursor = db.query("errors", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "errors.date ASC": sortOrder);
                break;
            }
            case PURCHASES_ALL: {
                cursor = db.query("purchases", projection, selection, selectionArgs, null, null, (TextUtils.isEmpty(sortOrder)) ? "purchases.time ASC": sortOrder);
                break;
            }

            // Reached by every matched code without a case above (single items, per-parent lists,
            // joins and alive sets) and by unmatched URIs, which make the builder throw. The
            // caller's selection and arguments are passed to where after the code's own filter is
            // set.
            default: {
                QueryBuilder builder = buildQueryBuilder(uri, match);
                cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
            }

        }
        return cursor;
    }

    /**
     * Uses insertOrThrow, so a constraint violation surfaces as an SQLException rather than a -1
     * row id. Each returned URI is built from a key in values or is a fixed URI; the new row id is
     * never used.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        Log.d(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = MATCHER.match(uri);
        // Computed once and passed to every notification below, except the extra comments one,
        // which always passes false.
        boolean syncToNetwork = !PopContract.hasCallerIsSyncAdapterParameter(uri);

        switch (match) {
            case PROJECTS_ALL: {
                db.insertOrThrow("projects", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                // getAsString returns null when client_id is absent, and that null is what
                // buildProjectUri receives.
                result = PopContract.Projects.buildProjectUri(values.getAsString("client_id"));
                break;
            }
            case USERS_ALL: {
                db.insertOrThrow("users", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                // Users are identified by user_id, not client_id, both in the result URI here and
                // in the user_id filter of buildQueryBuilder.
                result = PopContract.Users.buildUserUri(values.getAsString("user_id"));
                break;
            }
            case USER_PROJECT_ONE: {
                db.insertOrThrow("user_project", null, values);
                // Observers are told about the project's membership URI, built from
                // project_server_id in values, not about the insert URI. The result is the fixed
                // UserProject CONTENT_URI rather than a row URI.
                logAndNotifyChange(PopContract.UserProject.buildProjectUri(values.getAsString("project_server_id")), syncToNetwork);
                result = PopContract.UserProject.CONTENT_URI;
                break;
            }
            case MOCKUPS_ALL_IN_PROJECT: {
                // Rejects only a local_image key that is present with a null or empty value; in
                // that case nothing is inserted or notified and null is returned. If the key is
                // absent, the row is inserted.
                if (values.containsKey("local_image") && TextUtils.isEmpty(values.getAsString("local_image"))) {
                    Log.w(TAG, "local image is null, should no happened");
                    result = null;
                } else {
                    db.insertOrThrow("mockups", null, values);
                    logAndNotifyChange(uri, syncToNetwork);
                    // The result is the project's mockup collection URI that was passed in, not a
                    // URI for the new row.
                    result = uri;
                }
                break;
            }
            case ELEMENTS_ALL_IN_MOCKUP: {
                db.insertOrThrow("elements", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                result = uri;
                break;
            }
            case IMAGES_ALL:{
                db.insertOrThrow("images", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                result = PopContract.Images.buildImageUri(values.getAsString("client_id"));
                break;
            }
            case COMMENTS_IN_MOCKUP: {
                db.insertOrThrow("comments", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                // A second notification goes to the comments RAW_URI, so observers of that URI
                // hear about the new comment as well as observers of the per-mockup one.
                logAndNotifyChange(PopContract.Comments.RAW_URI, false);
                result = uri;
                break;
            }
            case NOTIFICATIONS_ALL: {
                db.insertOrThrow("notifications", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                result = PopContract.Notifications.buildNotificationUri(values.getAsString("client_id"));
                break;
            }
            case ERRORS_ALL: {
                // Error rows are stored without any change notification.
                db.insertOrThrow("errors", null, values);
                result = PopContract.Errors.buildErrorUri(values.getAsString("client_id"));
                break;
            }
            case PURCHASES_ALL: {
                db.insertOrThrow("purchases", null, values);
                logAndNotifyChange(uri, syncToNetwork);
                // Purchases are identified by token, which also serves as the filter key for
                // PURCHASES_ONE in both builder methods.
                result = PopContract.Purchases.buildPurchaseUri(values.getAsString("token"));
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return result;
    }

    /**
     * Used by delete and update. It matches the URI itself and returns a builder bound to one
     * table, with an id filter for single-row codes. Whole-table codes such as USERS_ALL or
     * PURCHASES_ALL get no filter of their own, so only the caller's selection narrows them.
     * MOCKUPS_ALL, ELEMENTS_ALL, COMMENTS_ALL, PROJECT_USERS_ALL and the pending, alive, basic and
     * full codes have no case here and throw.
     */
    private QueryBuilder buildQueryBuilder(Uri uri) {
        QueryBuilder builder = new QueryBuilder();
        final int matchCode = MATCHER.match(uri);
        switch (matchCode) {
            case USERS_ALL:
                return builder.table("users");
            case USERS_ONE: {
                final String clientId = PopContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", clientId);
            }

            case PROJECTS_ALL:
                return builder.table("projects");
            case PROJECTS_ONE: {
                final String itemId = PopContract.getProjectId(uri);
                return builder.table("projects").where("client_id=?", itemId);
            }
            case USER_PROJECT_ONE: {
                final String userId = PopContract.UserProject.getUserId(uri);
                final String projectId = PopContract.getProjectId(uri);
                // The argument order follows the placeholders: user id first, then project id.
                return builder.table("user_project").where("user_server_id=? AND project_server_id=?", userId, projectId);
            }
            case MOCKUPS_ALL_IN_PROJECT: {
                final String projectId = PopContract.getProjectId(uri);
                return builder.table("mockups").where("project_client_id=?", projectId);
            }
            case MOCKUPS_ONE: {
                final String mockupId = PopContract.getMockupId(uri);
                return builder.table("mockups").where("client_id=?", mockupId);
            }
            case COMMENTS_IN_MOCKUP: {
                final String mockupId = PopContract.getMockupId(uri);
                return builder.table("comments").where("mockup_client_id=?", mockupId);
            }
            case ELEMENTS_ALL_IN_MOCKUP: {
                // The value passed is the mockup id from the URI, which filters elements by
                // mockup_client_id.
                final String elementIds = PopContract.getMockupId(uri);
                return builder.table("elements").where("mockup_client_id=?", elementIds);
            }
            case ELEMENTS_ONE: {
                final String elementId = PopContract.getElementId(uri);
                return builder.table("elements").where("client_id=?", elementId);
            }
            case IMAGES_ALL: {
                return builder.table("images");
            }
            case IMAGES_ONE: {
                final String clientId = PopContract.Images.getImageId(uri);
                return builder.table("images").where("client_id=?", clientId);
            }
            case COMMENTS_ONE: {
                final String clientId = PopContract.getCommentId(uri);
                return builder.table("comments").where("client_id=?", clientId);
            }
            case NOTIFICATIONS_ALL: {
                return builder.table("notifications");
            }
            case NOTIFICATION_ONE: {
                final String clientId = PopContract.Notifications.getNotificationId(uri);
                return builder.table("notifications").where("client_id=?", clientId);
            }
            case ERRORS_ALL: {
                return builder.table("errors");
            }
            case ERRORS_ONE: {
                final String clientId = PopContract.Errors.getErrorId(uri);
                return builder.table("errors").where("client_id=?", clientId);
            }
            case PURCHASES_ALL: {
                return builder.table("purchases");
            }
            case PURCHASES_ONE: {
                final String clientId = PopContract.Purchases.getPurchaseId(uri);
                return builder.table("purchases").where("token=?", clientId);
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Called only from query's default branch, with the code already matched. Besides single-row
     * and per-parent filters, it builds the join views: project members, basic and full mockups,
     * comments with their users, and alive rows. Whole-table codes such as USERS_ALL are absent
     * here because query handles them before reaching this method.
     */
    private QueryBuilder buildQueryBuilder(Uri uri, int matchCode) {
        QueryBuilder builder = new QueryBuilder();
        switch (matchCode) {

            case USERS_ONE: {
                final String clientId = PopContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", clientId);
            }

            case PROJECTS_ONE: {
                final String itemId = PopContract.getProjectId(uri);
                return builder.table("projects").where("client_id=?", itemId);
            }
            case PROJECT_USERS_ALL: {
                final String itemId = PopContract.getProjectId(uri);
                // With the project_server_id filter applied, only users that have a user_project
                // row for that project come back, each carrying its membership columns.
                String tableName = "users LEFT OUTER JOIN user_project ON users.user_id=user_project.user_server_id";
                return builder.table(tableName).where("project_server_id=?", itemId);
            }
            case USER_PROJECT_ONE: {
                final String projectId = PopContract.getProjectId(uri);
                final String userId = PopContract.UserProject.getUserId(uri);
                // Here the placeholders put the project id first, so the arguments are passed as
                // projectId and then userId.
                return builder.table("user_project").where("project_server_id=? AND user_server_id =?", projectId, userId);
            }
            case MOCKUPS_ALL_IN_PROJECT: {
                final String projectId = PopContract.getProjectId(uri);
                return builder.table("mockups").where("project_client_id=?", projectId);
            }
            case MOCKUPS_ONE: {
                final String mockupId = PopContract.getMockupId(uri);
                return builder.table("mockups").where("client_id=?", mockupId);
            }
            case MOCKUPS_BASIC_ALL: {
                final String projectId = PopContract.getProjectId(uri);
                // Each mockup is joined to its image through local_image, and a mockup without an
                // image still appears with NULL image columns. Each column call names mockups as
                // the table for _id, created_at, server_id and client_id.
                String mockupsTable = "mockups LEFT OUTER JOIN images ON mockups.local_image=images.client_id";
                return builder.table(mockupsTable)
                        .column("_id", "mockups")
                        .column("created_at", "mockups")
                        .column("server_id", "mockups")
                        .column("client_id", "mockups")
                        .where("mockups.project_client_id=?", projectId);
            }
            case MOCKUPS_BASIC_ONE: {
                // Same join as MOCKUPS_BASIC_ALL, narrowed to one mockup by both the project id
                // and the mockup id.
                final String projectId = PopContract.getProjectId(uri);
                final String mockupId = PopContract.getMockupId(uri);
                String mockupsTable = "mockups LEFT OUTER JOIN images ON mockups.local_image=images.client_id";
                return builder.table(mockupsTable)
                        .column("_id", "mockups")
                        .column("created_at", "mockups")
                        .column("server_id", "mockups")
                        .column("client_id", "mockups")
                        .where("mockups.project_client_id=? AND mockups.client_id=?", projectId, mockupId);
            }
            case MOCKUPS_FULL_ONE: {
                final String mockupId = PopContract.getMockupId(uri);
                // Adds the owning project to the join. The column calls take w and h from images
                // and the other listed columns from mockups, and rows are filtered by the id from
                // PopContract.getMockupId.
                String mockupsTable = "mockups LEFT OUTER JOIN images ON mockups.local_image=images.client_id"
                        + " LEFT OUTER JOIN projects ON projects.client_id=mockups.project_client_id";
                return builder.table(mockupsTable)
                        .column("_id", "mockups")
                        .column("title", "mockups")
                        .column("created_at", "mockups")
                        .column("client_id", "mockups")
                        .column("w", "images")
                        .column("h", "images")
                        .where("mockups.client_id=?", mockupId);
            }
            case ELEMENTS_ALL_IN_MOCKUP: {
                final String elementIds = PopContract.getMockupId(uri);
                return builder.table("elements").where("mockup_client_id=?", elementIds);
            }
            case ELEMENTS_ONE: {
                final String elementId = PopContract.getElementId(uri);
                return builder.table("elements").where("client_id=?", elementId);
            }
            case IMAGES_ONE: {
                final String clientId = PopContract.Images.getImageId(uri);
                return builder.table("images").where("client_id=?", clientId);
            }
            case COMMENTS_IN_MOCKUP: {
                final String mockupId = PopContract.getMockupId(uri);
                return builder.table("comments").where("mockup_client_id=?", mockupId);
            }
            case COMMENTS_USER: {
                final String mockupId = PopContract.getMockupId(uri);
                // Each comment is paired with its author's users row by user_id. Both tables have
                // created_at and user_id, so the column calls pin those two names to comments.
                String tableName = "comments LEFT OUTER JOIN users ON comments.user_id = users.user_id";
                return builder.table(tableName)
                        .column("created_at", "comments")
                        .column("user_id", "comments")
                        .where("mockup_client_id=?", mockupId);
            }
            case MOCKUPS_ALIVE: {
                String tableName = "mockups LEFT OUTER JOIN projects ON mockups.project_client_id=projects.client_id";
                // Each placeholder is bound to the string "0", so only mockups whose own flag and
                // whose project's flag both equal 0 are returned. A mockup with no matching
                // project has a NULL project flag and is left out.
                String where = "project_need_destroy =? AND mockups_need_destroy =? ";
                return builder.table(tableName).where(where, "0", "0");
            }
            case COMMENTS_ALIVE: {
                // The INNER JOINs keep only comments whose mockup and project both exist, and then
                // all three flags must equal "0".
                String tableName = "comments INNER JOIN mockups ON comments.mockup_client_id=mockups.client_id"
                        + " INNER JOIN projects ON mockups.project_client_id=projects.client_id";
                String where = "project_need_destroy =? AND mockups_need_destroy =? AND comments_need_destroy =?";
                return builder.table(tableName).where(where, "0", "0", "0");
            }
            case COMMENTS_ONE: {
                final String commentIds = PopContract.getCommentId(uri);
                return builder.table("comments").where("client_id=?", commentIds);
            }
            case NOTIFICATION_ONE: {
                final String clientId = PopContract.Notifications.getNotificationId(uri);
                return builder.table("notifications").where("client_id=?", clientId);
            }
            case PURCHASES_ONE: {
                final String clientId = PopContract.Purchases.getPurchaseId(uri);
                return builder.table("purchases").where("token=?", clientId);
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Passes a null observer to ContentResolver.notifyChange, so no registered observer is
     * skipped. syncToNetwork is forwarded unchanged as the flag that decides whether the change is
     * offered for network sync.
     */
    private void logAndNotifyChange(Uri uri, boolean syncToNetwork) {
        Log.d(TAG, "notifyChange uri=" + uri + " syncToNetwork=" + syncToNetwork);
        final ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null, syncToNetwork);
    }

    /**
     * A URI equal to BASE_CONTENT_URI wipes the whole database and returns 1 without counting
     * rows. Any other URI deletes through the one-argument buildQueryBuilder plus the caller's
     * selection and returns the builder's row count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(uri=" + uri + ")");
        int retVal = 1;
        if (uri.equals(PopContract.BASE_CONTENT_URI)) {
            resetDatabase();
            logAndNotifyChange(uri, false);
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            QueryBuilder builder = buildQueryBuilder(uri);
            retVal = builder.where(selection, selectionArgs).delete(db);
            final int match = MATCHER.match(uri);
            if (match == USER_PROJECT_ONE) {
                // For a membership delete, observers are told about the project's membership URI
                // rather than the single user_project URI, the same URI that insert notifies.
                Uri updateUri = PopContract.UserProject.buildProjectUri(PopContract.getProjectId(uri));
                logAndNotifyChange(updateUri, !PopContract.hasCallerIsSyncAdapterParameter(uri));
            } else {
                // This notification goes out even when retVal is 0.
                logAndNotifyChange(uri, !PopContract.hasCallerIsSyncAdapterParameter(uri));
                if(match == COMMENTS_IN_MOCKUP) {
                    // RAW_URI is notified only when at least one comment row was deleted, and
                    // never asks for network sync.
                    if (retVal > 0) {
                        logAndNotifyChange(PopContract.Comments.RAW_URI, false);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Updates through the one-argument builder plus the caller's selection and returns the
     * builder's row count. The notification is skipped only for the two-key update checked below.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int retVal = buildQueryBuilder(uri).where(selection, selectionArgs).update(db, values);
        Log.d(TAG, "retVal:" + retVal);
        // True only when values holds exactly local_changed and latest_uat. Example:
        // {local_changed, latest_uat} has size 2 and sends no notification, while {local_changed,
        // latest_uat, title} has size 3 and notifies. When the check is false, the notification is
        // sent even if retVal is 0.
        boolean onlyLocalChanged = values.size() == 2 && values.containsKey("local_changed") && values.containsKey("latest_uat");
        if (!onlyLocalChanged) {
            logAndNotifyChange(uri, !PopContract.hasCallerIsSyncAdapterParameter(uri));
        }

        return retVal;
    }

    /**
     * Runs every operation inside one transaction. Each operation calls back into this provider's
     * insert, update or delete, which take their database from the same dbHelper. If any operation
     * throws, setTransactionSuccessful is never reached and endTransaction rolls the transaction
     * back. Notifications are sent by each operation as it runs, before the commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] retVal = new ContentProviderResult[operations.size()];
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // The results array and the index are passed so an operation can read results of
                // earlier operations in the same batch through back-references.
                retVal[i] = operation.apply(this, retVal, i);
                i++;
            }
            db.setTransactionSuccessful();
            return retVal;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Supports only per-project mockups and images; any other URI throws. One compiled INSERT OR
     * REPLACE statement is reused for every row inside a single transaction, so a row that
     * conflicts on a unique constraint replaces the stored one instead of failing. An empty array
     * commits nothing, returns 0 and still notifies.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = -1;
        final int match = MATCHER.match(uri);
        switch (match) {
            case MOCKUPS_ALL_IN_PROJECT: {

                db.beginTransaction();
                SQLiteStatement sqLiteStatement = null;
                try {
                    sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO mockups(project_client_id,title,client_id,local_image,updated_at) values (?,?,?,?,?)");
                    for(ContentValues contentValues : values) {
                        // bindString throws IllegalArgumentException for a null value, so each
                        // ContentValues must carry all five keys with non-null values. A throw
                        // skips setTransactionSuccessful, so the whole batch is rolled back and no
                        // notification is sent.
                        sqLiteStatement.bindString(1, contentValues.getAsString("project_client_id"));
                        sqLiteStatement.bindString(2, contentValues.getAsString("title"));
                        sqLiteStatement.bindString(3, contentValues.getAsString("client_id"));
                        sqLiteStatement.bindString(4, contentValues.getAsString("local_image"));
                        sqLiteStatement.bindString(5, contentValues.getAsString("updated_at"));
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    count = values.length;
                } finally {
                    // The statement is closed before endTransaction, whether or not the loop
                    // finished.
                    if(sqLiteStatement != null) {
                        sqLiteStatement.close();
                    }
                    db.endTransaction();
                }
                // Sent only after endTransaction has committed, so observers that re-query see the
                // new rows.
                logAndNotifyChange(uri, !PopContract.hasCallerIsSyncAdapterParameter(uri));
                break;
            }
            case IMAGES_ALL: {
                db.beginTransaction();
                SQLiteStatement sqLiteStatement = null;
                try {
                    sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO images(client_id,scrolling,created_at,mockup_id,w,h,url) values (?,?,?,?,?,?,?)");
                    // One timestamp, in milliseconds since the epoch, is taken for the whole
                    // batch, so every image row in the call gets the same created_at.
                    Long now = System.currentTimeMillis();
                    for(ContentValues contentValues : values) {
                        sqLiteStatement.bindString(1, contentValues.getAsString("client_id"));
                        // scrolling, w and h are read with getAsString and bound as text, whatever
                        // type the caller put into values.
                        sqLiteStatement.bindString(2, contentValues.getAsString("scrolling"));
                        sqLiteStatement.bindLong(3, now);
                        sqLiteStatement.bindString(4, contentValues.getAsString("mockup_id"));
                        sqLiteStatement.bindString(5, contentValues.getAsString("w"));
                        sqLiteStatement.bindString(6, contentValues.getAsString("h"));
                        sqLiteStatement.bindString(7, contentValues.getAsString("url"));
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    count = values.length;
                } finally {
                    if(sqLiteStatement != null) {
                        sqLiteStatement.close();
                    }
                    db.endTransaction();
                }
                logAndNotifyChange(uri, !PopContract.hasCallerIsSyncAdapterParameter(uri));
                break;
            }
            default:
                // Any other URI, including a known one such as ELEMENTS_ALL_IN_MOCKUP, is rejected
                // instead of falling back to one-by-one inserts.
                throw new UnsupportedOperationException("unsupported uri: "+uri);
        }

        return count;
    }
}
