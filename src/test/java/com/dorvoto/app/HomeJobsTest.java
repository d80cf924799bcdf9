/*
 * Exercises HomeActivity under Robolectric against a database that setUp empties and refills with
 * two projects, Holiday and Market. Helpers find a tab's fragment through nested fragment managers
 * and wait until its RecyclerView shows the expected row count. Footer tabs are selected by
 * clicking their views. Most outcomes are read from the intents the activity starts, from the
 * DAOs, from preferences, or from toasts. The final test drives PopWelcomeActivity on its own
 * through a legacy email preference.
 */
package com.dorvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorvoto.app.AppJobsTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.HomeProjectsFragment;
import com.dorvoto.app.activities.HomeSharedFragment;
import com.dorvoto.app.activities.PlayActivity;
import com.dorvoto.app.activities.PopWelcomeActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** HomeActivity's jobs: own and shared project lists, search, delete mode, settings, sign-out; the migration welcome. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private Application app;
    private DbHelper db;
    /**
     * Both projects are recreated in every setUp, so their uuids change between tests.
     */
    private Project holiday;
    private Project market;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = DbHelper.get(app);
        db.clearAll(); // the helper outlives each test
        holiday = db.getProjectDao().createAndInsertNewProject("Holiday", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        market = db.getProjectDao().createAndInsertNewProject("Market", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
    }

    /**
     * Searches depth-first, descending into child fragment managers so fragments nested inside a
     * tab's pager are found.
     */
    private static Fragment find(FragmentManager fm, Class<?> c) {
        for (Fragment f : fm.getFragments()) {
            if (c.isInstance(f)) return f;
            // A fragment without a host is skipped, because asking it for its child fragment
            // manager would throw.
            Fragment inner = f.getHost() != null ? find(f.getChildFragmentManager(), c) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The project list of the given tab, once it shows count items. */
    private static RecyclerView list(HomeActivity home, Class<?> tab, int count) throws Exception {
        // The tab's fragment is created asynchronously, so it is awaited before its view is read.
        idleUntil(() -> find(home.getSupportFragmentManager(), tab) != null);
        final RecyclerView list = (RecyclerView) find(home.getSupportFragmentManager(), tab)
                .getView().findViewById(R.id.project_list);
        // getChildCount counts laid-out rows, so this waits until the list has bound exactly count
        // items.
        idleUntil(() -> list.getChildCount() == count);
        assertEquals(count, list.getChildCount());
        return list;
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The view of the footer tab at this index (1 Explore, 2 Print, 3 Settings), whose fragment is of this class. */
    static View tab(HomeActivity home, int index, Class<?> fragment) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0)).getChildAt(index).performClick();
        // Runs the fragment switch the click posted before the tab's fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return find(home.getSupportFragmentManager(), fragment).getView();
    }

    private static View settingsTab(HomeActivity home) {
        // Index 3 is the settings tab.
        return tab(home, 3, com.dorvoto.app.activities.HomeSettingsFragment.class);
    }

    @Test
    public void searchNarrowsMyProjectsAndATapOpensTheProject() throws Exception {
        HomeActivity home = home();
        RecyclerView list = list(home, HomeProjectsFragment.class, 2);

        shadowOf(home).clickMenuItem(R.id.action_search);
        ((TextView) home.findViewById(R.id.searchView)).setText("holi");
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).performClick();
        // Tapping a row of the user's own projects opens ProjectActivity with that project's uuid.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(holiday.uuid, next.getStringExtra("project-uid"));
    }

    @Test
    public void sharedProjectOpensInThePlayer() throws Exception {
        Project shared = db.getProjectDao().queryForId(market.uuid);
        // Setting projectCategory to 1 moves Market into the shared tab, whose list then holds
        // exactly one row.
        shared.projectCategory = 1;
        db.getProjectDao().update(shared);
        HomeActivity home = home();

        RecyclerView list = list(home, HomeSharedFragment.class, 1);
        list.getChildAt(0).performClick();

        // Shared projects open in the player rather than in the editor.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(market.uuid, next.getStringExtra("project-uid"));
    }

    @Test
    public void projectPickedInDeleteModeIsDeleted() throws Exception {
        HomeActivity home = home();
        RecyclerView list = list(home, HomeProjectsFragment.class, 2);

        shadowOf(home).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // Each row's tag holds its Project, so the test learns which one it picked.
        Project picked = (Project) list.getChildAt(0).getTag();
        list.getChildAt(0).performClick();
        for (View v : home.getWindow().getDecorView().getTouchables()) {
            // the delete button of the action mode bar, not the one of the toolbar
            if (v.getId() == R.id.action_delete && v.getParent().getParent() instanceof ActionBarContextView) {
                v.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(db.getProjectDao().queryForId(picked.uuid));
        // Only the picked project is deleted; the other one remains.
        assertNotNull(db.getProjectDao().queryForId(picked.uuid.equals(holiday.uuid) ? market.uuid : holiday.uuid));
    }

    @Test
    public void settingsSwitchesStoreTheirPreferencesAndClearTheCache() throws Exception {
        HomeActivity home = home();
        View settings = settingsTab(home);
        // The values before clicking are read first, so the test passes whatever the preferences
        // held.
        boolean camera = AppPreferences.useDeviceCamera(app);
        boolean optimise = AppPreferences.optimizeImageSizes(app);

        settings.findViewById(R.id.settings_device_camera).performClick();
        settings.findViewById(R.id.settings_optimize_images).performClick();

        assertEquals(!camera, AppPreferences.useDeviceCamera(app));
        assertEquals(!optimise, AppPreferences.optimizeImageSizes(app));

        settings.findViewById(R.id.settings_clear_cache).performClick();
        final String cleared = home.getString(R.string.settings_toast_cache_cleared);
        // Clearing the cache reports through a toast, which may be posted later, so the looper is
        // run until it appears.
        idleUntil(() -> cleared.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(cleared, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInFromSettingsWithLocalChangesShowsTheFirstSyncDialog() {
        HomeActivity home = home();
        settingsTab(home).findViewById(R.id.settings_sign_in).performClick();
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(SignInEmailActivity.class.getName(), signIn.getComponent().getClassName());

        // Hands the settings screen a successful sign-in result.
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The two projects setUp made count as local changes, so a "first-sync" dialog is shown.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("first-sync"));
    }

    @Test
    public void signOutEmptiesTheDatabaseAndDropsTheToken() throws Exception {
        // A stored token makes the app count as signed in before the settings tab is opened.
        RestApi.get(app).setMarvelToken("t1");
        HomeActivity home = home();
        settingsTab(home).findViewById(R.id.settings_sign_out).performClick();
        // Sign-out finishes when the projects are gone and its progress fragment has been
        // dismissed.
        idleUntil(() -> db.getProjectDao().queryForAll().isEmpty()
                && home.getSupportFragmentManager().findFragmentByTag("sign-out-progress") == null);

        assertTrue(db.getProjectDao().queryForAll().isEmpty());
        // The token preference, kept in a file named "token", no longer holds a value.
        assertNull(app.getSharedPreferences("token", 0).getString("token", null));
    }

    @Test
    public void migrationWelcomeAcceptsTermsAndCarriesTheLegacyEmail() {
        // commit writes the legacy email at once, before the welcome screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.obtato.pop.pref.EMAIL", "old@example.com").commit();
        PopWelcomeActivity welcome = Robolectric.buildActivity(PopWelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.button_continue).performClick();

        assertTrue(AppPreferences.isPopMigrationTermsAccepted(app));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("old@example.com", next.getStringExtra("email-address"));
        // The flag asks HomeActivity to start with the first-time sign-in, using the carried
        // email.
        assertTrue(next.getBooleanExtra("show-firsttime-signin", false));
        assertTrue(welcome.isFinishing());
    }
}
