/*
 * Checks AccountAuthenticator's two entry points under Robolectric. addAccount answers with an
 * intent that opens EntryActivity for sign-in. getAuthToken returns whatever token AccountManager
 * holds for an existing account. The test adds the account and sets its token through
 * AccountManager itself, so it can check the reply both before and after a token exists.
 */
package com.obtato.pop.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.obtato.pop.ui.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system asks the authenticator for a new account or for the stored token of a signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    @Test
    public void newAccountSignsInAndSignedInAccountHandsOutItsToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountAuthenticator authenticator = new AccountAuthenticator(app);

        Intent signIn = authenticator.addAccount(null, "in.obtato.pop", "full_access", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(EntryActivity.class.getName(), signIn.getComponent().getClassName());

        // what LoginTask stores after a sign-in
        Account account = new Account("ann@localhost", "in.obtato.pop");
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        // The account exists but has no token yet. The returned bundle is not null but holds no
        // KEY_AUTHTOKEN.
        Bundle none = authenticator.getAuthToken(null, account, "full_access", null);
        assertNull(none.getString(AccountManager.KEY_AUTHTOKEN));
        AccountManager.get(app).setAuthToken(account, "full_access", "t0k3n");
        Bundle token = authenticator.getAuthToken(null, account, "full_access", null);
        assertEquals("t0k3n", token.getString(AccountManager.KEY_AUTHTOKEN));
        // Besides the token, the reply names the account it belongs to.
        assertEquals("ann@localhost", token.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
