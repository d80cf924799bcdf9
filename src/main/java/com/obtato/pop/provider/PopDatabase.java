/*
 * Creates and migrates the app's local SQLite store, pop.db, through Android's SQLiteOpenHelper.
 * On a fresh install, onCreate builds all ten tables at the current schema in one pass and seeds a
 * user row. On an older file, onUpgrade uses the stored version to choose the helper methods that
 * bring the schema up to version 5. The user id read from preferences in the constructor is shared
 * state that addUserDefault uses on both paths. The Tables constants give other code the table
 * names and ready-made join clauses for queries.
 */
package com.obtato.pop.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

public class PopDatabase extends SQLiteOpenHelper {
    public static final String TAG = PopDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "pop.db";
    /**
     * Schema versions as stored in the file. onUpgrade switches on these, so a new version needs a
     * new constant, a bump of DATABASE_VERSION and a case for every older value.
     */
    private static final int VER_2014_FIRST = 1;
    private static final int VER_2014_SECOND = 2;
    private static final int VER_2014_THIRD = 3;
    private static final int VER_2014_FOURTH = 4;
    private static final int VER_2014_FIFTH = 5;
    /**
     * SQLiteOpenHelper compares this with the version in the file. A missing file leads to
     * onCreate, and a lower stored number leads to onUpgrade with that number as oldVersion.
     */
    private static final int DATABASE_VERSION = VER_2014_FIFTH;
    private static final int CURRENT_VERSION = DATABASE_VERSION;

    /**
     * The id whose user row addUserDefault looks up. It is fixed when the helper is built, so this
     * instance does not see a later change to the preference.
     */
    private String mCurrentUserId;

    /**
     * Names used in every CREATE and ALTER below, plus FROM clauses for joined reads. Renaming a
     * constant here does not rename an existing table on disk.
     */
    public interface Tables {
        public static final String USERS = "users";
        public static final String USER_PROJECTS = "user_project";
        public static final String PROJECTS = "projects";
        public static final String MOCKUPS = "mockups";
        public static final String IMAGES = "images";
        public static final String COMMENTS = "comments";
        public static final String ELEMENTS = "elements";
        public static final String NOTIFICATIONS = "notifications";
        public static final String PURCHASES = "purchases";
        public static final String ERRORS = "errors";

        /**
         * The LEFT OUTER JOIN keeps users that have no user_project row, with null project
         * columns. The match is users.user_id against user_server_id, both text ids.
         */
        public static final String USER_JOIN_USER_PROJECTS = "users LEFT OUTER JOIN " +
                "user_project ON users.user_id=user_project.user_server_id";
        public static final String MOCKUP_JOIN_PROJECT = "mockups LEFT OUTER JOIN projects ON mockups.project_client_id=projects.client_id";
        /**
         * A mockup's local_image holds an image's client_id, not its row _id.
         */
        public static final String MOCKUP_JOIN_IMAGE = "mockups LEFT OUTER JOIN images ON mockups.local_image=images.client_id";
        /**
         * Chains both lookups, and a mockup row stays in the result even when no image or project
         * matches it.
         */
        public static final String MOCKUP_JOIN_IMAGE_PROJECT = "mockups LEFT OUTER JOIN " +
                "images ON mockups.local_image=images.client_id" +
                " LEFT OUTER JOIN projects ON projects.client_id=mockups.project_client_id";
        public static final String ELEMENTS_JOIN_MOCKUP = "elements LEFT OUTER JOIN mockups ON elements.mockup_client_id=mockups.client_id";
        public static final String COMMENTS_JOIN_USER = "comments LEFT OUTER JOIN users ON comments.user_id = users.user_id";
    }

