// Stand-in for the Intercom support-chat SDK (io.intercom.android.sdk.Intercom): no network, no chat;
// registering a user does nothing.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    private Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void registerUnidentifiedUser() {
    }

    public void reset() {
    }
}
