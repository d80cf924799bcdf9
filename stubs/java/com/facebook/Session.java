// Stand-in for the Facebook SDK 3.x Session (com.facebook.Session): a sign-in service with no network and
// no login screen. Opening a session completes at once as the stand-in's one local identity
// (AccessToken's user id, with a made-up token) and reports OPENED to the request's callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.List;

public class Session implements Serializable {
    private static final long serialVersionUID = 1L;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private String userId;

    private Session() {
    }

    public void openForRead(OpenRequest request) {
        AccessToken token = AccessToken.logInStandInUser();
        accessToken = token.getToken();
        userId = token.getUserId();
        state = SessionState.OPENED;
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }

    /** No login screen was started, so no result is this session's to handle. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    String getUserId() {
        return userId;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }
}