    public PopDatabase(Context context) {
        // The null factory means the default cursor is used. The file is not opened here but on
        // the first getReadableDatabase or getWritableDatabase call, which is when onCreate or
        // onUpgrade run.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Default user
        mCurrentUserId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // TextUtils.isEmpty covers both a missing preference (null) and an empty string. The id is
        // therefore never null when addUserDefault binds it as a query argument; binding a null
        // argument would throw.
        if (TextUtils.isEmpty(mCurrentUserId)) mCurrentUserId = "trial-user";
        Log.d(TAG, "pop database");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this inside one transaction. If any statement throws, none of the
        // tables are kept, the stored version stays unset, and the next open runs onCreate again.
        Log.d(TAG, "create database schema start");

        // Users are matched by the text user_id, not by _id. The numeric limits are INTEGER, while
        // flags such as is_registered are stored as TEXT.
        db.execSQL("CREATE TABLE " + Tables.USERS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "email TEXT," +
                "description TEXT," +
                "country TEXT," +
                "city TEXT," +
                "address TEXT," +
                "lang TEXT," +
                "avatar TEXT," +
                "plan TEXT," +
                "prev_plan TEXT," +
                "payment_provider TEXT," +
                "membership TEXT," +
                "membership_due TEXT," +
                "project_limit INTEGER," +
                "max_project_limit INTEGER," +
                "member_limit INTEGER," +
                "max_member_limit INTEGER," +
                "giveaway_projects INTEGER," +
                "is_registered TEXT," +
                "is_activated TEXT," +
                "is_verified TEXT," +
                "manual_added_at TEXT," +
                "created_at TEXT," +
                "synced_at TEXT ," +
                "updated_at TEXT" + ")");

        db.execSQL("CREATE TABLE " + Tables.USER_PROJECTS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_server_id TEXT NOT NULL," +
                "project_server_id TEXT NOT NULL," +
                "created_at TEXT NOT NULL" + ")");

        // Columns ending in _uat pair with a base column of the same name, with local_changed and
        // latest_uat beside them. project_need_destroy defaults to 0, so plain inserts start
        // unmarked.
        db.execSQL("CREATE TABLE " + Tables.PROJECTS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "client_id TEXT NOT NULL," +
                "user_id TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "title_uat TEXT," +
                "server_id TEXT," +
                "updated_at TEXT NOT NULL," +
                "created_at TEXT NOT NULL," +
                "synced_at TEXT ," +
                "dropbox_dir TEXT," +
                "dropbox_dir_uat TEXT," +
                "type TEXT NOT NULL," +
                "thumb_h TEXT NOT NULL," +
                "thumb_w TEXT NOT NULL," +
                "h TEXT NOT NULL," +
                "w TEXT NOT NULL," +
                "cover TEXT," +
                "cover_uat TEXT," +
                "description TEXT," +
                "description_uat TEXT," +
                "orientation TEXT," +
                "mockups_client_id TEXT," +
                "mockups_client_id_uat TEXT," +
                "mockups TEXT," +
                "mockups_uat TEXT," +
                "is_public TEXT NOT NULL," +
                "is_public_uat TEXT," +
                "is_editable TEXT NOT NULL," +
                "local_changed TEXT," +
                "latest_uat TEXT," +
                "project_need_destroy INTEGER DEFAULT 0" + ")");

        // synced_at defaults to 0 in a TEXT column, so a row inserted without it reads back as the
        // text 0 rather than null.
        db.execSQL("CREATE TABLE " + Tables.MOCKUPS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id TEXT," +
                "client_id TEXT NOT NULL," +
                "current_image TEXT," +
                "current_image_uat TEXT," +
                "local_image TEXT ," +
                "project_client_id TEXT," +
                "user_id TEXT," +
                "title TEXT," +
                "title_uat TEXT," +
                "updated_at TEXT," +
                "created_at TEXT," +
                "synced_at TEXT DEFAULT 0," +
                "dropbox_revision TEXT," +
                "dropbox_revision_uat TEXT," +
                "tags TEXT," +
                "tags_uat TEXT," +
                "thumb TEXT," +
                "notes TEXT," +
                "notes_uat TEXT," +
                "sort_order TEXT," +
                "flag INTEGER," +
                "local_changed TEXT," +
                "latest_uat TEXT," +
                "mockups_need_destroy INTEGER DEFAULT 0" + ")");

        // mockup_id, client_id, created_at and url are required, so an image row cannot be
        // inserted until all four are known.
        db.execSQL("CREATE TABLE " + Tables.IMAGES + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id TEXT," +
                "client_id TEXT NOT NULL," +
                "mockup_id TEXT NOT NULL," +
                "thumb_h INTEGER," +
                "thumb_w INTEGER," +
                "h INTEGER," +
                "w INTEGER," +
                "scrolling TEXT," +
                "created_at TEXT NOT NULL," +
                "image_need_destroy INTEGER DEFAULT 0," +
                "url TEXT NOT NULL" + ")");

        // Position and size x, y, w and h are required integers, and each has a matching _uat
        // column.
        db.execSQL("CREATE TABLE " + Tables.ELEMENTS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mockup_client_id TEXT NOT NULL," +
                "client_id TEXT NOT NULL," +
                "server_id TEXT," +
                "user_id TEXT," +
                "synced_at TEXT DEFAULT 0," +
                "h INTEGER NOT NULL," +
                "h_uat INTEGER," +
                "w INTEGER NOT NULL," +
                "w_uat INTEGER," +
                "x INTEGER NOT NULL," +
                "x_uat INTEGER," +
                "y INTEGER NOT NULL," +
                "y_uat INTEGER," +
                "link_to TEXT," +
                "link_to_uat TEXT," +
                "updated_at TEXT NOT NULL," +
                "created_at TEXT NOT NULL," +
                "is_auto_link_back TEXT NOT NULL," +
                "is_auto_link_back_uat TEXT," +
                "gesture TEXT," +
                "gesture_uat TEXT," +
                "transition TEXT NOT NULL," +
                "transition_uat TEXT," +
                "flag INTEGER," +
                "local_changed TEXT," +
                "latest_uat TEXT," +
                "elements_need_destroy INTEGER DEFAULT 0" + ")");

        // Coordinates x and y are TEXT here, unlike the INTEGER x and y of elements.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mockup_client_id TEXT NOT NULL," +
                "server_id TEXT," +
                "x TEXT," +
                "y TEXT," +
                "client_id TEXT NOT NULL," +
                "user_id TEXT NOT NULL," +
                "content TEXT NOT NULL," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "synced_at TEXT DEFAULT 0," +
                "coordinate_uat TEXT," +
                "parent_client_id TEXT," +
                "local_changed TEXT," +
                "is_read TEXT," +
                "comments_need_destroy INTEGER DEFAULT 0" + ")");

        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id TEXT," +
                "client_id TEXT NOT NULL," +
                "user_id TEXT NOT NULL," +
                "activity TEXT NOT NULL," +
                "sender_id TEXT," +
                "subject_user_id TEXT," +
                "read_from TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "synced_at TEXT DEFAULT 0," +
                "subjects_raw TEXT," +
                "comments_need_destroy INTEGER DEFAULT 0" + ")");

        // token is the only required column, and update_to_server starts at 0 on insert.
        db.execSQL("CREATE TABLE " + Tables.PURCHASES + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "product_id TEXT," +
                "time TEXT," +
                "token TEXT NOT NULL," +
                "start TEXT," +
                "end TEXT," +
                "number_of_member TEXT," +
                "update_to_server INTEGER DEFAULT 0," +
                "plan TEXT" + ")");

        // Must stay identical to createErrorTable, which builds this table for files upgraded from
        // version 1, so both paths give the same shape.
        db.execSQL("CREATE TABLE " + Tables.ERRORS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id TEXT," +
                "client_id TEXT NOT NULL," +
                "device TEXT," +
                "os TEXT," +
                "v TEXT," +
                "log TEXT," +
                "date TEXT" + ")");

        /**
         * Add default user
         */
        addUserDefault(db);
        Log.d(TAG, "create database schema end");
    }

    /**
     * Called only on the version 1 upgrade path. Later versions already have the errors table, and
     * a second CREATE TABLE would throw.
     */
    private void createErrorTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.ERRORS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id TEXT," +
                "client_id TEXT NOT NULL," +
                "device TEXT," +
                "os TEXT," +
                "v TEXT," +
                "log TEXT," +
                "date TEXT" + ")");
    }

    /**
     * Adds the first batch of _uat and local_changed columns to projects, mockups and elements,
     * plus x, y and coordinate_uat to comments. SQLite's ADD COLUMN fails when the column already
     * exists, so onUpgrade calls this only for versions 1 and 2.
     */
    private void add_uat_column(SQLiteDatabase db) {
        /**
         * Projects table
         */
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN local_changed TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN title_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN dropbox_dir_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN cover_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN description_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN mockups_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN mockups_client_id_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN is_public_uat TEXT");
        /**
         * Mockups table
         */
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN local_changed TEXT");
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN current_image_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN title_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN dropbox_revision_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN notes_uat TEXT");
        /**
         * Elements table
         */
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN local_changed TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN x_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN y_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN w_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN h_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN link_to_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN gesture_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN transition_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN is_auto_link_back_uat TEXT");
        /**
         * Comments table
         */
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN x TEXT");
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN y TEXT");
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN coordinate_uat TEXT");
    }

    /**
     * Adds latest_uat to projects, mockups and elements. It runs for files at versions 1 to 3,
     * after add_uat_column when both apply.
     */
    private void addUatColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.PROJECTS + " ADD COLUMN latest_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN latest_uat TEXT");
        db.execSQL("ALTER TABLE " + Tables.ELEMENTS + " ADD COLUMN latest_uat TEXT");
    }

    /**
     * The final step of every upgrade path. It creates purchases, extends users and comments, adds
     * tags_uat to mockups, and then seeds the user row. The plan column must be added before the
     * closing addUserDefault call, because that call writes plan.
     */
    private void addPurchaseColumn(SQLiteDatabase db) {
        // Purchases table
        db.execSQL("CREATE TABLE " + Tables.PURCHASES + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "product_id TEXT," +
                "time TEXT," +
                "token TEXT NOT NULL," +
                "start TEXT," +
                "end TEXT," +
                "number_of_member TEXT," +
                "update_to_server INTEGER DEFAULT 0," +
                "plan TEXT" + ")");
        /**
         * Users table
         */
        db.execSQL("ALTER TABLE " + Tables.USERS + " ADD COLUMN max_project_limit INTEGER");
        db.execSQL("ALTER TABLE " + Tables.USERS + " ADD COLUMN max_member_limit INTEGER");
        db.execSQL("ALTER TABLE " + Tables.USERS + " ADD COLUMN plan TEXT");
        db.execSQL("ALTER TABLE " + Tables.USERS + " ADD COLUMN prev_plan TEXT");
        /**
         * Comments table
         */
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN parent_client_id TEXT");
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN local_changed TEXT");
        // A synced_at added this way has no default, unlike the DEFAULT 0 in onCreate, so existing
        // upgraded rows hold null.
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN synced_at TEXT");
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN is_read TEXT");
        db.execSQL("ALTER TABLE " + Tables.COMMENTS + " ADD COLUMN updated_at TEXT");

        /**
         * Mockups table
         */
        db.execSQL("ALTER TABLE " + Tables.MOCKUPS + " ADD COLUMN tags_uat TEXT");

        /**
         * Add default user
         */
        addUserDefault(db);

    }

    /**
     * Looks up mCurrentUserId and either updates that row or inserts a new one, in both cases
     * setting plan to the FREE name and membership_due to 0. The inserted user_id is the literal
     * trial-user, whatever mCurrentUserId holds. Example: with no preference set, on a fresh
     * onCreate the table is empty and moveToFirst returns false. A row is then inserted with
     * user_id trial-user, an empty name and the free plan.
     */
    private void addUserDefault(SQLiteDatabase db) {
        Cursor c = db.query(Tables.USERS, new String[]{"user_id"},
                "user_id=?", new String[]{mCurrentUserId}, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put("plan", PlanType.FREE.toString());
        // The integer 0 goes into a TEXT column, so it is stored as the text 0.
        cv.put("membership_due", 0);
        if (c.moveToFirst()) {
            db.update(Tables.USERS, cv, "user_id=?", new String[]{mCurrentUserId});
        } else {
            cv.put("user_id", "trial-user");
            // name is NOT NULL in users, so an empty string is supplied to let the insert succeed.
            cv.put("name", "");
            db.insert(Tables.USERS, null, cv);
        }
        // Closed after either branch, since the query was only used to test whether the row
        // exists.
        c.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case VER_2014_FIRST:
                createErrorTable(db);
                add_uat_column(db);
                addUatColumn(db);
                addPurchaseColumn(db);
                break;
            case VER_2014_SECOND:
                add_uat_column(db);
                addUatColumn(db);
                addPurchaseColumn(db);
                break;
            case VER_2014_THIRD:
                addUatColumn(db);
                addPurchaseColumn(db);
                break;
            case VER_2014_FOURTH:
                addPurchaseColumn(db);
                break;
            default:
                break;
        }
    }

    // Data management //
    public static void deleteDatabase(Context context) {
        // Removes the pop.db file through the Context. The next helper that opens it finds no file
        // and runs onCreate, which seeds the user row again.
        context.deleteDatabase(DATABASE_NAME);
    }
}
