/*
 * Holds the server endpoints, request header names and API version values as string constants and
 * small path builders. Every endpoint is plain concatenation starting from SERVER_URL, and the
 * helper methods insert caller-supplied ids into path segments as given, without encoding. Some
 * helpers share a name with a constant (USER_API, SEARCH_API) or are overloaded, which Java allows
 * because fields and methods live in separate namespaces.
 */
package com.obtato.pop.api;

public class ApiConfig {
    /**
     * The legacy servers, on this machine: REST on port 8490, socket.io on port 8491.
     */
    public static final String DROPBOX_SOCKETIO_PATH = "http://127.0.0.1:8491";
    public static final String SOCKETIO_PATH = "http://127.0.0.1:8491";
    public static final String SERVER_URL = "http://127.0.0.1:8490/";
    /** The web site the share texts link to. */
    public static final String WEB_URL = "http://127.0.0.1:8490/";
    /**
     * Relies on SERVER_URL ending in '/', so every endpoint below is SERVER_URL followed by 'api';
     * without that slash the host and path would run together.
     */
    public static final String API_URL = SERVER_URL + "api";

    public static final String FACEBOOK_API = API_URL + "/login/facebook";
    public static final String USER_API = API_URL + "/users";
    public static final String TOKEN_API = API_URL + "/tokens";
    public static final String PROJECTS_API = API_URL + "/projects";
    public static final String SEARCH_API = API_URL + "/search";
    public static final String GIFTCARD_API = API_URL + "/giftcards";

    public static final String DROPBOX_API = API_URL + "/dropbox_token";
    public static final String DROPBOX_SYNC_API = API_URL + "/dropbox_sync";
    public static final String SUBSCRIPTION_API = API_URL + "/subscriptions";
    public static final String MOCKUPS_API = API_URL + "/mockups";
    public static final String LOG_API = API_URL + "/logs";
    public static final String PASSWORD_API = API_URL + "/passwords";
    public static final String VERIFY_EMAIL_API = API_URL + "/emails/resend";

    /**
     * Example: USER_API("u1") gives USER_API + "/u1". A call with parentheses selects this method
     * rather than the field of the same name.
     */
    public static final String USER_API(final String userId) {
        return USER_API + "/" + userId;
    }

    public static final String ALL_PROJECT_API(final String userId) {
        return USER_API + "/" + userId + "/" + "projects";
    }

    /**
     * The search term goes between SEARCH_API and '/users', e.g. "bob" gives SEARCH_API +
     * "/bob/users".
     */
    public static final String SEARCH_API(final String search) {
        return SEARCH_API + "/" + search + "/users";
    }

    /**
     * Example: ("u1", "p2") gives USER_API + "/u1/projects/p2"; the UAT and clone variants below
     * append one more segment to this same path.
     */
    public static final String USER_PROJECT_API(final String userId, final String projectId) {
        return USER_API + "/" + userId + "/" + "projects" + "/" + projectId;
    }

    public static final String USER_PROJECT_UAT_API(final String userId,
            final String projectId) {
        return USER_API + "/" + userId + "/" + "projects" + "/" + projectId + "/latest_uat";
    }

    public static final String USER_PROJECT_CLONE_API(final String userId,
            final String projectId) {
        return USER_API + "/" + userId + "/" + "projects" + "/" + projectId + "/clone";
    }

    /**
     * Argument order is reversed compared with USER_PROJECT_API: the project id comes first and
     * the path is rooted at PROJECTS_API.
     */
    public static final String PROJECT_USER_API(final String projectId, final String userId) {
        return PROJECTS_API + "/" + projectId + "/" + "users" + "/" + userId;
    }

    public static final String FULL_PROJECT_API(final String projectId) {
        return PROJECTS_API + "/" + projectId + "/" + "full";
    }

    public static final String PROJECT_USER(final String projectId) {
        return PROJECTS_API + "/" + projectId + "/" + "users";
    }

    public static final String PROJECT_MOCKUP_API(final String projectId) {
        return PROJECTS_API + "/" + projectId + "/" + "mockups";
    }

    /**
     * With isMerge true the path gains a trailing '/merge'; false gives the same result as the
     * one-argument overload.
     */
    public static final String PROJECT_MOCKUP_API(final String projectId, boolean isMerge) {
        return isMerge ? PROJECTS_API + "/" + projectId + "/" + "mockups" + "/merge" :
                PROJECTS_API + "/" + projectId + "/" + "mockups";
    }

    public static final String PROJECT_MOCKUP_FULL_API(final String projectId, final String mockupId) {
        return PROJECTS_API + "/" + projectId + "/" + "mockups" + "/" + mockupId + "/full";
    }

