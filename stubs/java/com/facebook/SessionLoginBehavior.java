// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (com.facebook.SessionLoginBehavior).
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
