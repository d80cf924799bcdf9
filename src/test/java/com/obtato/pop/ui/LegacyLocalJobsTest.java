/*
 * Seeds the content provider through DatabaseUtils and direct inserts, then opens a screen. It
 * performs a click or calls a listener held in a private field, and reads the stored rows back to
 * check what the action left. setUp resets the IabManager instance and registers the SocketService
 * binder before each test. start records every controller so that closeScreens can pause, stop and
 * destroy them all afterwards. Loaders deliver later, so until polls loaded state with a 5 s
 * deadline, and field reads private members by reflection; every test sets CURRENT_USER_ID before
 * opening a screen.
 */
package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyEntryScreensTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.fragment.CommentsFragment;
import com.obtato.pop.ui.fragment.EditProfileFragment;
import com.obtato.pop.ui.fragment.MockupContentDetailFragment;
import com.obtato.pop.ui.fragment.MockupContentFragment;
import com.obtato.pop.ui.fragment.MockupGridFragment;
import com.obtato.pop.ui.fragment.NotificationFragment;
import com.obtato.pop.ui.fragment.PlansDetailFragment;
import com.obtato.pop.ui.fragment.ProjectListFragment;
import com.obtato.pop.ui.fragment.ProjectOverviewFragment;
import com.obtato.pop.ui.fragment.ProjectTabFragment;
import com.obtato.pop.ui.widget.DragSortHeaderGridView;
import com.obtato.pop.ui.widget.ElementGestureListener;
import com.obtato.pop.ui.widget.ElementView;
import com.obtato.pop.ui.widget.HotspotViewGroup;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.billing.IabManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The legacy screens' local data jobs: what a click leaves in the database. */
@RunWith(RobolectricTestRunner.class)
public class LegacyLocalJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The same reflective reset of IabManager.mInstance as in LegacyEntryScreensTest, then the
        // socket binder is registered, so any screen here that binds the service gets it.
        Field instance = IabManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LegacyEntryScreensTest.bindSocketService();
    }

    /**
     * Every controller made by start, kept in creation order so closeScreens can tear each one
     * down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen; each is closed after the test so its loaders stop with it. */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so its fragments and loaders
        // begin before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Each screen is destroyed in the order it was started, which stops its loaders; the final
        // idle runs what they posted before the next test.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same polling as in LegacyAccountJobsTest, with a 5 s deadline: it checks every 20 ms and
     * idles the main looper before each check.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the column of the first matching row, or null when nothing matches; the cursor is
     * closed in every case.
     */
    private String one(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Looks for the field among the declared fields of the object's class and then of each
     * superclass in turn, so a field a base class declares is found too. Once getSuperclass
     * returns null above Object, it rethrows the last NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Puts project client id p1 on the intent, the project every test here seeds.
     */
    private static Intent projectIntent(Intent intent) {
        return intent.putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", "p1");
    }

    /** The mockup editor of project p1, once its pager shows the first mockup. */
    private MockupContentFragment openEditor() throws Exception {
        // The editor is created for project p1 with a data_request_code of 3 in the intent.
        MockupContentActivity mockups = start(MockupContentActivity.class,
                MockupContentActivity.createIntent(app, "p1", 0).putExtra("data_request_code", 3));
        final MockupContentFragment editor =
                (MockupContentFragment) hosted(mockups, MockupContentFragment.class);
        // getCurrentMockupId throws NullPointerException until the pager's data has loaded, so
        // that exception counts as not ready yet rather than failing the test.
        until(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    return editor.getCurrentMockupId() != null;
                } catch (NullPointerException notYetLoaded) {
                    return false;
                }
            }
        });
        return editor;
    }

    /** The floating action bar a screen keeps in a popup window. */
    private static View bar(Fragment fragment) throws Exception {
        // mBottomActionBar is a private PopupWindow, and its buttons are found by id in its
        // content view; the name must match the field in the fragment or one of its base classes.
        return ((PopupWindow) field(fragment, "mBottomActionBar")).getContentView();
    }

    private static void pick(int item) {
        // Clicks a row of the newest MaterialDialog's list; the row view is built from the adapter
        // and passed along with position and id both equal to item.
        ListView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(item, null, options), item, item);
    }

    private void addProject(String clientId, String title) {
        // Every project added here gets the same two sizes, 640 by 1136 and 160 by 284, and the
        // same remaining flags.
        DatabaseUtils.addProject(app, clientId, title, new Point(640, 1136), new Point(160, 284),
                "android", null, null, true, true, false);
    }

    @Test
    public void guestCreatesAProjectUntilTheTrialLimit() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "trial-user");
        // p0 already exists for the guest, so Shop becomes the second project and the next add
        // reaches the limit.
        addProject("p0", "Sample");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Fragment tabs = hosted(main, ProjectTabFragment.class);
        // The first child fragment of the tab host is the project list whose bar holds the add
        // button.
        ProjectListFragment list = (ProjectListFragment) tabs.getChildFragmentManager().getFragments().get(0);

        bar(list).findViewById(R.id.add_project).performClick();
        // The name dialog is found by its simple class name, as hosted expects.
        DialogFragment name = (DialogFragment) hosted(main,
                com.obtato.pop.ui.DialogFragment.CreateProjectDialogFragment.class);
        ((EditText) name.getView().findViewById(R.id.edit_text)).setText("Shop");
        name.getView().findViewById(R.id.ok).performClick();

        Intent content = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectContentActivity.class.getName(), content.getComponent().getClassName());
        // The new project's client id is read from the ProjectContentActivity intent the OK click
        // starts, then used to read the stored row.
        String id = content.getStringExtra("com.obtato.pop.data.PROJECT_CLIENT_ID");
        assertEquals("Shop", one(PopContract.Projects.buildProjectUri(id), "title"));
        assertEquals("trial-user", one(PopContract.Projects.buildProjectUri(id), "user_id"));

        // a guest keeps two projects: the third is refused with the upgrade prompt
        shadowOf(Looper.getMainLooper()).idle();
        // The third add shows OVER_LIMIT_PROJECT instead of the name dialog.
        bar(list).findViewById(R.id.add_project).performClick();
        MaterialDialog limit = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.OVER_LIMIT_PROJECT), limit.getContentView().getText().toString());
        // Nothing is started once the limit is hit; the earlier intent was already taken from the
        // queue above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void overviewRenamesRefusesADuplicateAndDeletes() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        addProject("p2", "Blog");
        Intent intent = new Intent(app, ProjectOverviewActivity.class)
                .putExtra("data_project_id", "p1").putExtra("data_state", 1);
        ProjectOverviewActivity overview = start(ProjectOverviewActivity.class, intent);
        final Fragment fragment = hosted(overview, ProjectOverviewFragment.class);
        // Waits until the private mProject is loaded with title Shop, so the title field is filled
        // before editing starts.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Shop".equals(field(field(fragment, "mProject"), "title"));
            }
        });
        EditText title = (EditText) overview.findViewById(R.id.edit_title);

        // Renaming p1 to Blog, which p2 already uses, is refused, and the row keeps Shop.
        shadowOf(overview).clickMenuItem(R.id.menu_project_overview_edit);
        title.setText("Blog");
        shadowOf(overview).clickMenuItem(R.id.save);
        assertEquals("Shop", one(PopContract.Projects.buildProjectUri("p1"), "title"));

        // A unique title is saved on the click itself, with no idle in between, and edit mode is
        // left.
        title.setText("Shop 2");
        shadowOf(overview).clickMenuItem(R.id.save);
        assertEquals("Shop 2", one(PopContract.Projects.buildProjectUri("p1"), "title"));

        // Delete is reached from edit mode again; confirming it removes the p1 row, so the lookup
        // returns null, and the screen finishes.
        shadowOf(overview).clickMenuItem(R.id.menu_project_overview_edit);
        overview.findViewById(R.id.delete_project).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(one(PopContract.Projects.buildProjectUri("p1"), "title"));
        assertTrue(overview.isFinishing());
    }

    @Test
    public void pickedImagesBecomeMockupsAtTheEndAndDragReorders() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        // One existing mockup m1, and m1 as the project's order string.
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg"}, new String[] {"m1"}, "p1",
                new String[] {"Mockup"}, "fixed", "m1");
        Intent intent = projectIntent(new Intent(app, ProjectContentActivity.class));
        ProjectContentActivity project = start(ProjectContentActivity.class, intent);
        final MockupGridFragment grid = (MockupGridFragment) hosted(project, MockupGridFragment.class);

        // importFromAlbum starts the picker for a result, and the test answers that request with
        // two file URIs through receiveResult.
        project.importFromAlbum();
        Intent picker = shadowOf(project).getNextStartedActivityForResult().intent;
        shadowOf(project).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selected", new String[] {"file:///tmp/a.jpg", "file:///tmp/b.jpg"}));

        // mockups_client_id is a comma-separated order, and the picked images are added after m1
        // in the order they were picked, as m1, a, b.
        String[] order = one(PopContract.Projects.buildProjectUri("p1"), "mockups_client_id").split(",");
        assertEquals(3, order.length);
        assertEquals("m1", order[0]);
        // A mockup's local_image is an image row id, and that row's url is the picked URI.
        String image = one(PopContract.buildMockupUri("p1", order[1]), "local_image");
        assertEquals("file:///tmp/a.jpg", one(PopContract.Images.buildImageUri(image), "url"));
        // The two new mockups must get titles that differ from each other.
        assertFalse(one(PopContract.buildMockupUri("p1", order[1]), "title")
                .equals(one(PopContract.buildMockupUri("p1", order[2]), "title")));

        // dragging the last mockup to the front stores the new order
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The grid's private order array must reach three entries, so it has loaded the
                // imported mockups before the reorder is applied.
                String[] shown = (String[]) field(grid, "mMockupsOrderWithClientId");
                return shown != null && shown.length == 3;
            }
        });
        // The private reorderingListener is called with onReordering(2, 0), without any drag
        // gesture. It moves position 2 to position 0, so m1, a, b becomes b, m1, a, and that order
        // is stored at once.
        DragSortHeaderGridView gridView = (DragSortHeaderGridView) project.findViewById(R.id.gridView);
        ((DragSortHeaderGridView.OnReorderingListener) field(gridView, "reorderingListener")).onReordering(2, 0);
        assertEquals(order[2] + ",m1," + order[1],
                one(PopContract.Projects.buildProjectUri("p1"), "mockups_client_id"));
    }

    @Test
    public void buyingAPlanEndsUnpaidAndThePlanStaysFree() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "User");
        user.put("plan", "free");
        user.put("prev_plan", "free");
        user.put("membership_due", 0L);
        app.getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        PlansPurchaseActivity purchase = start(PlansPurchaseActivity.class,
                PlansPurchaseActivity.createIntent(app, IabManager.Plan.PRO));
        // The purchase screen is created for the PRO plan with a free user row in place.
        hosted(purchase, PlansDetailFragment.class);

        // After the click and one idle, no purchase row exists, the current plan is still FREE,
        // and the screen stays open.
        purchase.findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor bought = app.getContentResolver().query(PopContract.Purchases.CONTENT_URI, null, null, null, null);
        assertEquals(0, bought.getCount());
        bought.close();
        assertEquals(PlanType.FREE, DatabaseUtils.getCurrentPlan(app));
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void editorTapAddsAHotspotThenLinksAndAnimatesIt() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        // Two mockups, Home (m1) and Cart (m2); the editor opens on m1, the first in the order
        // string.
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg", "file:///tmp/m2.jpg"},
                new String[] {"m1", "m2"}, "p1", new String[] {"Home", "Cart"}, "fixed", "m1,m2");
        MockupContentFragment editor = openEditor();
        final MockupContentDetailFragment[] detail = new MockupContentDetailFragment[1];
        // Waits for the child detail fragment of m1 with its view created; if several match, the
        // last one found is kept.
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : editor.getChildFragmentManager().getFragments()) {
                    if (f instanceof MockupContentDetailFragment && f.getView() != null
                            && "m1".equals(((MockupContentDetailFragment) f).getMockupClientId())) {
                        detail[0] = (MockupContentDetailFragment) f;
                    }
                }
                return detail[0] != null;
            }
        });

        // The hotspot group's private groupCallback gets a touch at (10, 10), which stores a new
        // element for m1 at once.
        HotspotViewGroup hotspots = (HotspotViewGroup) detail[0].getView().findViewById(R.id.hotspots);
        ((HotspotViewGroup.HotspotGroupCallback) field(hotspots, "groupCallback")).onTouch(10, 10);
        final Uri elements = PopContract.buildElementsUri("p1", "m1");
        String element = one(elements, "client_id");
        assertNotNull("no hotspot stored", element);

        // LinkToActivity answers with the chosen mockup
        detail[0].onActivityResult(1003, Activity.RESULT_OK,
                new Intent().putExtra("selected", "m2").putExtra("element_id", element));
        // The result with request code 1003 carries the chosen mockup and the element id, and it
        // sets that element's link_to to m2.
        assertEquals("m2", one(PopContract.buildElementUri("p1", "m1", element), "link_to"));

        // the new hotspot takes the focus; the transition picked in the editor is stored on it
        until(new Callable<Boolean>() {
            public Boolean call() {
                return detail[0].getFocusElement() != null;
            }
        });
        // The fade button on the editor's own view stores fade as the transition of the focused
        // hotspot.
        editor.getView().findViewById(R.id.transition_fade).performClick();
        assertEquals("fade", one(PopContract.buildElementUri("p1", "m1", element), "transition"));
    }

    /** Opens the info dialog of the mockup on screen from the editor's bar, once it has loaded. */
    private Fragment mockupInfo(MockupContentFragment editor) throws Exception {
        // center_button on the editor bar opens MockupInfoDialogFragment as a child fragment under
        // that tag; the poll waits for its private mProjectClientId to become p1.
        bar(editor).findViewById(R.id.center_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment info = editor.getChildFragmentManager().findFragmentByTag("MockupInfoDialogFragment");
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "p1".equals(field(info, "mProjectClientId"));
            }
        });
        return info;
    }

    @Test
    public void mockupInfoSavesTitleAndTrimmedTags() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg"}, new String[] {"m1"}, "p1",
                new String[] {"Home"}, "fixed", "m1");
        MockupContentFragment editor = openEditor();

        Fragment info = mockupInfo(editor);
        // The same button is clicked twice. After the first click the fields are filled, and the
        // second click saves them. The tags are stored with the spaces trimmed around each
        // comma-separated item, so " home, start " becomes "home,start".
        View save = info.getView().findViewById(R.id.button_edit_save);
        save.performClick();
        ((EditText) info.getView().findViewById(R.id.mockup_title)).setText("Landing");
        ((EditText) info.getView().findViewById(R.id.tags)).setText(" home, start ");
        save.performClick();

        assertEquals("Landing", one(PopContract.buildMockupUri("p1", "m1"), "title"));
        assertEquals("home,start", one(PopContract.buildMockupUri("p1", "m1"), "tags"));
    }

    @Test
    public void mockupInfoKeepsATitleAnotherMockupHas() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg", "file:///tmp/m2.jpg"},
                new String[] {"m1", "m2"}, "p1", new String[] {"Home", "Cart"}, "fixed", "m1,m2");
        MockupContentFragment editor = openEditor();

        Fragment info = mockupInfo(editor);
        View save = info.getView().findViewById(R.id.button_edit_save);
        // Cart is already the title of m2, so saving it on m1 is refused and Home stays.
        save.performClick();
        ((EditText) info.getView().findViewById(R.id.mockup_title)).setText("Cart");
        save.performClick();

        assertEquals("Home", one(PopContract.buildMockupUri("p1", "m1"), "title"));
    }

    @Test
    public void editedProfileIsSaved() {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "Ann");
        user.put("email", "ann@localhost");
        app.getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        EditProfileActivity edit = start(EditProfileActivity.class,
                EditProfileActivity.newIntent(app, null, "Ann", "ann@localhost", null));
        hosted(edit, EditProfileFragment.class);

        ((EditText) edit.findViewById(R.id.username)).setText("Ann B");
        // Saving from the menu writes the new name to the user-1 row and closes the screen.
        shadowOf(edit).clickMenuItem(R.id.menu_edit_profile_save);

        assertEquals("Ann B", one(PopContract.Users.buildUserUri("user-1"), "name"));
        assertTrue(edit.isFinishing());
    }

    /**
     * Counts the rows matching where and args; a null where counts every row at the URI.
     */
    private int count(Uri uri, String where, String... args) {
        Cursor c = app.getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void copyProjectClonesItsMockupsOnlyUnderThePlanLimit() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "Ann");
        // A limit of 2 with p1 already present leaves room for exactly one copy.
        user.put("max_project_limit", 2);
        app.getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg"}, new String[] {"m1"}, "p1",
                new String[] {"Home"}, "fixed", "m1");
        Intent intent = new Intent(app, ProjectOverviewActivity.class)
                .putExtra("data_project_id", "p1").putExtra("data_state", 1);

        // Two attempts, each on a new overview screen that waits for p1 to load. The first copy
        // makes the second project; the second attempt would make a third, so the count stays at
        // 2.
        for (int attempt = 0; attempt < 2; attempt++) {
            ProjectOverviewActivity overview =
                    start(ProjectOverviewActivity.class, intent);
            final Fragment fragment = hosted(overview, ProjectOverviewFragment.class);
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "Shop".equals(field(field(fragment, "mProject"), "title"));
                }
            });
            overview.findViewById(R.id.copy_project).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the second copy would pass the plan's two projects
        assertEquals(2, count(PopContract.Projects.CONTENT_URI, "user_id=?", "user-1"));
        // The only project other than p1 is the copy, and it must hold one mockup cloned from m1.
        Cursor copy = app.getContentResolver().query(PopContract.Projects.CONTENT_URI,
                new String[] {"client_id"}, "client_id<>?", new String[] {"p1"}, null);
        assertTrue(copy.moveToFirst());
        String copyId = copy.getString(0);
        copy.close();
        assertEquals(1, count(PopContract.buildMockupsUri(copyId), null));
    }

    @Test
    public void tappingAProjectNotificationMarksItReadAndOpensTheProject() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        ContentValues user = new ContentValues();
        user.put("user_id", "user-1");
        user.put("name", "Ann");
        user.put("plan", "free");
        user.put("prev_plan", "free");
        app.getContentResolver().insert(PopContract.Users.CONTENT_URI, user);
        ContentValues note = new ContentValues();
        note.put("client_id", "n1");
        note.put("user_id", "user-1");
        note.put("sender_id", "u2");
        note.put("activity", "project_updated");
        note.put("created_at", "1");
        // subjects_raw names project p1 in JSON, and tapping the row must open that project.
        note.put("subjects_raw", "{\"project\":{\"title\":\"Shop\",\"client_id\":\"p1\"}}");
        app.getContentResolver().insert(PopContract.Notifications.CONTENT_URI, note);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        final Fragment notifications = hosted(main, NotificationFragment.class);
        final ListView list = (ListView) notifications.getView().findViewById(R.id.list);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The list is laid out by hand on each poll, so its single row becomes a child
                // view that can be clicked.
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == 1;
            }
        });

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent project = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectContentActivity.class.getName(), project.getComponent().getClassName());
        assertEquals("p1", project.getStringExtra("com.obtato.pop.data.PROJECT_CLIENT_ID"));
        // Opening the notification stores read_from as android on its row.
        assertEquals("android", one(PopContract.Notifications.buildNotificationUri("n1"), "read_from"));
    }

    @Test
    public void shareScreenTogglesTheProjectPublicAndPrivate() {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        ShareActivity share = start(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("project_client_id", "p1").putExtra("project_state", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // Each toggle writes is_public on the click, stored as the text true or false.
        share.findViewById(R.id.toggle_enable).performClick();
        assertEquals("true", one(PopContract.Projects.buildProjectUri("p1"), "is_public"));
        share.findViewById(R.id.toggle_disable).performClick();
        assertEquals("false", one(PopContract.Projects.buildProjectUri("p1"), "is_public"));
    }

    @Test
    public void replyInACommentThreadIsStoredUnderItsRoot() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg"}, new String[] {"m1"}, "p1",
                new String[] {"Home"}, "fixed", "m1");
        // addComment returns the new root comment's client id, and the thread opens on it at the
        // same point (10, 20).
        String root = DatabaseUtils.addComment(app, "p1", "m1", null, "Bigger button", 10, 20);
        MockupCommentActivity thread = start(MockupCommentActivity.class,
                MockupCommentActivity.createIntent(app, "p1", "m1", root, 10, 20));
        final Fragment comments = hosted(thread, CommentsFragment.class);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // mCommentCount reaches 1 once the root alone has loaded, so the form is ready.
                return ((Integer) field(comments, "mCommentCount")) == 1;
            }
        });

        ((EditText) thread.findViewById(R.id.comment_content)).setText("Done");
        thread.findViewById(R.id.send).performClick();

        // The reply, found by its content, must hold the root's id in parent_client_id.
        Cursor reply = app.getContentResolver().query(PopContract.buildCommentsUri("p1", "m1"),
                new String[] {"parent_client_id"}, "content=?", new String[] {"Done"}, null);
        assertTrue(reply.moveToFirst());
        assertEquals(root, reply.getString(0));
        reply.close();
    }

    @Test
    public void mockupsPickedInTheGridAreDeletedAndLeaveTheOrder() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg", "file:///tmp/m2.jpg",
                "file:///tmp/m3.jpg"}, new String[] {"m1", "m2", "m3"}, "p1", new String[] {"Home", "Cart", "Pay"},
                "fixed", "m1,m2,m3");
        ProjectContentActivity project = start(ProjectContentActivity.class,
                projectIntent(new Intent(app, ProjectContentActivity.class)));
        Fragment grid = hosted(project, MockupGridFragment.class);
        final DragSortHeaderGridView gridView = (DragSortHeaderGridView) project.findViewById(R.id.gridView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Laid out at 480 by 800 on each poll, until all three mockups have child views
                // that can be clicked.
                gridView.layout(0, 0, 480, 800);
                return gridView.getChildCount() == 3;
            }
        });

        // The long click starts selection mode; after the clicks on positions 0 and 2, the delete
        // leaves only m2, so m1 and m3 were the ones picked.
        gridView.getOnItemLongClickListener().onItemLongClick(gridView, gridView.getChildAt(0), 0, 0);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        // The delete action is called on the private action mode callback with its private mode
        // and menu item, and the confirmation dialog is then accepted.
        gridView.performItemClick(gridView.getChildAt(2), 2, 2);
        ((android.support.v7.view.ActionMode.Callback) field(grid, "mActionModeCallback")).onActionItemClicked(
                (android.support.v7.view.ActionMode) field(grid, "mActionMode"),
                (android.view.MenuItem) field(grid, "mDeleteItem"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // m1 and m3 leave both the order string and the mockup rows.
        assertEquals("m2", one(PopContract.Projects.buildProjectUri("p1"), "mockups_client_id"));
        assertEquals(1, count(PopContract.buildMockupsUri("p1"), null));
    }

    @Test
    public void copiedMockupKeepsItsHotspotAndFollowsTheOriginal() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg", "file:///tmp/m2.jpg"},
                new String[] {"m1", "m2"}, "p1", new String[] {"Home", "Cart"}, "fixed", "m1,m2");
        // Element e1 sits on m1 and links to m2 with a fade on tap.
        DatabaseUtils.addElement(app, "e1", 10, 20, 100, 50, "fade", "m2", 2, "tap", "m1", "p1");
        // right_button opens a list of options, and item 0 copies the mockup on screen, m1,
        // putting the copy right after it.
        bar(openEditor()).findViewById(R.id.right_button).performClick();
        pick(0);

        String[] order = one(PopContract.Projects.buildProjectUri("p1"), "mockups_client_id").split(",");
        assertEquals(3, order.length);
        assertEquals("m1", order[0]);
        assertEquals("m2", order[2]);
        // The copy has its own element, and that element's link still points to m2.
        assertEquals("m2", one(PopContract.buildElementsUri("p1", order[1]), "link_to"));
    }

    @Test
    public void imagePickedToReplaceAMockupBecomesItsImage() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg"}, new String[] {"m1"}, "p1",
                new String[] {"Home"}, "fixed", "m1");
        MockupContentFragment editor = openEditor();
        MockupContentActivity mockups = (MockupContentActivity) editor.getActivity();

        bar(editor).findViewById(R.id.right_button).performClick();
        // pick(2) and then pick(1) go through two menus to replace the image; the picker this
        // starts is answered with one URI.
        pick(2);
        pick(1);
        Intent picker = shadowOf(mockups).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(mockups).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selected", new String[] {"file:///tmp/new.jpg"}));

        // m1 keeps its id, and its local_image row now holds the new url.
        String image = one(PopContract.buildMockupUri("p1", "m1"), "local_image");
        assertEquals("file:///tmp/new.jpg", one(PopContract.Images.buildImageUri(image), "url"));
    }

    @Test
    public void playbackFollowsAHotspotOnItsGestureAndBacksOut() throws Exception {
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        addProject("p1", "Shop");
        DatabaseUtils.addMockups(app, new String[] {"file:///tmp/m1.jpg", "file:///tmp/m2.jpg"},
                new String[] {"m1", "m2"}, "p1", new String[] {"Home", "Cart"}, "fixed", "m1,m2");
        // e1 links m1 to m2 on a tap, with no transition.
        DatabaseUtils.addElement(app, "e1", 10, 20, 100, 50, "none", "m2", 2, "tap", "m1", "p1");
        ContentValues size = new ContentValues();
        size.put("w", 640);
        size.put("h", 1136);
        // With no selection, the update gives every image row, m1's and m2's, a width of 640 and a
        // height of 1136.
        app.getContentResolver().update(PopContract.Images.CONTENT_URI, size, null, null);
        final PlaybackActivity playback = start(PlaybackActivity.class, projectIntent(
                new Intent(app, PlaybackActivity.class)).putExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID", "m1"));
        final ViewSwitcher switcher = (ViewSwitcher) playback.findViewById(R.id.switcher);
        final ElementView[] hotspot = new ElementView[1];
        // Waits for an ElementView inside the switcher's current mockup_view, the hotspot drawn
        // for e1.
        until(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup panel = (ViewGroup) switcher.getCurrentView().findViewById(R.id.mockup_view);
                for (int i = 0; i < panel.getChildCount(); i++) {
                    if (panel.getChildAt(i) instanceof ElementView) {
                        hotspot[0] = (ElementView) panel.getChildAt(i);
                    }
                }
                return hotspot[0] != null;
            }
        });
        // The private elementListener is called directly with the hotspot view and a gesture.
        ElementGestureListener gestures = (ElementGestureListener) field(playback, "elementListener");

        // A double tap on a tap-only hotspot shows PLEASE_TAP and does not move; the tap then
        // switches to the panel tagged m2.
        gestures.onGesture(hotspot[0], MockupGesture.DOUBLE_TAP);
        assertEquals(playback.getString(R.string.PLEASE_TAP), ShadowToast.getTextOfLatestToast());
        gestures.onGesture(hotspot[0], MockupGesture.TAP);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "m2".equals(switcher.getCurrentView().findViewById(R.id.mockup_view).getTag());
            }
        });

        // After a hotspot move the first back does not finish playback, and the second one does.
        playback.onBackPressed();
        assertFalse(playback.isFinishing());
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
    }
}
