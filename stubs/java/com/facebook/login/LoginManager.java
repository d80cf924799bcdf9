// Stand-in for the Facebook SDK 4.x LoginManager (com.facebook.login.LoginManager): a sign-in service
// with no network and no login screen. A login completes at once as the stand-in's one local identity
// and is handed to the registered callback.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken.logInStandInUser();
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
    }
}
