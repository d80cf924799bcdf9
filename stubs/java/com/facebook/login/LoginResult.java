// Stand-in for the Facebook SDK 4.x LoginResult (com.facebook.login.LoginResult); its callers read the
// login from AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
