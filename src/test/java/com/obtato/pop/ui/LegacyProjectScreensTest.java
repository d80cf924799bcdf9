/*
 * Drives the project, mockup, comment, playback, share and link screens under Robolectric. Each
 * test runs after a setup that binds the socket service, sets the current user and inserts project
 * p1 with its single mockup m1. Each test builds a screen through setup() from an intent naming
 * those ids and calls its callbacks directly. It then checks what follows: the next started
 * intent, the finishing state, the result, or the rows in the content provider. Loaders deliver on
 * the main looper, so the tests idle it by hand and poll with deadlines.
 */
package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyEntryScreensTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.obtato.pop.R;
import com.obtato.pop.event.StartDropboxSync;
import com.obtato.pop.popapp.data.CommentData;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.fragment.CommentsFragment;
import com.obtato.pop.ui.fragment.LinkToFragment;
import com.obtato.pop.ui.fragment.MockupCommentPageFragment;
import com.obtato.pop.ui.fragment.MockupContentFragment;
import com.obtato.pop.ui.fragment.MockupGridFragment;
import com.obtato.pop.ui.fragment.ProjectOverviewFragment;
import com.obtato.pop.ui.fragment.ShareUserFragment;
import com.obtato.pop.ui.widget.HotspotEditView;
import com.obtato.pop.ui.widget.HotspotViewGroup;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy project, mockup and comment screens over one local project with one mockup. */
@RunWith(RobolectricTestRunner.class)
public class LegacyProjectScreensTest {
    /**
     * Robolectric's application for this test, used for the database setup, the preferences and
     * every intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The user id is set before the project is added because addProject copies the current user id
     * into the project's user_id column, as AddProjectSyncTest checks.
     */
    @Before
    public void oneProjectWithOneMockup() {
        LegacyEntryScreensTest.bindSocketService();
        PreferenceUtils.setStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID", "user-1");
        // The first Point's width, 640, is what the picker test later expects as
        // data_target_width.
        DatabaseUtils.addProject(context, "p1", "Project", new Point(640, 1136), new Point(160, 284),
                "android", null, null, true, true, false);
        DatabaseUtils.addMockups(context, new String[]{"file:///tmp/m1.jpg"}, new String[]{"m1"}, "p1",
                new String[]{"Mockup"}, "fixed", "m1");
    }

