/*
 * Robolectric tests of ProjectActivity, each starting from an emptied database with one portrait
 * NEXUS5 project and a small JPEG written by setUp. The tests play the part of the system: they
 * take the intents the activity started, answer them through answer(), run CropActivity through
 * crop(), and feed drag events through drag(). They then check the stored rows and the grid. The
 * flow for a new image is always the same order: a chooser or camera intent, then CropActivity,
 * then the crop result handed back to the project. answer, crop and linkNewHotspot are
 * package-level statics that SyncJobsTest reuses for its own projects.
 */
package com.dorvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dorvoto.app.AppJobsTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.SurfaceControl;
import android.view.MotionEvent;
import android.support.v7.widget.ActionBarContextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.content.ClipData;
import android.content.ClipDescription;

import com.dorvoto.R;
import com.dorvoto.app.activities.CameraActivity;
import com.dorvoto.app.activities.CropActivity;
import com.dorvoto.app.activities.HotspotActivity;
import com.dorvoto.app.activities.LinkActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInChoiceActivity;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.HotspotDragView;
import com.dorvoto.ui.widgets.ImageGridItem;
import com.dorvoto.ui.widgets.PinchBitmapView;
import com.dorvoto.ui.widgets.TransitionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** ProjectActivity's jobs: photos cropped into screens or the app icon, reorder, delete, hotspot link, share. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {
    /**
     * The test's application; permissions, features and preferences are set on it before any
     * activity is built.
     */
    private Application app;
    /**
     * The shared database helper; tests both seed rows through it and read back what the
     * activities stored.
     */
    private DbHelper db;
    /**
     * Made anew in each setUp; its uuid addresses the activities and keys every query below.
     */
    private Project project;
    /**
     * A 108 x 192 JPEG in the app's files directory, offered as the gallery or camera result.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the camera and gallery paths go straight on and do not
        // stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Reports a camera on the device; the camera button tests below depend on it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        db = DbHelper.get(app);
        db.clearAll(); // the helper outlives each test
        project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            // 108 x 192 is 9:16, the shape of a portrait phone screen; the pixels are all zero,
            // only the size matters.
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private ProjectActivity open() {
        // ProjectActivity finds its project by the uuid under "project-uid".
        return Robolectric.buildActivity(ProjectActivity.class,
                new Intent().putExtra("project-uid", project.uuid)).setup().get();
    }

    /** Answers the activity the project screen started last, and returns what it starts next. */
    static Intent answer(Activity a, Intent request, Intent result) {
        // receiveResult calls the activity's onActivityResult as if the started activity had
        // returned RESULT_OK with this data.
        ShadowActivity shadow = shadowOf(a);
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        // Idling runs work the result handler posted, so the activity's next startActivity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, and returns null when nothing was
        // started.
        return shadow.getNextStartedActivity();
    }

    /** Runs CropActivity on the intent ProjectActivity built and returns its result. */
    static Intent crop(Intent request) throws Exception {
        // The request intent carries the croppable items, frame and name prefix that
        // ProjectActivity put there.
        final CropActivity crop = Robolectric.buildActivity(CropActivity.class, request).setup().get();
        final PinchBitmapView photo = (PinchBitmapView) crop.findViewById(R.id.pinch_view);
        idleUntil(() -> photo.getBitmap() != null); // crop points come with the loaded photo
        // Cropping before the crop points exist would have nothing to cut, so the click waits for
        // the loaded photo.
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        idleUntil(crop::isFinishing);
        // A cancelled crop fails here, rather than as a missing screen later on.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    /** Measures an item 200px wide with this height spec; answers its height. */
    private static int heightAt200Wide(View item, int heightSpec) {
        // The width is pinned at exactly 200, so any height the item reports comes from its ratio
        // or from the spec.
        item.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), heightSpec);
        return item.getMeasuredHeight();
    }

    @Test
    public void gridItemsTakeTheirHeightFromTheirWidthUnlessTheHeightIsFixed() {
        // A parent lets inflate apply the layout's params; attachToRoot is false, so the item
        // stays detached.
        ViewGroup parent = new FrameLayout(app);
        ImageGridItem screen = (ImageGridItem) LayoutInflater.from(app).inflate(R.layout.listitem_griditem, parent, false);
        TransitionItem transition = (TransitionItem) LayoutInflater.from(app)
                .inflate(R.layout.listitem_link_transition, parent, false);
        for (View item : new View[] {screen, transition}) {
            // a wrap-content height, and an open height that carries a size hint
            assertEquals(300, heightAt200Wide(item, View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)));
            // Under both specs the item answers 300 for a width of 200, a height ratio of 1.5.
            assertEquals(300, heightAt200Wide(item, View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.UNSPECIFIED)));
            // Laying the item out clears its pending-layout flag, so the checks below see only
            // what the ratio setter requests.
            item.layout(0, 0, 200, 300);
        }

        // a new ratio has the items measured again
        screen.setLayoutHeightRatio(2f);
        transition.setLayoutHeightRatio(2f);
        // Only a requestLayout from setLayoutHeightRatio can set the flag again after layout(0, 0,
        // 200, 300).
        assertTrue(screen.isLayoutRequested());
        assertTrue(transition.isLayoutRequested());
    }

    @Test
    public void galleryPhotoIsCroppedIntoANewScreen() throws Exception {
        ProjectActivity a = open();
        // The gallery button opens a chooser that wraps the real request in EXTRA_INTENT.
        a.findViewById(R.id.gallery_button).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Answering the chooser with the photo's file URI makes the activity start CropActivity
        // for it.
        Intent toCrop = answer(a, chooser, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(CropActivity.class.getName(), toCrop.getComponent().getClassName());
        CropableFileSet items = toCrop.getParcelableExtra("croppable-items");
        // A screen is cropped to the project's own device frame, here NEXUS5.
        assertEquals(DeviceFrame.NEXUS5, items.get(0).getDeviceFrame());

        // The crop result goes back to the project, which stores it as a new screen.
        answer(a, toCrop, crop(toCrop));

        final RecyclerView grid = (RecyclerView) a.findViewById(R.id.image_grid);
        // The grid fills in asynchronously after the crop result is handled.
        idleUntil(() -> grid.getChildCount() == 1); // shows in the open project's grid
        assertEquals(1, grid.getChildCount());
        // The project's screens, ordered by the "seq" column.
        List<Content> screens = db.getContentDao().queryForAll(false, project.uuid, "seq", true);
        assertEquals(1, screens.size());
        Content screen = screens.get(0);
        // The cropped image was written to a non-empty file at the stored URI.
        assertTrue(new File(Uri.parse(screen.imageFileUri).getPath()).length() > 0);
        // Masks the upload state with 4 to check that one bit alone.
        assertEquals(4, screen.uploadState & 4);
        // Adding a screen also raises the stored project's image count.
        assertEquals(1, db.getProjectDao().queryForId(project.uuid).numImages);
    }

    @Test
    public void iconFromGalleryIsCroppedToTheIconFrameAndStored() throws Exception {
        ProjectActivity a = open();
        // The add-icon menu item also opens a chooser, the same as the gallery button.
        shadowOf(a).clickMenuItem(R.id.action_add_icon);
        Intent chooser = shadowOf(a).getNextStartedActivity();

        Intent toCrop = answer(a, chooser, new Intent().setData(Uri.fromFile(photo)));
        CropableFileSet items = toCrop.getParcelableExtra("croppable-items");
        // An icon is cropped to APP_ICON, not to the project's NEXUS5 frame.
        assertEquals(DeviceFrame.APP_ICON, items.get(0).getDeviceFrame());

        answer(a, toCrop, crop(toCrop));

        // The stored icon waits in the app icon upload queue, and its file exists.
        List<AppIcon> icons = db.getAppIconDao().queryForPendingUploads(project.uuid);
        assertEquals(1, icons.size());
        assertTrue(new File(Uri.parse(icons.get(0).imageFileUri).getPath()).exists());
        // The icon path must not also add a screen.
        assertTrue(db.getContentDao().queryForAll(false, project.uuid, "seq", true).isEmpty());
    }

    @Test
    public void deviceCameraPhotoGoesToCrop() throws Exception {
        // With this preference on, the camera button hands capture to the device's camera app.
        AppPreferences.setUseDeviceCamera(app, true);
        ProjectActivity a = open();
        a.findViewById(R.id.camera_button).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity chooses where the camera writes the shot and passes it as EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);

        // An empty result is enough: the photo is read from the EXTRA_OUTPUT address, which
        // becomes the crop item's URI.
        Intent toCrop = answer(a, capture, new Intent());
        CropableFileSet items = toCrop.getParcelableExtra("croppable-items");
        assertEquals(output, items.get(0).getUri());
        // Crop names its files after the project's name, "P".
        assertEquals("P", toCrop.getStringExtra("name-prefix"));
    }

    @Test
    public void inAppCameraShotsGoToCrop() throws Exception {
        // In this test the device-camera preference is not set, so the same button opens the
        // in-app CameraActivity.
        ProjectActivity a = open();
        a.findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera gets the project's frame so it can frame shots for cropping.
        assertEquals(DeviceFrame.NEXUS5, camera.getSerializableExtra("crop-frame"));

        // Stands in for CameraActivity's result: a set of shots under the same "croppable-items"
        // key crop reads.
        CropableFileSet shots = new CropableFileSet();
        shots.add(Uri.fromFile(photo), DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // The shots pass through to CropActivity unchanged, URI included.
        Intent toCrop = answer(a, camera, new Intent().putExtra("croppable-items", shots));
        assertEquals(CropActivity.class.getName(), toCrop.getComponent().getClassName());
        CropableFileSet items = toCrop.getParcelableExtra("croppable-items");
        assertEquals(Uri.fromFile(photo), items.get(0).getUri());
    }

    /** Delivers a drag event to the view's drag listener, as the drag-and-drop framework does. */
    private static void drag(View view, int action) throws Exception {
        // A drag listener has no public getter, so it is read from View's private
        // mListenerInfo.mOnDragListener.
        View.OnDragListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "mListenerInfo"), "mOnDragListener");
        // DragEvent.obtain is hidden, so it is called by reflection with zero coordinates and no
        // clip data. The 12 parameter types must match the method on the SDK the tests run on, or
        // the lookup throws.
        listener.onDrag(view, ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                ClassParameter.from(int.class, action), ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, 0f), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null), ClassParameter.from(ClipDescription.class, null),
                ClassParameter.from(ClipData.class, null), ClassParameter.from(SurfaceControl.class, null),
                ClassParameter.from(Class.forName("com.android.internal.view.IDragAndDropPermissions"), null),
                ClassParameter.from(boolean.class, false)));
    }

    @Test
    public void screenDraggedOntoTheNextSwapsTheirOrder() throws Exception {
        Content a1 = new Content(), b1 = new Content();
        a1.setParent(project);
        b1.setParent(project);
        // Both screens are stored in this order, so a1 comes first and b1 second by seq.
        db.getContentDao().createContent(new Content[] {a1, b1}, project);
        ProjectActivity a = open();
        final RecyclerView grid = (RecyclerView) a.findViewById(R.id.image_grid);
        // Waits until the grid has bound both screens before dragging them.
        idleUntil(() -> grid.getChildCount() == 2);

        View first = grid.getChildAt(0);
        // The long click starts the drag on the first item.
        first.performLongClick();
        // Entering the second item's drag area is what moves the dragged screen into its place.
        drag(grid.getChildAt(1), DragEvent.ACTION_DRAG_ENTERED);
        // Ending the drag on the first item has the new order written to the database.
        drag(first, DragEvent.ACTION_DRAG_ENDED);

        List<Content> order = db.getContentDao().queryForAll(false, project.uuid, "seq", true);
        // Reading by seq afterwards shows the two screens swapped.
        assertEquals(b1.uuid, order.get(0).uuid);
        assertEquals(a1.uuid, order.get(1).uuid);
    }

    @Test
    public void screensPickedInDeleteModeAreDeleted() throws Exception {
        Content a1 = new Content(), b1 = new Content();
        a1.setParent(project);
        b1.setParent(project);
        db.getContentDao().createContent(new Content[] {a1, b1}, project);
        ProjectActivity a = open();
        final RecyclerView grid = (RecyclerView) a.findViewById(R.id.image_grid);
        idleUntil(() -> grid.getChildCount() == 2);

        // The delete menu item puts the grid into a pick mode with its own action bar.
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // Idling lets the action mode bar and its buttons come up before the grid is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // In delete mode a click picks the screen rather than opening it.
        grid.getChildAt(0).performClick();
        // The toolbar and the action mode bar can both hold a view with id action_delete. Only the
        // one whose grandparent is an ActionBarContextView confirms the delete.
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            // the delete button of the action mode bar, not the one of the toolbar
            if (v.getId() == R.id.action_delete && v.getParent().getParent() instanceof ActionBarContextView) {
                v.performClick();
            }
        }
        // Runs the delete the click posted before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Content> left = db.getContentDao().queryForAll(false, project.uuid, "seq", true);
        assertEquals(1, left.size());
        assertEquals(b1.uuid, left.get(0).uuid);
        // the grid reloads on its own thread
        idleUntil(() -> grid.getChildCount() == 1);
        // The grid drops to one child only after its own reload.
        assertEquals(1, grid.getChildCount());
    }

    /** Taps a new hotspot on the editor's screen and links it to this screen in LinkActivity. */
    static void linkNewHotspot(HotspotActivity editor, String destUuid) throws Exception {
        // A tap before the screen's bitmap has loaded would have no image to place the hotspot on.
        final HotspotDragView view = (HotspotDragView) editor.findViewById(R.id.drag_view);
        idleUntil(() -> view.getBitmap() != null);
        // The down and up events fall 50 ms apart at (100, 100), a tap that makes a new hotspot
        // there.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advances the main looper's clock by 500 ms, so delayed work posted by the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup page = (ViewGroup) view.getParent();
        while (page.findViewById(R.id.link_button) == null) page = (ViewGroup) page.getParent();
        page.findViewById(R.id.link_button).performClick();
        // The link button starts LinkActivity for the new hotspot.
        Intent toLink = shadowOf(editor).getNextStartedActivity();

        final LinkActivity link = Robolectric.buildActivity(LinkActivity.class, toLink).setup().get();
        final RecyclerView screens = (RecyclerView) link.findViewById(R.id.image_grid);
        // The grid must hold at least the source and destination screens before the destination
        // can be picked.
        idleUntil(() -> screens.getChildCount() >= 2);
        for (int i = 0; i < screens.getChildCount(); i++) {
            // Only items tagged with their Content are screens; any untagged children are skipped.
            if (screens.getChildAt(i).getTag() == null) continue;
            // Picks the screen whose uuid is destUuid as the link's destination.
            if (destUuid.equals(((Content) screens.getChildAt(i).getTag()).uuid)) screens.getChildAt(i).performClick();
        }
        ((RecyclerView) link.findViewById(R.id.transition_grid)).getChildAt(0).performClick();
        // Accepting finishes LinkActivity with RESULT_OK and the chosen link in its result.
        shadowOf(link).clickMenuItem(R.id.action_accept);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());

        // The editor receives LinkActivity's result as if it had returned, then the looper runs
        // the handling that stores the hotspot.
        shadowOf(editor).receiveResult(toLink, Activity.RESULT_OK, shadowOf(link).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newHotspotLinkedInLinkActivityIsStored() throws Exception {
        Content a1 = new Content(), b1 = new Content();
        for (Content c : new Content[] {a1, b1}) {
            c.setParent(project);
            // A size and image files are set so the hotspot editor has a bitmap to load for a1.
            c.width = 1080;
            c.height = 1920;
            c.imageFileUri = Uri.fromFile(photo).toString();
            c.thumbFileUri = c.imageFileUri;
        }
        db.getContentDao().createContent(new Content[] {a1, b1}, project);
        // The editor opens on a1, and the new hotspot is linked to b1.
        linkNewHotspot(Robolectric.buildActivity(HotspotActivity.class, new Intent()
                .putExtra("project-uid", project.uuid).putExtra("image-data-uid", a1.uuid)).setup().get(), b1.uuid);
        List<HotSpot> stored = db.getHotSpotDao().queryForAll();
        assertEquals(1, stored.size());
        // The only stored hotspot points to b1.
        assertEquals(b1.uuid, stored.get(0).destImgUuid);
    }

    @Test
    public void guestSharingIsAskedToSignIn() {
        ProjectActivity a = open();
        // Nobody is signed in after clearAll, so sharing leads to the sign-in choice instead of a
        // share sheet.
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignInChoiceActivity.class.getName(), next.getComponent().getClassName());
        // The default 0 would fail here if the extra were missing.
        assertEquals(1, next.getIntExtra("sign_in_from", 0));
    }
}
