package com.obtato.pop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;

import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;

import idv.jason.lib.imagemanager.ImageManager;

/**
 * The application of the legacy screens: it starts a signed-in session and ends it, and hands
 * out the image loader they share.
 */
public class Pop extends Application {

    /**
     * Called once a user has signed in (or signed up): gives this client the socket id that it
     * sends with its REST calls and by which it recognises its own changes coming back over the
     * socket.
     */
    public void initialize() {
        if (PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.SOCKET_ID") == null) {
            PreferenceUtils.setStringSharePreference(this, "com.obtato.pop.pref.SOCKET_ID", StringUtils.genUUID());
        }
    }

    public void onLoggedIn() {
        initialize();
    }

    /**
     * Ends the session: removes the user's account, the local data (hence the check for unsynced
     * changes before logging out) and forgets the user, token and email.
     */
    public static void logOut(Context context) {
        Account account = SyncUtils.getCurrentUserAccount(context);
        if (account != null) {
            AccountManager.get(context).removeAccount(account, null, null);
        }
        DatabaseUtils.clearDatabase(context);
        PreferenceUtils.setStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID", null);
        PreferenceUtils.setStringSharePreference(context, "com.obtato.pop.pref.TOKEN", null);
        PreferenceUtils.setStringSharePreference(context, "com.obtato.pop.pref.EMAIL", null);
    }

    public void logout(Context context) {
        logOut(context);
    }

    public ImageManager getImageManager() {
        return ImageManager.getInstance(this);
    }

    public ImageManager getImageLoader() {
        return getImageManager();
    }
}
