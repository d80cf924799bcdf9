// Stand-in for the Facebook SDK 4.x FacebookCallback (com.facebook.FacebookCallback).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
