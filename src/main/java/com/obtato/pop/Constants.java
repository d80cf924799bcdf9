/*
 * Holds app-wide string keys, limits and device sizes, plus two helpers that find private storage
 * folders through an Android Context. The helpers read SAMPLE_ASSETS_FOLDER and CAMERA_CACHE,
 * declared further down. The other fields are plain constants that other classes use as intent
 * extra keys, preference keys, notification types and plan limits.
 */
package com.obtato.pop;

import android.content.Context;

import java.io.File;

public class Constants {

    /**
     * Context.getDir creates the folder when it is absent, so callers can write into the returned
     * File at once; MODE_PRIVATE keeps it readable only by this app.
     */
    public static File getSampleProjectFolder(Context context) {
        return context.getDir(SAMPLE_ASSETS_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * Builds the camera_cache path inside the app cache directory, creates the folder on first use
     * and returns the path as a String; later calls find the folder already there and only rebuild
     * the path.
     */
    public static String getCameraCacheDir(Context context) {
        String s = context.getCacheDir().toString();
        File f = new File(s, CAMERA_CACHE);
        if (!f.exists())
            f.mkdir();
        return f.toString();
    }

    public static final String SCROLLING_VERTICAL = "vertical";

    public static final String SCROLLING_FIXED = "fixed";

    public static final String ORIENTATION_LANDSCAPE = "landscape";

    public static final String ORIENTATION_PORTRAIT = "portrait";

    public static final String TYPE_IPHONE5 = "iphone5";

    public static final String TYPE_IPHONE = "iphone";

    public static final String TYPE_IPAD = "ipad";

    public static final String TYPE_ANDROID = "android";

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    /**
     * NUMBER_TRUE and NEED_DESTROY_YES share the string 1, and their false forms share 0, so they
     * are equal by value even though they are separate fields.
     */
    public static final String NUMBER_TRUE = "1";

    public static final String NUMBER_FALSE = "0";

    public static final String NEED_DESTROY_YES = "1";

    public static final String NEED_DESTROY_NO = "0";

    public static final String ACCESS_TYPE = "DROPBOX";

    /**
     * Pixel sizes per device, width then height; the iPhone 6 pair holds the same numbers as the
     * iPhone 5 pair, 640 by 1136.
     */
    public static final int IPHONE_5_WIDTH = 640;
    public static final int IPHONE_5_HEIGHT = 1136;

    public static final int IPHONE_6_WIDTH = 640;
    public static final int IPHONE_6_HEIGHT = 1136;

    public static final int IPHONE_6_PLUS_WIDTH = 818;
    public static final int IPHONE_6_PLUS_HEIGHT = 1472;

    public static final int NEXUS_5_WIDTH = 1080;
    public static final int NEXUS_5_HEIGHT = 1920;

    public static final int NEXUS_4_WIDTH = 768;
    public static final int NEXUS_4_HEIGHT = 1080;

    public static final String POP_URI = "market://details?id=com.studioirregular.pop";

    public static final String TRIAL_USER_ID = "trial-user";

    /**
     * Folder names read by the two helpers at the top; renaming one changes where sample and
     * camera files are stored, and folders already made under the old name stay on the device.
     */
    public static final String SAMPLE_ASSETS_FOLDER = "sample";
    public static final String CAMERA_CACHE = "camera_cache";

    public static final String LINK_BACK = "link_back";

    public static final String DATA_OUTPUT_PATH = "data_output_path";
    public static final String DATA_TARGET_WIDTH = "data_target_width";
    public static final String DATA_TARGET_HEIGHT = "data_target_height";
    public static final String DATA_SINGLE_IMAGE = "data_single_image";
    public static final String CHANGE_TO_TRUE = "change_to_true";
    public static final String DATA_GO_SIGN_UP = "data.go_sign_up";
    public static final String DATA_GO_LOG_IN = "data.go_log_in";

    /**
     * The key string is data.go_entry, which is not a form of the constant name, so a search for
     * the string value finds it under this name.
     */
    public static final String DATA_FEATURE_REQUIRE_LOGIN = "data.go_entry";

    /**
     * Client and server ID keys come in pairs for projects, mockups, elements and comments, each
     * under the com.obtato.pop.data prefix.
     */
    public static final String DATA_USER_ID = "com.obtato.pop.data.USER_ID";
    public static final String DATA_PROJECT_CLIENT_ID = "com.obtato.pop.data.PROJECT_CLIENT_ID";
    public static final String DATA_PROJECT_SERVER_ID = "com.obtato.pop.data.PROJECT_SERVER_ID";
    public static final String DATA_MOCKUP_CLIENT_ID = "com.obtato.pop.data.MOCKUP_CLIENT_ID";
    public static final String DATA_MOCKUP_SERVER_ID = "com.obtato.pop.data.MOCKUP_SERVER_ID";
    public static final String DATA_ELEMENT_CLIENT_ID = "com.obtato.pop.data.ELEMENT_CLIENT_ID";
    public static final String DATA_ELEMENT_SERVER_ID = "com.obtato.pop.data.ELEMENT_SERVER_ID";
    public static final String DATA_COMMENT_CLIENT_ID = "com.obtato.pop.data.COMMENT_CLIENT_ID";
    public static final String DATA_COMMENT_SERVER_ID = "com.obtato.pop.data.COMMENT_SERVER_ID";

    public static final String DATA_CURRENT_FRAGMENT = "data.current.fragment";

    /**
     * Preferences key
     */
    public static final String PREF_TOKEN = "com.obtato.pop.pref.TOKEN";
    public static final String PREF_EMAIL = "com.obtato.pop.pref.EMAIL";
    public static final String PREF_CURRENT_USER_ID = "com.obtato.pop.pref.CURRENT_USER_ID";
    public static final String PREF_SOCKET_ID = "com.obtato.pop.pref.SOCKET_ID";
    public static final String PREF_FIRST_TIME_LAUNCH = "com.obtato.pop.pref.FIRST_TIME_LAUNCH";
    public static final String PREF_FIRST_TIME_PREVIEW = "com.obtato.pop.pref.FIRST_TIME_PREVIEW";
    public static final String PREF_SAMPLE_PROJECT_CREATED = "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED";
    public static final String PREF_DROPBOX_UID = "com.obtato.pop.pref.DROPBOX_UID";
    public static final String PREF_DROPBOX_TOKEN = "com.obtato.pop.pref.DROPBOX_TOKEN";
    public static final String PREF_DROPBOX_SECRET = "com.obtato.pop.pref.DROPBOX_SECRET";
    public static final String PREF_EXPIRED_PURCHASE_SHOWED = "com.obtato.pop.pref.EXPIRED_PURCHASE_SHOWED";
    public static final String PREF_EXTEND_PURCHASE_SHOWED = "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED";

    /**
     * Notification Activity Type
     */
    public static final String NOTIFICATION_ACTIVITY_PROJECT_USER_CREATED = "project_user_created";
    public static final String NOTIFICATION_ACTIVITY_PROJECT_UPDATED = "project_updated";
    public static final String NOTIFICATION_ACTIVITY_MOCKUP_COMMENT_CREATED = "mockup_comment_created";


    public static final String ID_REQUIRE_LOGIN = "require_login";

    public static final String DEFAULT_PROJECT_NAME = "Project";

    /**
     * Trial and free accounts share the cap of 2 projects, so a check against either gives the
     * same answer; basic allows 10 and pro 100000.
     */
    public static final int TRIAL_PROJECT_LIMIT = 2;
    public static final int FREE_PROJECT_LIMIT = 2;

    public static final int BASIC_PROJECT_LIMIT = 10;
    public static final int PRO_PROJECT_LIMIT = 100000;

    public static final int FREE_MEMBER_LIMIT = 1;
    public static final int BASIC_MEMBER_LIMIT = 3;
    public static final int PRO_MEMBER_LIMIT = 100000;

    /**
     * States start at 1, so an int field never given a state holds 0 and matches none of them.
     */
    public static final int STATE_NORMAL = 1;
    public static final int STATE_EXPIRED = 2;
    public static final int STATE_VISITOR = 3;

    public static final String DEFAULT_MOCKUP_TITLE = "Mockup";
}
