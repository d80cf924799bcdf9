/*
 * String keys for Intent extras. A sender and its receiver must use the same constant. Each value
 * is distinct, so extras put into one Intent never overwrite each other.
 */
package com.dorvoto.toolbox;

/**
 * Keys for communicating between activities.
 */
public class IntentKeys {
    /**
     * Keys for the crop and capture flow. The string value, not the constant name, is what travels
     * in the Intent, and values do not always echo their names.
     */
    public static final String CROP_ITEMS = "croppable-items";
    public static final String CROP_RESULT = "cropped-items";
    public static final String CAPTURE_ORIENTATION = "crop-orientation";
    public static final String CAPTURE_DEVICEFRAME = "crop-frame";
    public static final String EMAIL_ADDRESS = "email-address";

    /**
     * Identifiers that tie a screen to a hotspot, linked data, video or image.
     */
    public static final String HOTSPOT_TRANSITION = "hotspot-transition";
    public static final String HOTSPOT_DATA_UID = "hotspot-uid";
    public static final String LINKED_DATA_UID = "linked-data-uid";
    public static final String WISTIA_ID = "wistia-video-id";
    public static final String NAME_PREFIX = "name-prefix";
    public static final String IMAGE_URI = "image-uri";
    public static final String PERSIST = "persist";

    /**
     * Content and project identifiers passed between screens.
     */
    public static final String CONTENT_UID = "image-data-uid";
    public static final String PROJECT_UID = "project-uid";
    public static final String CROP_FOR_CONTENT = "iscontent-crop";

    /**
     * Project settings, with underscore separators where most other keys use dashes, so a key
     * cannot be derived from its name.
     */
    public static final String PROJECT_TYPE = "project_type";
    public static final String PROJECT_FRAME = "project_frame";
    public static final String PROJECT_FRAME_COLOR = "project_frame_color";
    public static final String PROJECT_ORIENTATION = "project_orientation";
    public static final String PROJECT_EXPLORE_COLOR = "project_explore_color";
    public static final String PROJECT_VANITY_ID = "project_vanity_id";

    /**
     * Sign-in and explore handoff, plus the thumbnail size the caller already has.
     */
    public static final String SHOW_FIRSTTIME_SIGNIN = "show-firsttime-signin";
    public static final String SIGN_IN_FROM = "sign_in_from";
    public static final String EXPLORE_PARCEABLE = "explore_parceable";
    public static final String THUMB_WIDTH = "thumb-width";
    public static final String THUMB_HEIGHT = "thumb-height";
}
