/*
 * Builds each screen with Robolectric the way its caller opens it, through the same intents and
 * factory methods. It checks which fragment the screen hosts, what it starts next, and that back
 * or exit finishes it. hosted, bindSocketService and next are static, and freshBillingManager is a
 * public @Before method, so the other test classes in this package call them directly. Screens
 * that read a current user get a user id in preferences, and where needed a user row in the
 * provider, before they are created.
 */
package com.obtato.pop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.service.SocketService;
import com.obtato.pop.ui.fragment.EditProfileFragment;
import com.obtato.pop.ui.fragment.EntryFragment;
import com.obtato.pop.ui.fragment.ForgetPasswordFragment;
import com.obtato.pop.ui.fragment.MockupGridFragment;
import com.obtato.pop.ui.fragment.NotificationFragment;
import com.obtato.pop.ui.fragment.PlansBillingFragment;
import com.obtato.pop.ui.fragment.PlansDetailFragment;
import com.obtato.pop.ui.fragment.ProfileFragment;
import com.obtato.pop.ui.fragment.ProjectTabFragment;
import com.obtato.pop.ui.fragment.SignInFragment;
import com.obtato.pop.ui.fragment.SignUpFragment;
import com.obtato.pop.ui.fragment.SupportFragment;
import com.obtato.pop.ui.fragment.WebFragment;
import com.obtato.pop.ui.widget.AnimateImageView;
import com.obtato.pop.ui.widget.LogInSignUpActivity;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.billing.IabManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** The legacy login, home, profile, plan and help screens, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyEntryScreensTest {

    /**
     * Idles the main looper so pending fragment transactions commit, then looks the fragment up by
     * a tag equal to its simple class name. It fails if the fragment is missing or not added, so
     * it works only for screens that tag their fragments that way.
     */
    static Fragment hosted(FragmentActivity activity, Class<?> fragmentClass) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        assertNotNull(fragmentClass.getSimpleName() + " not attached", fragment);
        assertTrue(fragment.isAdded());
        return fragment;
    }

    /** The home screen binds the socket service; under Robolectric its binder is handed over here. */
    static void bindSocketService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created through its controller, and the binder from its onBind is
        // registered for the SocketService component. A later bindService from an activity
        // therefore receives this binder.
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                socket.get().onBind(new Intent(app, SocketService.class)));
    }

    /**
     * Takes the next started intent from the shadow's queue, so each call uses up one start; it
     * fails when nothing has been started.
     */
    static String next(FragmentActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent.getComponent().getClassName();
    }

    /** IabManager keeps one instance, with the first context it saw, for the whole JVM. */
    @Before
    public void freshBillingManager() throws Exception {
        // Sets the private static mInstance to null by reflection, so the next use builds a new
        // manager; the field name here must match the one in IabManager.
        Field instance = IabManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void expiredPlanIsAnnouncedOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "User");
        user.put("plan", "basic");
        user.put("prev_plan", "free");
        // A due date one day (86400000 ms) in the past puts the basic membership already past due;
        // home must then show EXPIRE_ALREADY formatted with "basic".
        user.put("membership_due", System.currentTimeMillis() - 86400000L);
        app.getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        bindSocketService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle lets the home screen's loading finish, so the warning dialog is showing before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no plan warning", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.EXPIRE_ALREADY, "basic"), dialog.getContentView().getText().toString());
    }

    @Test
    public void entryShowsLoginAndTrialGoesHome() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        hosted(entry, EntryFragment.class);
        // The first launch shows the tutorial once.
        assertEquals(TutorialActivity.class.getName(), next(entry));

        // The tutorial intent was already taken by next above, so the next call returns the intent
        // this click starts.
        entry.findViewById(R.id.trial).performClick();
        // The trial path signs in as trial-user without an account.
        assertEquals("trial-user", PreferenceUtils.getStringSharePreference(entry,
                "com.obtato.pop.pref.CURRENT_USER_ID"));
        assertEquals(MainActivity.class.getName(), next(entry));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginBackgroundPansOneSegmentAtATimeAndTakesANewPicture() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AnimateImageView background = (AnimateImageView) entry.findViewById(R.id.image);
        // animationSet is private in AnimateImageView and is read by reflection, so its name must
        // follow that field.
        AnimationSet pan = ReflectionHelpers.getField(background, "animationSet");
        // halfway through the first pan the picture is centred
        Transformation at = new Transformation();
        // Samples the pan 20 * 1000 ms after its start; the matrix's MTRANS_X and MTRANS_Y must
        // both be 0 within 0.01.
        pan.getTransformation(pan.getStartTime() + 20 * 1000, at);
        float[] values = new float[9];
        at.getMatrix().getValues(values);
        assertEquals(0, values[Matrix.MTRANS_X], 0.01);
        assertEquals(0, values[Matrix.MTRANS_Y], 0.01);

        // a picture of the same size is laid out again, so the pan draws it
        background.setImageResource(R.drawable.background_login);
        // isLayoutRequested is true only if setImageResource asked for a new layout, even though
        // the size did not change.
        assertTrue(background.isLayoutRequested());
    }

    @Test
    public void logInOffersPasswordResetAndBackReturnsToLogIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogInSignUpActivity.class)
                .putExtra("data.go_log_in", true);
        LogInSignUpActivity activity = Robolectric.buildActivity(LogInSignUpActivity.class, intent).setup().get();
        hosted(activity, SignInFragment.class);

        activity.findViewById(R.id.forget_password).performClick();
        hosted(activity, ForgetPasswordFragment.class);

        // The first back pops ForgetPasswordFragment, and the idle lets that pop commit, so
        // SignInFragment is found again. The second back has nothing left to pop, so it finishes
        // the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        hosted(activity, SignInFragment.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpOpensFromTheGuestDrawerItem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogInSignUpActivity.class)
                .putExtra("data.go_sign_up", true);
        LogInSignUpActivity activity = Robolectric.buildActivity(LogInSignUpActivity.class, intent).setup().get();
        // This extra opens straight on SignUpFragment with nothing on the back stack, so one back
        // finishes.
        hosted(activity, SignUpFragment.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsProjectsAndProfileCloses() {
        // The home screen binds the socket service while it is created, so the binder must be
        // registered first.
        bindSocketService();
        PreferenceUtils.setStringSharePreference(RuntimeEnvironment.getApplication(),
                "com.obtato.pop.pref.CURRENT_USER_ID", "trial-user");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        hosted(main, ProjectTabFragment.class);

        // ProfileActivity is built from an intent that the running MainActivity creates, not from
        // a click.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(main)).setup().get();
        hosted(profile, ProfileFragment.class);
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void plansListAndPurchaseHostTheirFragments() {
        // The plan screens read the current user's plan, so a user row on the free plan is
        // inserted first.
        PreferenceUtils.setStringSharePreference(RuntimeEnvironment.getApplication(),
                "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "User");
        user.put("plan", "free");
        user.put("prev_plan", "free");
        user.put("membership_due", 0L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        PlansListActivity list = Robolectric.buildActivity(PlansListActivity.class,
                PlansListActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();
        hosted(list, PlansBillingFragment.class);
        Intent purchase = shadowOf(list).getNextStartedActivity();
        assertEquals(PlansPurchaseActivity.class.getName(), purchase.getComponent().getClassName());

        PlansPurchaseActivity detail = Robolectric.buildActivity(PlansPurchaseActivity.class, purchase).setup().get();
        hosted(detail, PlansDetailFragment.class);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void helpOpensForEveryScreenThatAsksForIt() {
        // Each class is passed to HelpActivity.newIntent as the caller, and every one must give a
        // help screen whose exit button finishes it.
        Class<?>[] callers = {MockupGridFragment.class, ProfileFragment.class,
                com.obtato.pop.ui.fragment.ProjectListFragment.class,
                com.obtato.pop.ui.fragment.MockupContentFragment.class,
                com.obtato.pop.ui.fragment.CommentsFragment.class,
                com.obtato.pop.ui.fragment.ProjectOverviewFragment.class, PlaybackActivity.class};
        for (Class<?> caller : callers) {
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                    HelpActivity.newIntent(RuntimeEnvironment.getApplication(), caller)).setup().get();
            help.findViewById(R.id.exit).performClick();
            assertTrue(caller.getSimpleName(), help.isFinishing());
        }
    }

    @Test
    public void drawerSwitchesToNotificationsAndSupport() {
        PreferenceUtils.setStringSharePreference(RuntimeEnvironment.getApplication(),
                "com.obtato.pop.pref.CURRENT_USER_ID", "trial-user");
        bindSocketService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // For a trial user, drawer positions 1 and 3 swap the main container to
        // NotificationFragment and then SupportFragment, and each swap is checked by tag.
        drawer.performItemClick(null, 1, 1);
        hosted(main, NotificationFragment.class);
        drawer.performItemClick(null, 3, 3);
        hosted(main, SupportFragment.class);
    }

    @Test
    public void tutorialSkipAndEditProfileAndWebPage() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Skip finishes the tutorial, and its activity is then used only as the context for the
        // next two intents.
        tutorial.findViewById(R.id.skip).performClick();
        assertTrue(tutorial.isFinishing());

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                EditProfileActivity.newIntent(tutorial, "about", "Name", "a@b.c", null)).setup().get();
        hosted(edit, EditProfileFragment.class);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        // A loopback URL is passed, and only the hosted WebFragment is checked; nothing about the
        // page is asserted.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                WebActivity.newIntent(tutorial, "http://127.0.0.1/")).setup().get();
        hosted(web, WebFragment.class);
    }
}