    /** The mockup the editor's pager shows, once its loader has delivered the rows. */
    private static String shownMockup(MockupContentFragment editor) {
        // Polls for up to five seconds.
        long until = System.currentTimeMillis() + 5000;
        while (true) {
            // Running the queued main-looper work lets the editor's loader hand over its rows.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Until the rows arrive, getCurrentMockupId throws NullPointerException. The loop
                // retries every 20 ms and rethrows the last exception once the deadline passes, so
                // a timeout fails with that exception.
                return editor.getCurrentMockupId();
            } catch (NullPointerException notYetLoaded) {
                if (System.currentTimeMillis() > until) {
                    throw notYetLoaded;
                }
                SystemClock.sleep(20);
            }
        }
    }

    /**
     * p1 is the project the setup inserted.
     */
    private static Intent projectIntent(Context context, Class<?> screen) {
        return new Intent(context, screen).putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", "p1");
    }

    @Test
    public void projectGridOpensPickerAndClosesOnBack() {
        ProjectContentActivity project = Robolectric.buildActivity(ProjectContentActivity.class,
                projectIntent(context, ProjectContentActivity.class)).setup().get();
        hosted(project, MockupGridFragment.class);

        // The picker is read from the shadow's queue of started-for-result activities; nothing is
        // launched.
        project.importFromAlbum();
        Intent picker = shadowOf(project).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // 640 is the setup project's width; the default 0 would mean the extra was missing.
        assertEquals(640, picker.getIntExtra("data_target_width", 0));

        // Back on the grid finishes the screen instead of leaving a fragment behind.
        project.onBackPressed();
        assertTrue(project.isFinishing());
    }

    @Test
    public void mockupEditorSwitchesToCommentsAndBack() {
        // Gives mockup m1 one hotspot, e1, with a FADE transition and a TAP gesture, so the editor
        // has a child to draw.
        DatabaseUtils.addElement(context, "e1", 10, 20, 100, 50, MockupTransition.FADE.toString(), null, 2,
                MockupGesture.TAP.toString(), "m1", "p1");
        Intent intent = MockupContentActivity.createIntent(context, "p1", 0).putExtra("data_request_code", 3);
        MockupContentActivity mockups = Robolectric.buildActivity(MockupContentActivity.class, intent).setup().get();
        hosted(mockups, MockupContentFragment.class);

        // The screen switches to the comment page and then back to the editor, and each time the
        // expected fragment class is passed to hosted.
        mockups.onViewComment(0, "m1");
        hosted(mockups, MockupCommentPageFragment.class);
        mockups.onEditElement(0, "m1");
        MockupContentFragment editor = (MockupContentFragment) hosted(mockups, MockupContentFragment.class);
        assertEquals("m1", shownMockup(editor));
        // The mockup's hotspot is drawn by the editor's hotspot layer.
        HotspotViewGroup hotspots = (HotspotViewGroup) mockups.findViewById(R.id.hotspots);
        // The hotspot views appear only after the element rows load. The loop sleeps, then idles
        // the looper, for up to five seconds.
        long until = System.currentTimeMillis() + 5000;
        while (hotspots.getChildCount() == 0 && System.currentTimeMillis() < until) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("e1", ((HotspotEditView) hotspots.getChildAt(0)).model.clientId);

        // Showing a comment starts another activity, whose intent carries the comment's client id.
        mockups.onShowComment(new CommentData("c1", 10, 20, 1, false, 1, true));
        Intent comment = shadowOf(mockups).getNextStartedActivity();
        assertEquals("c1", comment.getStringExtra("comment_client_id"));

        // The thread screen is built from exactly the intent the editor started.
        MockupCommentActivity thread = Robolectric.buildActivity(MockupCommentActivity.class, comment).setup().get();
        hosted(thread, CommentsFragment.class);
    }

    @Test
    public void overviewClosesThroughItsFragment() {
        // The overview is keyed by data_project_id, not by the project-client-id extra the other
        // screens use.
        Intent intent = new Intent(context, ProjectOverviewActivity.class)
                .putExtra("data_project_id", "p1").putExtra("data_state", 1);
        ProjectOverviewActivity overview = Robolectric.buildActivity(ProjectOverviewActivity.class, intent).setup().get();
        hosted(overview, ProjectOverviewFragment.class);
        overview.onBackPressed();
        assertTrue(overview.isFinishing());
    }

    @Test
    public void playbackShowsTheMockupAndReturnsItOnBack() {
        Intent intent = projectIntent(context, PlaybackActivity.class)
                .putExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID", "m1");
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Lets playback finish loading before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        // Back ends playback with RESULT_OK, and the result intent names the mockup shown, m1.
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        assertEquals("m1", shadowOf(playback).getResultIntent().getStringExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID"));
    }

    @Test
    public void connectingDropboxWithoutTokenOpensTheAuthScreen() {
        ProjectContentActivity project = Robolectric.buildActivity(ProjectContentActivity.class,
                projectIntent(context, ProjectContentActivity.class)).setup().get();
        // The screen reacts to the event posted on the default EventBus. With no Dropbox token
        // stored, it starts the auth screen and passes p1 along.
        EventBus.getDefault().post(new StartDropboxSync(StartDropboxSync.ACTION_CONNECT));
        Intent auth = shadowOf(project).getNextStartedActivity();
        assertEquals(DropboxAuthActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("p1", auth.getStringExtra("EXTRA_PROJECT_CLIENT_ID"));
        // The screen is destroyed explicitly because the default EventBus it was reached through
        // is shared by the whole process.
        project.onDestroy();
    }

    @Test
    public void shareAndLinkScreensHostTheirFragments() {
        Intent share = new Intent(context, ShareActivity.class)
                .putExtra("project_client_id", "p1").putExtra("project_state", 1);
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The share screen's fragment is read as the first entry in the support fragment manager
        // rather than through hosted.
        assertTrue(shareActivity.getSupportFragmentManager().getFragments().get(0) instanceof ShareUserFragment);

        // The link screen gets the project, the current mockup m1, element e1 and the selection
        // link_back.
        Intent link = new Intent(context, LinkToActivity.class).putExtra("project_id", "p1")
                .putExtra("selected_id", "link_back").putExtra("current_mockup", "m1").putExtra("element_id", "e1");
        LinkToActivity linkActivity = Robolectric.buildActivity(LinkToActivity.class, link).setup().get();
        hosted(linkActivity, LinkToFragment.class);
    }

    @Test
    public void firstCommentIsSavedAndOpensItsThread() {
        // Opens the first-comment screen for mockup m1 of p1, with comment id c0 at point 10,20.
        Intent intent = FirstCommentActivity.newIntent(context, "p1", "m1", "c0", 10, 20);
        FirstCommentActivity first = Robolectric.buildActivity(FirstCommentActivity.class, intent).setup().get();
        ((EditText) first.findViewById(R.id.comment_content)).setText("Looks good");
        // Clicking send with text typed saves the comment and opens its thread.
        first.findViewById(R.id.send).performClick();

        Intent thread = shadowOf(first).getNextStartedActivity();
        assertEquals(MockupCommentActivity.class.getName(), thread.getComponent().getClassName());
        // The first comment row of m1 must carry the same client id the thread intent passes. This
        // shows the saved row and the opened thread are the same comment.
        Cursor c = context.getContentResolver().query(PopContract.buildCommentsUri("p1", "m1"),
                new String[]{"client_id", "content"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(thread.getStringExtra("comment_client_id"), c.getString(0));
        assertEquals("Looks good", c.getString(1));
        c.close();
    }
}
