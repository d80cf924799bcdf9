/*
 * Defines the content URIs, column names, SQL selection fragments, sort orders and MIME types used
 * to address rows through a content provider under one authority. The nested URIs all start from
 * the projects path, so project, mockup, comment and element ids sit at fixed path indexes, and
 * the get*Id helpers read those indexes back. Package-private column interfaces are implemented,
 * together with BaseColumns, by public per-table classes, which exposes each constant through
 * names such as Projects.TITLE or Elements.X_UAT. A caller_is_syncadapter query flag can be added
 * to any URI and later tested without changing the path.
 */
package com.obtato.pop.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.List;

public class PopContract {
    /**
     * Becomes the host part of BASE_CONTENT_URI, so every URI built in this file carries it; a
     * ContentResolver routes such URIs only to a provider registered under this same authority.
     */
    public static final String CONTENT_AUTHORITY = "in.obtato.pop";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Column names shared across tables; several per-table interfaces below repeat these same
     * strings under their own constant names.
     */
    public static final String SERVER_ID = "server_id";
    public static final String CLIENT_ID = "client_id";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String LATEST_UAT = "latest_uat";
    public static final String SYNCED_AT = "synced_at";
    public static final String LOCAL_CHANGED = "local_changed";

    /**
     * Path words; appendPath percent-encodes each id handed to the builders and getPathSegments
     * returns it decoded, so an id containing a slash still fills exactly one segment.
     */
    private static final String PATH_PROJECTS = "projects";
    private static final String PATH_MOCKUPS = "mockups";
    private static final String PATH_BASIC = "basic";
    private static final String PATH_FULL = "full";
    private static final String PATH_COMMENTS = "comments";
    private static final String PATH_USERS = "users";
    private static final String PATH_ELEMENTS = "elements";
    private static final String PATH_USER_PROJECT = "user_project";
    private static final String PATH_NOTIFICATIONS = "notifications";
    private static final String PATH_ERRORS = "errors";
    private static final String PATH_IMAGES = "images";
    private static final String PATH_PURCHASES = "purchases";

