// Stand-in for the Facebook SDK 4.x AccessToken (com.facebook.AccessToken). The stand-in sign-in service
// knows one local identity: each login makes up a fresh token for the user id below.
package com.facebook;

import java.util.UUID;

public final class AccessToken {
    static final String STAND_IN_USER_ID = "100000000000001";

    private static AccessToken current;

    private final String token;
    private final String userId;

    private AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** Makes up the token of a new login of the stand-in identity and makes it the current one. */
    public static synchronized AccessToken logInStandInUser() {
        current = new AccessToken("stand-in-" + UUID.randomUUID(), STAND_IN_USER_ID);
        return current;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
