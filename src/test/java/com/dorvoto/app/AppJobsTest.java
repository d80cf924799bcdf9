/*
 * Drives the app's screens under Robolectric as a user would: the sign-in form's local checks,
 * creating a project, rotating the create screen, placing a hotspot by touch, following a hotspot
 * in the player, and opening the canvas editor. Fixture projects and screens are written through
 * DbHelper's DAOs, and the screens' image files are small PNGs made by screen(). Asynchronous
 * loading is awaited with idleUntil, which the other job tests import. Touches go through tap(),
 * which dispatches raw motion events and then runs the looper so delayed handlers fire.
 */
package com.dorvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.app.activities.CreateActivity;
import com.dorvoto.app.activities.HotspotActivity;
import com.dorvoto.app.activities.PlayActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.Transition;
import com.dorvoto.ui.widgets.HotspotDragView;
import com.dorvoto.ui.widgets.InputField;
import com.dorvoto.ui.widgets.PlayContentView;
import com.dorvoto.ui.widgets.PlayViewStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs as a user drives them: sign-in form, new project, hotspot, canvas edit, player. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Returns once done answers true, or silently after 10 seconds, so callers assert after it to
     * report a timeout as a failure.
     */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < until) {
            // Each 50 ms pause is followed by running every task due on the main looper, so posted
            // results get a chance to arrive before the next check.
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInFormRejectsAShortPasswordAndSendsNothing() {
        SignInEmailActivity signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup().get();
        InputField email = (InputField) signIn.findViewById(R.id.email_field);
        InputField password = (InputField) signIn.findViewById(R.id.password_field);
        email.setText("ann@example.com");
        // Three characters are refused; the six below are accepted.
        password.setText("abc");

        signIn.findViewById(R.id.signin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(signIn.getString(R.string.signup_input_error_pass),
                ((TextView) password.findViewById(R.id.additional_text)).getText().toString());
        // No "login-in" fragment means no request was started for the refused form.
        assertNull(signIn.getSupportFragmentManager().findFragmentByTag("login-in"));

        password.setText("abcdef");
        signIn.findViewById(R.id.signin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a valid password, the form goes on to show its "login-in" progress fragment.
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("login-in"));
    }

    @Test
    public void createdProjectOpensWithItsFirstScreenHint() throws Exception {
        final CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.project_name_input)).setText("Trip");
        final ShadowActivity shadow = shadowOf(create);
        // The accept menu item saves the project and finishes the screen with its uuid in the
        // result.
        shadow.clickMenuItem(R.id.action_accept);
        idleUntil(() -> create.isFinishing());

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result extra "project-uid" is the key later passed to ProjectActivity.
        String uuid = shadow.getResultIntent().getStringExtra("project-uid");
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().queryForId(uuid);
        assertEquals("Trip", project.name);

        // one screen, as after the first crop
        Content screen = new Content();
        screen.setParent(project);
        // A single screen row makes ProjectActivity choose the single-screen help text.
        db.getContentDao().createContent(new Content[] {screen}, project);

        final ProjectActivity open = Robolectric.buildActivity(ProjectActivity.class,
                new Intent().putExtra("project-uid", uuid)).setup().get();
        final TextView pill = (TextView) open.findViewById(R.id.header_help_pill);
        final String hint = open.getString(R.string.project_help_single_screen);
        // The hint is set after the project loads, so the looper is run until it matches.
        idleUntil(() -> hint.equals(pill.getText().toString()));
        assertEquals(hint, pill.getText().toString());
    }

    @Test
    public void landscapePickedBeforeARotationIsKept() {
        ActivityController<CreateActivity> create = Robolectric.buildActivity(CreateActivity.class).setup();
        create.get().findViewById(R.id.orientation_input).performClick();
        // These two clicks choose landscape, as the assertion below confirms.
        create.get().findViewById(R.id.hidden_items).performClick();
        assertEquals(Orientation.LANDSCAPE, create.get().getOrientation());

        // recreate destroys and rebuilds the activity, so the choice must come back through saved
        // state.
        create.recreate();

        assertEquals(Orientation.LANDSCAPE, create.get().getOrientation());
    }

    /** A screen of the project with a small image file, as ProjectActivity stores a cropped photo. */
    private static Content screen(Project project, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            // The stored bitmap is 108 by 192, a tenth of the declared 1080 by 1920 but the same
            // aspect ratio.
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Content screen = new Content();
        screen.setParent(project);
        // Hotspot coordinates are measured in this declared size, not in the file's pixels.
        screen.width = 1080;
        screen.height = 1920;
        screen.imageFileUri = Uri.fromFile(file).toString();
        // The thumbnail points at the same file, so no separate thumbnail has to be made.
        screen.thumbFileUri = screen.imageFileUri;
        return screen;
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up fall on the same point 50 ms apart, which the views take as a tap rather
        // than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper by 500 ms lets work posted with a delay by the touch handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapOnAScreenImageMakesAHotspotThere() throws Exception {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Content screen = screen(project, "a");
        db.getContentDao().createContent(new Content[] {screen}, project);

        HotspotActivity editor = Robolectric.buildActivity(HotspotActivity.class, new Intent()
                .putExtra("project-uid", project.uuid).putExtra("image-data-uid", screen.uuid)).setup().get();
        final HotspotDragView view = (HotspotDragView) editor.findViewById(R.id.drag_view);
        // The view needs its bitmap before it can map touches to image coordinates, so the tap
        // waits for it.
        idleUntil(() -> view.getBitmap() != null);

        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);

        HotSpot made = view.getSelectedHotSpot();
        assertNotNull(made);
        // A tap at the view's centre yields a hotspot centred, within 2, at 540 by 960, half of
        // 1080 by 1920; this shows view coordinates are scaled to the screen's declared size.
        assertEquals(540, (made.x + made.x2) / 2, 2);
        assertEquals(960, (made.y + made.y2) / 2, 2);
    }

    @Test
    public void playerFollowsATappedHotspotToItsScreen() throws Exception {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Content first = screen(project, "first");
        final Content second = screen(project, "second");
        db.getContentDao().createContent(new Content[] {first, second}, project);
        HotSpot link = new HotSpot();
        // Setting x2 and y2 to the full declared size makes the hotspot span the first screen.
        link.x2 = 1080;
        link.y2 = 1920;
        // Links the first screen to the second through the hotspot, with the first Transition
        // value.
        db.getHotSpotDao().createLinkedHotSpot(first, link, Transition.values()[0], second);

        PlayActivity player = Robolectric.buildActivity(PlayActivity.class,
                new Intent().putExtra("project-uid", project.uuid)).setup().visible().get();
        final PlayViewStack stack = (PlayViewStack) player.findViewById(R.id.view_flipper);
        // Waits until a hotspot layer has been laid out and shown.
        idleUntil(() -> shownLayer(stack) != null);
        assertEquals(first.imageFileUri, stack.getLastContentUrl());

        View layer = shownLayer(stack);
        // A point near the top centre lies inside the full-screen hotspot.
        tap(layer, layer.getWidth() / 2f, 50);
        idleUntil(() -> second.imageFileUri.equals(stack.getLastContentUrl()));

        assertEquals(second.imageFileUri, stack.getLastContentUrl());
        // Following a link leaves a history entry behind.
        assertTrue(stack.hasHistory());
    }

    @Test
    public void editOpensTheCanvasOnTheScreensCanvasFileElseOnTheServerCopy() throws Exception {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Content drawn = screen(project, "drawn");
        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drawn.json");
        try (FileOutputStream os = new FileOutputStream(json)) {
            os.write("{}".getBytes());
        }
        // The first screen has a local canvas JSON file; the second has only a server canvas id.
        drawn.esCanvasFileUri = Uri.fromFile(json).toString();
        Content synced = screen(project, "synced");
        synced.esCanvasId = "c1";
        db.getContentDao().createContent(new Content[] {drawn, synced}, project);

        HotspotActivity editor = Robolectric.buildActivity(HotspotActivity.class, new Intent()
                .putExtra("project-uid", project.uuid).putExtra("image-data-uid", drawn.uuid)).setup().get();
        ViewPager pager = editor.findViewById(R.id.view_pager);
        // Both screens must be in the pager before the edit menu acts on the current one.
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        Intent canvas = shadowOf(editor).getNextStartedActivity();
        // While the canvas file exists, the editor is handed its file URI.
        assertEquals(Uri.fromFile(json), canvas.getParcelableExtra("uri"));

        // Once the file is gone, the edit action falls back to a canvas-scheme URI ending in the
        // screen's uuid.
        json.delete();
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        Uri remote = shadowOf(editor).getNextStartedActivity().getParcelableExtra("uri");
        assertEquals("canvas", remote.getScheme());
        assertEquals(drawn.uuid, remote.getLastPathSegment());
    }

    /**
     * Depth-first search for the first hotspot layer that is shown and has a height; null when
     * none is found yet.
     */
    private static View shownLayer(View v) {
        if (v instanceof PlayContentView.PlayTouchHotspotLayer && v.getHeight() > 0 && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownLayer(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
