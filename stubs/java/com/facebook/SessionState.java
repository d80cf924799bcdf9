// Stand-in for the Facebook SDK 3.x SessionState (com.facebook.SessionState).
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED
}
