/*
 * Stores single app-wide values in one private SharedPreferences file, each getter and setter pair
 * sharing a key constant. Every write uses apply(), so the new value is visible at once and
 * reaches disk in the background. A flag that was never stored reads false, except
 * optimizeImageSizes, which reads true, so a fresh install optimizes images and has every other
 * flag off.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvoto.db.entities.Project;

/**
 * The app's own settings and one-time flags, kept in the "app-preferences" file.
 */
public class AppPreferences {
    private static final String FILE = "app-preferences";
    private static final String POP_MIGRATION_TERMS = "pop-migration-terms-accepted";
    private static final String DEVICE_CAMERA = "use-device-camera";
    private static final String IMMERSIVE = "immersive-playback";
    private static final String OPTIMIZE_IMAGES = "optimize-image-sizes";
    private static final String SHARE_TAB = "activate-share-tab";
    private static final String PLAYER_HELP = "player-help-shown";
    /** Per project: "create-hints-" + project uuid. */
    private static final String CREATE_HINTS = "create-hints-";

    /**
     * The file is opened on every call, which is why each accessor takes a Context; the class
     * itself keeps no state.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isPopMigrationTermsAccepted(Context context) {
        return prefs(context).getBoolean(POP_MIGRATION_TERMS, false);
    }

    public static void setPopMigrationTermsAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean(POP_MIGRATION_TERMS, accepted).apply();
    }

    public static boolean useDeviceCamera(Context context) {
        return prefs(context).getBoolean(DEVICE_CAMERA, false);
    }

    public static void setUseDeviceCamera(Context context, boolean use) {
        prefs(context).edit().putBoolean(DEVICE_CAMERA, use).apply();
    }

    public static boolean immersivePlayback(Context context) {
        return prefs(context).getBoolean(IMMERSIVE, false);
    }

    public static void setImmersivePlayback(Context context, boolean on) {
        prefs(context).edit().putBoolean(IMMERSIVE, on).apply();
    }

    public static boolean optimizeImageSizes(Context context) {
        return prefs(context).getBoolean(OPTIMIZE_IMAGES, true);
    }

    public static void setOptimizeImageSizes(Context context, boolean on) {
        prefs(context).edit().putBoolean(OPTIMIZE_IMAGES, on).apply();
    }

    public static void setShowCreateHints(Context context, Project project, boolean show) {
        // A reader must pass a project with the same uuid to find this flag; a project that never
        // had it stored reads false in showCreateProjectHints.
        prefs(context).edit().putBoolean(CREATE_HINTS + project.uuid, show).apply();
    }

    public static boolean showCreateProjectHints(Context context, Project project) {
        return prefs(context).getBoolean(CREATE_HINTS + project.uuid, false);
    }

    /**
     * Only ever stores true; nothing in this class clears the flag.
     */
    public static void activateShareTab(Context context) {
        prefs(context).edit().putBoolean(SHARE_TAB, true).apply();
    }

    /**
     * True while the player help has not been shown yet; when flag is set, it is marked shown.
     */
    public static boolean showPlayerHelpAndFlag(Context context, Project project, boolean flag) {
        // Read before the write below, so the caller that marks the help as shown still gets true
        // that once. E.g. first call with flag true returns true and stores the flag, and every
        // later call returns false. With flag false the answer is only peeked and nothing is
        // stored.
        boolean show = !prefs(context).getBoolean(PLAYER_HELP, false);
        if (show && flag) {
            prefs(context).edit().putBoolean(PLAYER_HELP, true).apply();
        }
        return show;
    }
}
