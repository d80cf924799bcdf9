/*
 * Names the analytics events and parameters the app reports and forwards them to FlurryAgent.
 * Callers pass either an event name alone or an event name followed by alternating parameter keys
 * and values. The varargs overload packs those pairs into a map before logging.
 */
package com.obtato.pop;

import com.flurry.android.FlurryAgent;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class FlurryEvents {

    /**
     * Events
     */
    public static final String VIEW_CREATE_PROJECT = "view_create_project";
    public static final String VIEW_PROJECT_LIST = "view_project_list";
    public static final String VIEW_MOCKUP_LIST = "view_mockup_list";
    public static final String VIEW_MOCKUP_DETAIL = "view_mockup_detail";
    /**
     * PARAM_ID_ names are parameter keys and the other PARAM_ names are their values; they go to
     * the varargs logEvent in that alternating order.
     */
    public static final String PARAM_ID_ORIENTATION = "ORIENTATION";
    public static final String PARAM_ID_DIMENSION = "DIMENSION";
    public static final String PARAM_ID_IS_PUBLIC = "IS_PUBLIC";
    public static final String PARAM_ID_USE_DEFAULT_NAME = "USE_DEFAULT_NAME";
    public static final String PARAM_TRUE = "true";
    public static final String PARAM_FALSE = "false";
    public static final String VIEW_CHOOSE_DEVICE = "view_choose_device";
    public static final String ACTION_PROJECT_LIST_CREATE_PROJECT = "action_project_list_create_project";
    public static final String ACTION_PROJECT_LIST_CREATE_PROJECT_REACH_LIMIT = "action_project_list_create_project_reach_limit";
    public static final String ACTION_PROJECT_LIST_EDIT_PROJECT = "action_project_list_edit_project";
    public static final String ACTION_PROJECT_LIST_EDIT_PROJECT_CANCEL = "action_project_list_edit_project_cancel";
    public static final String PARAM_MY_PROJECTS = "My Projects";
    public static final String PARAM_OWNED_BY_OTHERS = "Owned by Others";
    public static final String ACTION_PREVIEW = "action_preview";
    public static final String ACTION_SWITCH_PROJECT_TYPE = "action_switch_project_type";
    public static final String ACTION_CONNECT_DROPBOX = "action_connect_dropbox";
    public static final String ACTION_DISCONNECT_DROPBOX = "action_disconnect_dropbox";
    public static final String ACTION_DELETE_PROJECT = "action_delete_project";
    public static final String ACTION_MOCK_LIST_REORDER = "action_mockup_list_reorder";
    public static final String ACTION_MOCK_LIST_EDIT = "action_mockup_list_edit";
    /**
     * The logged name is action_import, which differs from the constant name, so reports list this
     * event under action_import.
     */
    public static final String ACTION_ADD_MOCKUP = "action_import";
    public static final String ACTION_HELP = "action_help";
    public static final String PARAM_LONG_PRESS = "long press";
    public static final String PARAM_MENU_ITEM = "menu item";
    public static final String VIEW_PROJECT_OVERVIEW = "view_project_overview";
    public static final String VIEW_ENTRY = "view_entry";
    public static final String ACTION_ENTRY_SIGNUP = "action_entry_signup";
    public static final String ACTION_ENTRY_TRIAL = "action_entry_trial";
    public static final String ACTION_ENTRY_LOGIN = "action_entry_login";
    public static final String ACTION_ENTRY_FACEBOOK = "action_entry_facebook";
    public static final String ACTION_ENTRY_FORGET_PASSWORD = "action_entry_forget_password";

    /**
     * Parameters
     */
    public static final String PARAM_ID_TARGET = "TARGET";
    public static final String PARAM_ID_ACTION = "ACTION";
    public static final String PARAM_ALBUM = "album";
    public static final String PARAM_CAMERA = "camera";
    public static final String PARAM_ID_FROM = "FROM";

    /**
     * A call with only an event name binds here rather than to the varargs overload, because Java
     * prefers a fixed-arity match, so no empty map is built.
     */
    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEvent(String event, String... params) {
        Map<String, String> parameters = new HashMap<>();
        // An odd count means a key without a value, so the call throws InvalidParameterException,
        // an unchecked exception, before anything is logged.
        if (params.length % 2 != 0) {
            throw new InvalidParameterException();
        }
        // Pairs are read two at a time: logEvent(ACTION_ADD_MOCKUP, PARAM_ID_FROM, PARAM_CAMERA)
        // yields the map {FROM=camera}; if a key repeats, the later value replaces the earlier
        // one.
        for (int i = 0; i < params.length; i += 2){
           parameters.put(params[i], params[i+1]);
        }
        FlurryAgent.logEvent(event, parameters);
    }
}
