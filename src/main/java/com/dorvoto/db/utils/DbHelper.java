/*
 * Owns the app's SQLite database through OrmLite: it declares the schema version and the entity
 * tables, creates the tables on a fresh install and applies cumulative ALTER steps on upgrade. The
 * constructor wraps one OrmLite DAO per entity in the app's own DAO classes and gives most of them
 * the Context. It then hands five of those DAOs references to the others so they can reach related
 * tables. Callers obtain the shared instance with get and balance it with releaseHelper, while
 * clearAll and clearUser wipe rows, drop the DAOs' object caches and signal the change.
 */
package com.dorvoto.db.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorvoto.db.dao.AppIconDao;
import com.dorvoto.db.dao.BaseDao;
import com.dorvoto.db.dao.CanvasImageDao;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.HotSpotDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.dao.PropertyDao;
import com.dorvoto.db.dao.UserDao;
import com.dorvoto.db.dao.UserModDao;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.entities.UserMod;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Must rise together with a new "oldVersion < N" block in onUpgrade; 106 matches the last
     * block, so a database already at 106 runs no upgrade steps.
     */
    private static final int DATABASE_VERSION = 106;
    private static final String DATABASE_NAME = "marvel.db";

    /**
     * Drives both onCreate and clearAll, so an entity added here is created on fresh installs and
     * wiped by clearAll, but existing databases also need an onUpgrade step that creates its
     * table, as is done for CanvasImage.
     */
    private final Class<?>[] tables = new Class<?>[]{
            Project.class, Content.class,
            HotSpot.class, Property.class, User.class, AppIcon.class, UserMod.class, CanvasImage.class
    };

    private AppIconDao appIconDao;
    private ProjectDao projectDao;
    private ContentDao contentDao;
    private HotSpotDao hotSpotDao;
    private UserModDao userModDao;
    private PropertyDao propertyDao;
    private UserDao userDao;
    private CanvasImageDao canvasImgDao;

    /**
     * The wiring calls come last because addDaoRefererences reads the DAO fields, which must
     * already be assigned. If any getDao call throws, the exception is only printed, and that DAO
     * and every one after it stay null, as do their getters.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            Dao<Property, String> _propertyDao = getDao(Property.class);
            propertyDao = new PropertyDao(_propertyDao);
            propertyDao.setContext(context);

            Dao<Project, String> _projectDao = getDao(Project.class);
            projectDao = new ProjectDao(_projectDao);
            projectDao.setContext(context);

            Dao<Content, String> _contentDao = getDao(Content.class);
            contentDao = new ContentDao(_contentDao);
            contentDao.setContext(context);

            Dao<HotSpot, String> _hotspotDao = getDao(HotSpot.class);
            hotSpotDao = new HotSpotDao(_hotspotDao);
            hotSpotDao.setContext(context);



            Dao<AppIcon, String> _appIconDao = getDao(AppIcon.class);
            appIconDao = new AppIconDao(_appIconDao);
            appIconDao.setContext(context);

            Dao<UserMod, String> _userModDao = getDao(UserMod.class);
            userModDao = new UserModDao(_userModDao);


            Dao<User, String> _userDao = getDao(User.class);
            userDao = new UserDao(_userDao);
            userDao.setContext(context);

            Dao<CanvasImage, String> _canvasImgDao = getDao(CanvasImage.class);
            canvasImgDao = new CanvasImageDao(_canvasImgDao);

            //Set linking daos
            projectDao.setContentDao(contentDao);

            //Set all daos references
            addDaoRefererences(projectDao);
            addDaoRefererences(hotSpotDao);
            addDaoRefererences(appIconDao);
            addDaoRefererences(contentDao);
            addDaoRefererences(propertyDao);
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Gives the DAO the app-icon, content, project, hotspot, property and user-mod wrappers; the
     * user and canvas-image DAOs are not passed along.
     */
    private void addDaoRefererences(BaseDao<?> dao) {
        dao.setAppIconDao(appIconDao);
        dao.setContentDao(contentDao);
        dao.setProjectDao(projectDao);
        dao.setHotSpotDao(hotSpotDao);
        dao.setPropertyDao(propertyDao);
        dao.setUserModDao(userModDao);
    }


    /**
     * OpenHelperManager keeps one shared, reference-counted helper, so each get should be matched
     * by one releaseHelper, as OrmLiteItemLoader does in onReset.
     */
    public static DbHelper get(Context context) {
        return OpenHelperManager.getHelper(context, DbHelper.class);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
    }

    public void clearAll() {
        for (Class clazz : tables) {
            try {
                // A failure on one table is printed and the loop goes on, so the remaining tables
                // are still cleared.
                TableUtils.clearTable(connectionSource, clazz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The rows were deleted with SQL, so the object caches are cleared too; otherwise the DAOs
        // could keep handing out cached entities that no longer exist in the tables.
        appIconDao.clearObjectCache();
        projectDao.clearObjectCache();
        contentDao.clearObjectCache();
        hotSpotDao.clearObjectCache();
        propertyDao.clearObjectCache();
        userModDao.clearObjectCache();
        userDao.clearObjectCache();
        canvasImgDao.clearObjectCache();


        // notifyChanges runs after the caches are emptied, so anything reacting to it reads the
        // now-empty tables.
        appIconDao.notifyChanges();
        projectDao.notifyChanges();
        contentDao.notifyChanges();
        hotSpotDao.notifyChanges();
        propertyDao.notifyChanges();
        userDao.notifyChanges();
    }

    /**
     * Follows the same clear, then uncache, then notify order as clearAll, but only for the User
     * table and its DAO.
     */
    public void clearUser() {
        try {
            TableUtils.clearTable(connectionSource, User.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        userDao.clearObjectCache();
        userDao.notifyChanges();
    }


    public AppIconDao getAppIconDao() {
        return appIconDao;
    }

    public CanvasImageDao getCanvasImgDao() {
        return canvasImgDao;
    }

    public ContentDao getContentDao() {
        return contentDao;
    }

    public HotSpotDao getHotSpotDao() {
        return hotSpotDao;
    }

    public UserModDao getModDataDao() {
        return userModDao;
    }

    public ProjectDao getProjectDao() {
        return projectDao;
    }

    public PropertyDao getPropertyDao() {
        return propertyDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * Runs only when no database file exists yet and builds every table in the tables array at the
     * current schema. A failing createTable stops the loop and is rethrown unchecked, so any
     * tables created before it remain.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class clazz : tables) {
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource conn, int oldVersion, int newVersion) {
        // Each block runs when the stored version is below its number, so the steps accumulate.
        // For example, upgrading from 99 runs all seven blocks in order, while upgrading from 104
        // runs only the 105 and 106 blocks. Each block logs the versions and the executeRaw
        // results as a Flurry event.
        if (oldVersion < 100) {
            HotSpotDao dao = getHotSpotDao();
            int res1 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'clonedUuid' INTEGER;");
            int res2 = dao.executeRaw("CREATE INDEX 'marvel.db' ON 'HotSpot' ('clonedUuid');");
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
        }
        if (oldVersion < 101) {
            UserDao dao = getUserDao();
            int res1 = dao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxId' INTEGER;");
            int res2 = dao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxEmail' INTEGER;");

            // DEFAULT 1 fills existing User rows with true for dropboxConnected, while hasPassword
            // on existing rows is left NULL.
            int res3 = dao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxConnected' BOOLEAN DEFAULT 1;");
            int res4 = dao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'hasPassword' BOOLEAN;");

            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3 + " res4=" + res4);
        }
        if (oldVersion < 102) { //add anchor-y-pos
            HotSpotDao dao = getHotSpotDao();
            int res1 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'anchorYPos' INTEGER;");
            int res2 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'maintainScroll' BOOLEAN;");
            int res3 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'stayOnPage' BOOLEAN;");
            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3);
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3);
        }
        if (oldVersion < 103) { //add project category and smooth scroll
            ProjectDao dao = getProjectDao();
            int res1 = dao.executeRaw("ALTER TABLE 'Project' ADD COLUMN 'projectCategory' INTEGER DEFAULT 0;");
            int res2 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'smoothScroll' BOOLEAN DEFAULT 0;");
            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
        }
        if (oldVersion < 104) { //add overlay columns
            ProjectDao dao = getProjectDao();
            int res1 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayX' INTEGER DEFAULT 0;");
            int res2 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayY' INTEGER DEFAULT 0;");
            int res3 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'isOverlay' BOOLEAN DEFAULT 0;");
            int res4 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayPosition' INTEGER DEFAULT 0;");
            int res5 = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayBackgroundColour' TEXT;");
            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3 + " res4=" + res4 + " res5=" + res5);
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3 + " res4=" + res4 + " res5=" + res5);

        }
        if (oldVersion < 105) {
            HotSpotDao dao = getHotSpotDao();
            int res = dao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'timer' FLOAT DEFAULT 0;");
            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res);
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res);
        }
        // CanvasImage is new in this version, so databases created before 106 lack its table and
        // get it here; fresh installs get it from onCreate through the tables array.
        if (oldVersion < 106) { //add canvas properties and upload state, create new table for CanvasImage
            ContentDao dao = getContentDao();
            int res1 = dao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'esCanvasId' TEXT;");
            int res2 = dao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'esCanvasFileUri' TEXT;");
            dao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'uploadState' INTEGER DEFAULT 0;");
            dao.executeRaw("ALTER TABLE 'AppIcon' ADD COLUMN 'uploadState' INTEGER DEFAULT 0;");
            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
            FlurryAgent.logEvent("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
            // Unlike the ALTER results, which are only logged, a failure to create this table is
            // rethrown unchecked.
            try {
                TableUtils.createTable(conn, CanvasImage.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
