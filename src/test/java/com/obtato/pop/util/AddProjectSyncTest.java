/*
 * Checks how DatabaseUtils.addProject and logout affect sync. Each test starts from what sign-in
 * leaves behind: an account of type in.obtato.pop, the current user id u1 and the email. One test
 * checks the stored row and the single expedited, manual sync request with no target. The other
 * logs out and checks that the account, user id and projects are gone. It also checks that
 * defaultSync afterwards adds no request.
 */
package com.obtato.pop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;

import com.obtato.pop.Pop;
import com.obtato.pop.provider.PopContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** DatabaseUtils.addProject stores the project and asks the sync layer to upload it now. */
@RunWith(RobolectricTestRunner.class)
public class AddProjectSyncTest {
    private Application app;
    /**
     * The account type equals the sync authority string the tests read the request status under.
     */
    private final Account account = new Account("ann@localhost", "in.obtato.pop");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // what LoginTask leaves behind after a sign-in
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "u1");
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.EMAIL", "ann@localhost");
    }

    @Test
    public void addProjectRequestsAnExpeditedSyncOfTheSignedInAccount() {
        DatabaseUtils.addProject(app, "p1", "Shop", new Point(1080, 1920), new Point(60, 100), "1",
                null, "a shop", true, true, false);

        // The row must hold the title, the current user id u1, and local_changed as the text
        // "true".
        Cursor c = app.getContentResolver().query(PopContract.Projects.buildProjectUri("p1"),
                new String[] {"title", "user_id", "local_changed"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Shop", c.getString(0));
        assertEquals("u1", c.getString(1));
        assertEquals("true", c.getString(2));
        c.close();

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "in.obtato.pop");
        // Exactly one request, made by addProject itself.
        assertEquals(1, status.syncRequests);
        Bundle extras = status.syncExtras;
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        // Each request carries a sync id, whatever its value.
        assertNotNull(extras.getString("com.obtato.pop.sync.SYNC_ID"));
        // no target: the adapter runs only its full upload pass
        assertEquals(0, extras.getInt("com.obtato.pop.sync.SYNC_TARGET", 0));
    }

    @Test
    public void logoutEndsTheSessionSoNothingSyncsAnyMore() {
        DatabaseUtils.addProject(app, "p1", "Shop", new Point(1080, 1920), new Point(60, 100), "1",
                null, "a shop", true, true, false);

        // the app's Application is the legacy one, as MainActivity and EditProfileFragment cast it
        ((Pop) app).logout(app);

        assertEquals(0, AccountManager.get(app).getAccountsByType("in.obtato.pop").length);
        assertNull(PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID"));
        // Logout also deletes every project row; the count is 0.
        Cursor c = app.getContentResolver().query(PopContract.Projects.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // The count stays at 1, the request addProject made, so defaultSync requests nothing once
        // no account is left.
        SyncUtils.defaultSync(app);
        assertEquals(1, ShadowContentResolver.getStatus(account, "in.obtato.pop").syncRequests);
    }
}