    /**
     * Builds the same path as MOCKUP_API with the same arguments.
     */
    public static final String PROJECT_MOCKUP_API(final String projectId, final String mockupId) {
        return PROJECTS_API + "/" + projectId + "/" + "mockups" + "/" + mockupId;
    }

    /**
     * Rooted at MOCKUPS_API, so only the mockup id is needed, not the project id;
     * DELETE_MOCKUP_ELEMENT_API builds an identical string.
     */
    public static final String ELEMENT_API(final String mockupId, final String elementId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "elements" + "/" + elementId;
    }

    /**
     * isMerge true appends '/merge' to the elements collection path, e.g. ("m1", true) gives
     * MOCKUPS_API + "/m1/elements/merge".
     */
    public static final String POST_MOCKUP_ELEMENT_API(final String mockupId,
            boolean isMerge) {
        return isMerge ? MOCKUPS_API + "/" + mockupId + "/" + "elements" + "/" + "merge" :
                MOCKUPS_API + "/" + mockupId + "/" + "elements";
    }

    public static final String DELETE_MOCKUP_ELEMENT_API(final String mockupId,
            final String elementId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "elements" + "/" + elementId;
    }

    public static final String MOCKUP_API(final String projectId, final String mockupId) {
        return PROJECTS_API + "/" + projectId + "/" + "mockups" + "/" + mockupId;
    }

    public static final String COMMENT_API(final String mockupId, final String commentId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "comments" + "/" + commentId;
    }

    /**
     * Appends '/read' to the single-comment path that COMMENT_API(mockupId, commentId) builds.
     */
    public static final String COMMENT_READ_API(final String mockupId, final String commentId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "comments" + "/" + commentId + "/" + "read";
    }

    public static final String COMMENT_API(final String mockupId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "comments";
    }

    /**
     * Uses NOTIFICATION, declared at the end of the class; since a method only runs after class
     * initialization, the later declaration does not matter.
     */
    public static final String NOTIFICATION_API(String notifId) {
        return NOTIFICATION + "/" + notifId;
    }

    public static final String PROJECT_COVER(final String projectId) {
        return PROJECTS_API + "/" + projectId + "/" + "images";
    }

    public static final String MOCKUP_IMAGE_API(final String mockupId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "images";
    }

    public static final String MOCKUP_IMAGE_DELETE_API(final String mockupId, final String pictureId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "images" + "/" + pictureId;
    }

    /**
     * Same image collection path as the one-argument PROJECT_COVER; isMerge true adds '/merge'.
     */
    public static final String PROJECT_COVER(final String projectId, boolean isMerge) {
        return isMerge ? PROJECTS_API + "/" + projectId + "/" + "images" + "/" + "merge" :
                PROJECTS_API + "/" + projectId + "/" + "images";
    }

    /**
     * Both Dropbox helpers append a per-project action, e.g. "p2" gives DROPBOX_SYNC_API +
     * "/p2/link" or "/p2/status".
     */
    public static final String DROPBOX_LINK_API(final String projectId) {
        return DROPBOX_SYNC_API + "/" + projectId + "/" + "link";
    }

    public static final String DROPBOX_LINK_STATUS_API(final String projectId) {
        return DROPBOX_SYNC_API + "/" + projectId + "/" + "status";
    }

    public static final String SUBSCRIPTION_PURCHASE_API() {
        return SUBSCRIPTION_API + "/" + "android";
    }

    public static final String SUBSCRIPTION_CURRENT_API() {
        return SUBSCRIPTION_API + "/" + "current";
    }

    public static final String TAG_API(final String mockupId) {
        return MOCKUPS_API + "/" + mockupId + "/" + "tags";
    }


    public static final String VERSION_3 = "0.3";
    public static final String VERSION_4 = "0.4";
    public static final String VERSION_5 = "0.5";
    /**
     * Changing this also changes HEADER_API_VERSION_VALUE, which is derived from it at class
     * initialization.
     */
    public static final String CURRENT_API_VERSION = VERSION_5;

    /**
     * ApiCreate and CreateServerObject write 'X-API-Version', '0.5', 'X-Auth-Token' and
     * 'X-Socket-UID' as literals, so editing these constants does not change their requests.
     */
    public static final String HEADER_API_VERSION_NAME = "X-API-Version";
    public static final String HEADER_API_VERSION_VALUE = CURRENT_API_VERSION;
    public static final String HEADER_TOKEN_NAME = "X-Auth-Token";
    public static final String HEADER_TIMESTAMP = "X-Client-Date";

    public static final java.lang.String PARAM_AGENT_VALUE = "android";
    public static final String HEADER_SOCKET_UID = "X-Socket-UID";
    public static final String NOTIFICATION = API_URL + "/notifications";

}
