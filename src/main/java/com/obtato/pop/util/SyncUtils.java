/*
 * Builds sync request bundles and submits them through ContentResolver.requestSync. Each public
 * method puts an integer under "com.obtato.pop.sync.SYNC_TARGET" plus the ids that target needs,
 * then passes the bundle to requestSync. requestSync adds a generated sync id and the expedited,
 * manual and ignore-backoff flags. Requests are only issued when an account of type
 * "in.obtato.pop" exists whose name equals the email saved in preferences.
 */
package com.obtato.pop.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class SyncUtils {

    /**
     * Request a sync without a specific target
     */
    public static void defaultSync(Context context) {
        // The bundle carries no SYNC_TARGET key, and unlike the other methods the generated sync
        // id is discarded.
        Bundle settingsBundle = new Bundle();
        requestSync(context, settingsBundle);
    }

    /**
     * Sync User info data
     */
    public static String syncUser(Context context) {
        String stringSyncId = null;

        String CURRENT_USER_ID = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // Trial users get no request and a null result, whereas every other method returns an id
        // even when no request is sent.
        if (!"trial-user".equals(CURRENT_USER_ID)) {
            Bundle syncBundle = new Bundle();
            syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 8);
            syncBundle.putString("com.obtato.pop.data.USER_ID", CURRENT_USER_ID);

            stringSyncId = requestSync(context, syncBundle);
        }

        return stringSyncId;
    }

    /**
     * Sync project list
     */
    public static String syncProjectList(Context context) {
        Bundle syncBundle = new Bundle();
        // Only the target is set; no user or project id is added for the project list.
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 3);

        return requestSync(context, syncBundle);
    }

    /**
     * Sync comments for a mockup
     */
    public static String syncComments(Context context, String projectClientId, String mockupClientId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 6);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);

        return requestSync(context, syncBundle);
    }

    /**
     * Sync the whole project
     */
    public static String syncProjectFull(Context context, String projectClientId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 4);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);

        return requestSync(context, syncBundle);
    }

    /**
     * Fetch notification data from server
     */
    public static String syncNotification(Context context) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 7);

        return requestSync(context, syncBundle);
    }

    /**
     * Fetch project data from server
     */
    public static String fetchProject(Context context, String projectServerID) {
        // The fetch methods identify the record by its server id, while the delete methods use
        // client ids.
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 13);
        syncBundle.putString("com.obtato.pop.data.PROJECT_SERVER_ID", projectServerID);

        return requestSync(context, syncBundle);
    }

    /**
     * Delete local data of project
     */
    public static String deleteLocalProject(Context context, String clientId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 14);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", clientId);

        return requestSync(context, syncBundle);
    }

    /**
     * Fetch mockup data from server
     */
    public static String fetchMockup(Context context, String serverId, String projectServerId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 9);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_SERVER_ID", serverId);
        syncBundle.putString("com.obtato.pop.data.PROJECT_SERVER_ID", projectServerId);

        return requestSync(context, syncBundle);
    }

    /**
     * Delete local data of mockup
     */
    public static String deleteLocalMockup(Context context, String projectClientId, String mockupClientId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 12);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);

        return requestSync(context, syncBundle);
    }

    /**
     * Fetch element data from server
     */
    public static String fetchElement(Context context, String mockupServerId, String elementServerId, String projectId, String mockupId) {
        // Passes the mockup and element server ids together with the project and mockup client
        // ids; fetchComment follows the same pattern with a comment server id.
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 10);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_SERVER_ID", mockupServerId);
        syncBundle.putString("com.obtato.pop.data.ELEMENT_SERVER_ID", elementServerId);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupId);

        return requestSync(context, syncBundle);
    }

    /**
     * Delete local data of element
     */
    public static String deleteLocalElement(Context context, String projectClientId,
                                            String mockupClientId, String elementClientdId) {
        Bundle syncBundle = new Bundle();
        // Uses all three client ids of the element's parent chain, as deleteLocalComment does with
        // a comment id.
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 11);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);
        syncBundle.putString("com.obtato.pop.data.ELEMENT_CLIENT_ID", elementClientdId);

        return requestSync(context, syncBundle);
    }

    /**
     * Fetch comment data from server
     */
    public static String fetchComment(Context context, String mockupServerId,
                                          String commentServerId, String projectClientId, String mockupClientId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 15);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_SERVER_ID", mockupServerId);
        syncBundle.putString("com.obtato.pop.data.COMMENT_SERVER_ID", commentServerId);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);

        return requestSync(context, syncBundle);
    }

    /**
     * Delete local data of comment
     */
    public static String deleteLocalComment(Context context, String projectClientId,
                                            String mockupClientId, String commentClientdId) {
        Bundle syncBundle = new Bundle();
        syncBundle.putInt("com.obtato.pop.sync.SYNC_TARGET", 16);
        syncBundle.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
        syncBundle.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);
        syncBundle.putString("com.obtato.pop.data.COMMENT_CLIENT_ID", commentClientdId);

        return requestSync(context, syncBundle);
    }

    /**
     * Request sync on a particular data
     * @param context current context
     * @param settingsBundle the sync target key tells what to sync
     * @return the ID of sync job, also generated when no account is signed in
     */
    private static String requestSync(Context context, Bundle settingsBundle) {
        Account account = SyncUtils.getCurrentUserAccount(context);
        // The id is generated before the account check, so callers always get a non-null id even
        // when nothing is queued; a non-null result does not prove that a sync was requested.
        String syncId = StringUtils.genUUID();
        if (account != null) {
            // The id travels in the same bundle that is handed to the framework with the request.
            settingsBundle.putString("com.obtato.pop.sync.SYNC_ID", syncId);

            // These extras mark the request as manual and expedited and ignore any backoff for it.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, true);
            context.getContentResolver();

            // "in.obtato.pop" is passed here as the authority, and the same string is the account
            // type searched in getAccountByName.
            ContentResolver.requestSync(account, "in.obtato.pop", settingsBundle);
        }

        return syncId;
    }

    public static Account getCurrentUserAccount(Context context) {
        Account account = null;

        // An empty or missing email yields null without touching AccountManager, which makes
        // requestSync skip the request.
        String CURRENT_USER_EMAIL = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.EMAIL");
        if (!TextUtils.isEmpty(CURRENT_USER_EMAIL)) {
            AccountManager am = AccountManager.get(context);
            account = getAccountByName(am, CURRENT_USER_EMAIL);
        }

        return account;
    }

    private static Account getAccountByName(AccountManager am, String name) {
        Account result = null;

        // Returns the first account of this type whose name equals the given name exactly, with
        // case counting; returns null if none matches.
        Account[] accounts = am.getAccountsByType("in.obtato.pop");
        for (Account account : accounts) {
            if (account.name.equals(name)) {
                result = account;
                break;
            }
        }
        return result;
    }
}