    public static Uri buildMockupsUri(String projectId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).build();
    }

    /**
     * The word basic sits where a mockup id would, so getMockupId on this URI returns "basic";
     * buildMockupsFullUri below does the same with "full".
     */
    public static Uri buildMockupsBasicUri(String projectId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(PATH_BASIC).build();
    }

    public static Uri buildMockupUri(String projectId, String mockupId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).build();
    }

    public static Uri buildMockupsFullUri(String projectId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(PATH_FULL).build();
    }

    /**
     * Segments: projects, projectId, mockups, mockupId, basic; here getMockupId does return the
     * mockup id.
     */
    public static Uri buildMockupBasicUri(String projectId, String mockupId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_BASIC).build();
    }

    public static Uri buildCommentsUri(String projectId, String mockupId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_COMMENTS).build();
    }

    /**
     * Ends in comments/users, so segment 5, which getCommentId reads, holds the word users rather
     * than a comment id.
     */
    public static Uri buildCommentsUserUri(String projectId, String mockupId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_COMMENTS)
                .appendPath(PATH_USERS).build();
    }

    /**
     * buildCommentUri("p1", "m2", "c3") gives segments projects, p1, mockups, m2, comments, c3,
     * and getCommentId then returns c3.
     */
    public static Uri buildCommentUri(String projectId, String mockupId, String commentId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_COMMENTS).appendPath(commentId).build();
    }

    /**
     * Segment 4 is the word elements, which Elements.isElementUri tests; this URI and
     * buildElementUri both pass that test, while the comment URIs above fail it.
     */
    public static Uri buildElementsUri(String projectId, String mockupId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_ELEMENTS).build();
    }

    public static Uri buildElementUri(String projectId, String mockupId, String elementId) {
        return Projects.buildProjectUri(projectId).buildUpon()
                .appendPath(PATH_MOCKUPS).appendPath(mockupId).appendPath(PATH_ELEMENTS).appendPath(elementId).build();
    }

    /**
     * Reads fixed positions, not names: correct only for URIs built from buildProjectUri, and a
     * URI with too few segments makes List.get throw IndexOutOfBoundsException.
     */
    public static String getProjectId(Uri uri){
        return uri.getPathSegments().get(1);
    }

    /**
     * Index 3 is a mockup id only for builders that put one there; on the mockups list URI it
     * throws, and on the basic or full list URIs it returns that word.
     */
    public static String getMockupId(Uri uri){
        return uri.getPathSegments().get(3);
    }

    /**
     * Comment and element ids share index 5, so both getters return segment 5 whatever word sits
     * at index 4; use Elements.isElementUri first when the kind matters.
     */
    public static String getCommentId(Uri uri){
        return uri.getPathSegments().get(5);
    }

    public static String getElementId(Uri uri){
        return uri.getPathSegments().get(5);
    }

    /**
     * Appends caller_is_syncadapter=true as a query parameter; the path is untouched, so every
     * index-based getter gives the same result afterwards.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * TextUtils.equals accepts null, so a URI without the parameter gives false; the match is
     * exact and case-sensitive, so TRUE or 1 also give false.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true", uri.getQueryParameter("caller_is_syncadapter"));
    }

    /**
     * Package-private; callers reach these through Projects. Most attributes come in pairs of a
     * value column and a matching _uat column.
     */
    interface ProjectsColumns {
        String TITLE = "title";
        String TITLE_UAT = "title_uat";
        String ORIENTATION = "orientation";
        String THUMB_W = "thumb_w";
        String THUMB_H = "thumb_h";
        String W = "w";
        String H = "h";
        String DESCRIPTION = "description";
        String COVER = "cover";
        String DESCRIPTION_UAT = "description_uat";
        String COVER_UAT = "cover_uat";
        String IS_PUBLIC = "is_public";
        String IS_PUBLIC_UAT = "is_public_uat";
        String DROPBOX_DIR = "dropbox_dir";
        String DROPBOX_DIR_UAT = "dropbox_dir_uat";
        /**
         * Named for server ids, but the stored column is called mockups, and its pair is
         * mockups_uat; refer to it only through the constant.
         */
        String MOCKUPS_SERVER_ID = "mockups";
        String MOCKUPS_SERVER_ID_UAT = "mockups_uat";
        String MOCKUPS_CLIENT_ID = "mockups_client_id";
        String MOCKUPS_CLIENT_ID_UAT = "mockups_client_id_uat";
        String TYPE = "type";
        String USER_ID = "user_id";
        String IS_EDITABLE = "is_editable";
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        String UPDATED_AT = "updated_at";
        String LATEST_UAT = "latest_uat";
        String SYNCED_AT = "synced_at";
        String CREATED_AT = "created_at";
        String LOCAL_CHANGED = "local_changed";
        /**
         * Projects, mockups, comments and elements each use a destroy column named after their
         * table, which keeps those columns apart in a joined result.
         */
        String NEED_DESTROY = "project_need_destroy";
    }

    interface MockupsColumns {
        String USER_ID = "user_id";
        String PROJECT_CLIENT_ID = "project_client_id";
        String LATEST_UAT = "latest_uat";
        String TITLE = "title";
        String TITLE_UAT = "title_uat";
        String NOTES = "notes";
        String NOTES_UAT = "notes_uat";
        String THUMB = "thumb";
        String DROPBOX_REVISION = "dropbox_revision";
        String DROPBOX_REVISION_UAT = "dropbox_revision_uat";
        String CURRENT_IMAGE = "current_image";
        /**
         * Stored as local_image rather than under a client_id name.
         */
        String CURRENT_IMAGE_CLIENT_ID = "local_image";
        String CURRENT_IMAGE_UAT = "current_image_uat";
        String TAGS = "tags";
        String TAGS_UAT = "tags_uat";
        String FLAG = "flag";
        /**
         * Stored as sort_order, since a bare column named order would collide with the SQL keyword
         * ORDER; Mockups.DEFAULT_SORT sorts on it.
         */
        String ORDER = "sort_order";
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        String UPDATED_AT = "updated_at";
        String SYNCED_AT = "synced_at";
        String CREATED_AT = "created_at";
        String LOCAL_CHANGED = "local_changed";
        String NEED_DESTROY = "mockups_need_destroy";
    }

    interface CommentsColumns {
        String USER_ID = "user_id";
        String MOCKUP_CLIENT_ID = "mockup_client_id";
        String X = "x";
        String Y = "y";
        /**
         * A single coordinate_uat covers both X and Y, whereas elements keep a separate _uat
         * column for each coordinate.
         */
        String COORDINATE_UAT = "coordinate_uat";
        String IS_READ = "is_read";
        String CONTENT = "content";
        String PARENT_CLIENT_ID = "parent_client_id";
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        String UPDATED_AT = "updated_at";
        String SYNCED_AT = "synced_at";
        String CREATED_AT = "created_at";
        String LOCAL_CHANGED = "local_changed";
        String NEED_DESTROY = "comments_need_destroy";
    }

    interface UserColumns {
        /**
         * ID maps to user_id, the same name other tables use for their user column; BaseColumns
         * still adds its own _id.
         */
        String ID = "user_id";
        String NAME = "name";
        String EMAIL = "email";
        String AVATAR = "avatar";
        String LANG = "lang";
        String ADDRESS = "address";
        String DESCRIPTION = "description";
        String COUNTRY = "country";
        String CITY = "city";
        String IS_ACTIVATED = "is_activated";
        String IS_VERIFIED = "is_verified";
        String IS_REGISTERED = "is_registered";
        String MEMBERSHIP = "membership";
        String MEMBERSHIP_DUE = "membership_due";
        String PLAN = "plan";
        String PREV_PLAN = "prev_plan";
        String PAYMENT_PROVIDER = "payment_provider";
        String PROJECT_LIMIT = "project_limit";
        String MEMBER_LIMIT = "member_limit";
        String MAX_PROJECT_LIMIT = "max_project_limit";
        String MAX_MEMBER_LIMIT = "max_member_limit";
        String GIVEAWAY_PROJECTS = "giveaway_projects";
        String MANUAL_ADDED_AT = "manual_added_at";
        String SYNCED_AT = "synced_at";
        String UPDATED_AT = "updated_at";
        String CREATED_AT = "created_at";
    }

    /**
     * Holds only the server ids of both sides plus created_at, with no client_id, updated_at or
     * sync columns.
     */
    interface UserProjectColumns {
        String PROJECT_SERVER_ID = "project_server_id";
        String USER_SERVER_ID = "user_server_id";
        String CREATED_AT = "created_at";
    }

    /**
     * Eight attributes, from X through IS_AUTO_LINK_BACK, each carry a companion _uat column.
     */
    interface ElementsColumns {
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        String LATEST_UAT = "latest_uat";
        String MOCKUP_CLIENT_ID = "mockup_client_id";
        String USER_ID = "user_id";
        String X = "x";
        String X_UAT = "x_uat";
        String Y = "y";
        String Y_UAT = "y_uat";
        String W = "w";
        String W_UAT = "w_uat";
        String H = "h";
        String H_UAT = "h_uat";
        String LINK_TO = "link_to";
        String LINK_TO_UAT = "link_to_uat";
        String TRANSITION = "transition";
        String TRANSITION_UAT = "transition_uat";
        String GESTURE = "gesture";
        String GESTURE_UAT = "gesture_uat";
        String IS_AUTO_LINK_BACK = "is_auto_link_back";
        String IS_AUTO_LINK_BACK_UAT = "is_auto_link_back_uat";
        String FLAG = "flag";
        String UPDATED_AT = "updated_at";
        String SYNCED_AT = "synced_at";
        String CREATED_AT = "created_at";
        String LOCAL_CHANGED = "local_changed";
        String NEED_DESTROY = "elements_need_destroy";
    }

    /**
     * BaseColumns contributes _ID and _COUNT and ProjectsColumns the rest; CONTENT_URI here is the
     * root of every nested builder in this file.
     */
    public static class Projects implements BaseColumns, ProjectsColumns {
        /**
         * SQL selection text matching rows whose server_id is null; it has no placeholders, so it
         * needs no selection arguments.
         */
        public static final String PENDING_NEW_PROJECTS = ProjectsColumns.SERVER_ID + " IS NULL";
        /**
         * Unlike the mockups and comments sorts this names no table, so it suits queries in which
         * only one table has created_at.
         */
        public static final String DEFAULT_SORT = CREATED_AT + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PROJECTS).build();

        public static Uri buildProjectUri(String project_id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(project_id).build();
        }

        /**
         * Gives projects/{id}/users; appendEncodedPath adds users as-is, which matches appendPath
         * here because the word has no characters to encode.
         */
        public static Uri buildProjectUserUri(String project_id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(project_id)
                    .appendEncodedPath(PATH_USERS).build();
        }

        /**
         * Many-row type, vnd.android.cursor.dir plus the vnd.pop suffix; CONTENT_ITEM_TYPE below
         * is the single-row form with vnd.android.cursor.item.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.project";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.project";
    }

    public static class Mockups implements BaseColumns, MockupsColumns {
        public static final String PENDING_NEW_MOCKUPS = MockupsColumns.SERVER_ID + " IS NULL";
        /**
         * Qualified with the mockups table name, so the query must have a table or alias called
         * mockups in its FROM clause.
         */
        public static final String DEFAULT_SORT = "mockups." + ORDER + " ASC";

        /**
         * Flat mockups path with no project prefix, so the index-based getters at the top do not
         * apply to it.
         */
        public static final Uri RAW_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MOCKUPS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.mockup";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.mockup";
    }

    public static class Comments implements BaseColumns, CommentsColumns {
        /**
         * Matches comment rows through the comments table's own server_id column.
         */
        public static final String PENDING_NEW_MOCKUPS = CommentsColumns.SERVER_ID + " IS NULL";
        /**
         * Oldest comments first, qualified with the comments table name for joined queries.
         */
        public static final String DEFAULT_SORT = "comments." + CREATED_AT + " ASC";

        public static final Uri RAW_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENTS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.comment";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.comment";
    }

    public static class Users implements BaseColumns, UserColumns {
        public static final String DEFAULT_SORT = CREATED_AT + " ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USERS).build();

        /**
         * Gives users/{userId}; getUserId below reads the id back from index 1.
         */
        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(userId).build();
        }

        public static String getUserId(Uri uri){
            return uri.getPathSegments().get(1);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.user";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.user";
    }

    public static class Elements implements BaseColumns, ElementsColumns {
        /**
         * Flat elements path whose only segment, elements, sits at index 0, so isElementUri
         * returns false for it.
         */
        public static final Uri RAW_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ELEMENTS).build();

        public static final String DEFAULT_SORT = CREATED_AT + " ASC";
        public static final String PENDING_NEW_ELEMENTS = ElementsColumns.SERVER_ID + " IS NULL";

        /**
         * Tests index 4, where buildElementsUri and buildElementUri put the elements word; null or
         * shorter URIs give false, and a comments URI of the same depth fails the equals check.
         */
        public static boolean isElementUri(Uri uri){
            if (uri != null) {
                List<String> paths = uri.getPathSegments();
                return paths.size() >= 5 && PATH_ELEMENTS.equals(paths.get(4));
            }
            return false;
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.element";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.element";
    }

    public static class UserProject implements BaseColumns, UserProjectColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USER_PROJECT).build();

        /**
         * Segments: user_project, projectId, users, userId.
         */
        public static Uri buildUserProjectUri(String projectId, String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(projectId)
                    .appendPath(PATH_USERS)
                    .appendPath(userId)
                    .build();
        }

        /**
         * Builds under user_project, not projects, despite sharing its name with
         * Projects.buildProjectUri; with only two segments, getUserId on this URI throws
         * IndexOutOfBoundsException.
         */
        public static Uri buildProjectUri(String projectId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(projectId)
                    .build();
        }

        /**
         * Index 3 is the userId slot of buildUserProjectUri.
         */
        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(3);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.user_project";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.user_project";
    }

    interface NotificationColumns {
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        String USER_ID = "user_id";
        String UPDATED_AT = "updated_at";
        String SYNCED_AT = "synced_at";
        String CREATED_AT = "created_at";
        String ACTIVITY = "activity";
        String READ_FROM = "read_from";
        String SUBJECTS = "subjects_raw";
        String SENDER_ID = "sender_id";
        String SUBJECT_USER_ID = "subject_user_id";
        String NEED_DESTROY = "comments_need_destroy";
    }

    public static class Notifications implements BaseColumns, NotificationColumns {
        public static final String PENDING_NEW_NOTIFICATIONS = NotificationColumns.SERVER_ID + " IS NULL";
        /**
         * Newest notifications first, qualified with the notifications table name.
         */
        public static final String DEFAULT_SORT = "notifications." + CREATED_AT + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NOTIFICATIONS).build();

        /**
         * A literal path word placed at index 1, the same slot as a notification id, so
         * getNotificationId on the pending URI returns "pending".
         */
        private static final String PENDING = "pending";

        public static Uri buildNotificationsPendingUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PENDING).build();
        }

        public static Uri buildNotificationUri(String notificationId){
            return CONTENT_URI.buildUpon()
                    .appendPath(notificationId).build();
        }

        public static String getNotificationId(Uri uri){
            return uri.getPathSegments().get(1);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.notification";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.notification";
    }

    interface ErrorsColumns {
        String SERVER_ID = "server_id";
        String CLIENT_ID = "client_id";
        /**
         * VERSION is stored in the single-letter column v.
         */
        String VERSION = "v";
        String DEVICE = "device";
        String OS = "os";
        String LOG = "log";
        String DATE = "date";
        String EMAIL = "email";
    }

    public static class Errors implements BaseColumns, ErrorsColumns {

        /**
         * Sorted by the date column, oldest first, qualified with the errors table name.
         */
        public static final String DEFAULT_SORT = "errors." + Errors.DATE + " ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ERRORS).build();

        /**
         * Keyed by client id; getErrorId reads it back from index 1.
         */
        public static Uri buildErrorUri(String clientId){
            return CONTENT_URI.buildUpon()
                    .appendPath(clientId).build();
        }

        public static String getErrorId(Uri uri){
            return uri.getPathSegments().get(1);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.error";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.error";
    }

    interface ImagesColumns {
        /**
         * Stored as mockup_id, whereas comments and elements name their mockup column
         * mockup_client_id.
         */
        String MOCKUP_CLIENT_ID = "mockup_id";
        String CLIENT_ID = "client_id";
        String SERVER_ID = "server_id";
        String URL = "url";
        String W = "w";
        String H = "h";
        String THUMB_W = "thumb_w";
        String THUMB_H = "thumb_h";
        String SCROLLING = "scrolling";
        String CREATED_AT = "created_at";
        String NEED_DESTROY = "image_need_destroy";
    }

    public static class Images implements BaseColumns, ImagesColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_IMAGES).build();

        public static final String DEFAULT_SORT = CREATED_AT + " ASC";

        /**
         * Gives images/{imageId}; getImageId returns index 1.
         */
        public static Uri buildImageUri(String imageId){
            return CONTENT_URI.buildUpon()
                    .appendPath(imageId).build();
        }

        public static String getImageId(Uri uri){
            return uri.getPathSegments().get(1);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.mockup";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.mockup";
    }

    interface PurchaseColumns {
        String TOKEN = "token";
        String PLAN_TYPE = "plan";
        String PRODUCT_ID = "product_id";
        String NUMBER_OF_MEMBER = "number_of_member";
        String START = "start";
        String END = "end";
        String TIME = "time";
        String UPDATE_TO_SERVER = "update_to_server";
    }

    public static class Purchases implements BaseColumns, PurchaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PURCHASES).build();

        /**
         * Oldest purchases first by the time column, qualified with the purchases table name.
         */
        public static final String DEFAULT_SORT = "purchases." + TIME + " ASC";

        /**
         * The purchase token itself becomes the path segment; appendPath encodes any reserved
         * characters in it, and getPurchaseId returns the decoded token from index 1.
         */
        public static Uri buildPurchaseUri(String token){
            return CONTENT_URI.buildUpon()
                    .appendPath(token).build();
        }

        public static String getPurchaseId(Uri uri){
            return uri.getPathSegments().get(1);
        }

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pop.purchase";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pop.purchase";
    }
}
