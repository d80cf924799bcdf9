/*
 * Robolectric tests that drive CanvasActivity end to end. Each test starts it with the extras a
 * caller would pass, presses tool-tray buttons and taps the CanvasView. It then presses the tick
 * and idles the main looper until the activity finishes, and reads the PNG, thumbnail and JSON
 * files named in its result intent. Other tests open the canvas on the document that
 * MainActivity's debug list writes, hand results back with receiveResult, and step through the
 * typeface and stock-image pickers, starting StubServer first. setUp installs a fresh
 * Configuration on CanvasActivity before every test builds one.
 */
package com.dorvoto.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.view.CanvasView;
import com.dorvoto.canvas.view.SearchToolbar;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.canvas.plexi.elements.PlexiRaster;
import com.dorvoto.canvas.view.StockPhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CanvasActivityTest {

    /**
     * Set in setUp and used to build intents, read string resources, reach the content resolver
     * and find the files dir.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's Application installs its configuration; the canvas's own default stands in here.
        CanvasActivity.setConfiguration(new Configuration(app));
    }

    /** Runs the main looper until the activity's background load or save has come back. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs callbacks that background work has posted to the main thread, and the
            // sleep gives those threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the deadline passes first, this final check fails the test instead of letting it
        // hang.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Finds the button in the main tray under icnContainer whose tag's Tool matches, and clicks
     * it. Every child's tag must be a ToolMenu.Item, or the cast throws.
     */
    public static void pressTool(Activity activity, ToolMenu.Tool tool) {
        ViewGroup tray = (ViewGroup) activity.findViewById(R.id.icnContainer).findViewById(R.id.tray);
        for (int i = 0; i < tray.getChildCount(); i++) {
            View button = tray.getChildAt(i);
            if (((ToolMenu.Item) button.getTag()).getTool() == tool) {
                assertTrue(button.performClick());
                return;
            }
        }
        // The tool has no button now, for example a creation tool while an element is selected.
        throw new AssertionError(tool + " is not in the tool menu");
    }

    /**
     * Sends a down event and then an up event 10 ms later at the same point in view coordinates,
     * sharing one down time, so the view sees a single tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void newCanvasGetsARectangleAndATextAndIsSaved() throws Exception {
        // As ProjectActivity starts it for a new screen.
        Intent intent = new Intent(app, CanvasActivity.class).putExtra("width", 400).putExtra("height", 600)
                .putExtra("project-uid", "p1");
        // setup() runs the lifecycle through resume, so the views exist before they are looked up.
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        CanvasView canvasView = activity.findViewById(R.id.canvasView);
        // The document takes its width from the width extra, 400, compared exactly with delta 0.
        assertEquals(400, canvasView.getDocument().width(), 0);

        // The new rectangle becomes the activated element.
        pressTool(activity, ToolMenu.Tool.NEW_RECT);
        assertTrue(canvasView.getActivated() instanceof CanvasShape);
        // A tap beside the document drops the selection, which brings the creation tools back.
        tap(canvasView, 2, 2);
        pressTool(activity, ToolMenu.Tool.NEW_TEXT);
        assertTrue(canvasView.getActivated() instanceof CanvasText);
        // The text is added beside the rectangle, so the document holds both.
        assertEquals(2, canvasView.getDocument().getChildCount());

        // The tick starts the save, which ends by finishing the activity; waitFor keeps the looper
        // turning until that happens.
        activity.findViewById(R.id.navBarTick).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File image = new File(((Uri) result.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION)).getPath());
        File thumb = new File(((Uri) result.getParcelableExtra(CanvasActivity.THUMB_SAVE_LOCATION)).getPath());
        File json = new File(((Uri) result.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION)).getPath());
        assertTrue(image.getName().endsWith(".png") && image.length() > 0);
        // The thumbnail is expected to be a PNG of the same byte length as the image.
        assertTrue(thumb.getName().endsWith(".png") && thumb.length() == image.length());
        // The saved JSON keeps creation order under canvas.children: the rectangle first, then the
        // text, whose first block holds the long placeholder string.
        JsonArray children = JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("canvas").getAsJsonArray("children");
        assertEquals(2, children.size());
        assertEquals("rectangle", children.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(app.getString(R.string.place_holder_text_long),
                children.get(1).getAsJsonObject().getAsJsonArray("blocks").get(0).getAsJsonObject().get("text").getAsString());
        // The imported-images list is present even though no image was imported.
        assertNotNull(result.getParcelableArrayListExtra(CanvasActivity.IMPORTED_IMAGES));
    }

    /** Picks the debug list's "Closed paths" document; answers the intent that opens the canvas on it. */
    private static Intent openClosedPaths(MainActivity main) {
        // Clicks position 8 with id 8 in the debug list.
        ListView list = main.getListView();
        list.performItemClick(list, 8, 8);
        // This intent is used both to build the canvas and, later, to match the result passed to
        // receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void savedCanvasFileOpensWithItsElements() throws Exception {
        // The debug list writes its "Closed paths" document to a file and opens the canvas on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openClosedPaths(main);
        // The debug list passes the saved document as a file URI in the uri extra.
        assertEquals("file", ((Uri) intent.getParcelableExtra("uri")).getScheme());

        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        CanvasView canvasView = activity.findViewById(R.id.canvasView);
        // The document is read in the background and stays null until loading ends.
        waitFor(() -> canvasView.getDocument() != null);

        CanvasDocument document = canvasView.getDocument();
        assertEquals(2, document.getChildCount());
        // The first child's ARGB fill is checked against the value the document holds.
        assertEquals(0xff00ff00, document.getChild(0).getArgbFillColor());
        // Once loaded, the loading view is gone and the tick is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navBarTick).getVisibility());

        // Saved again, the debug list copies the picture to the gallery and drops the canvas's files.
        activity.findViewById(R.id.navBarTick).performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // Handing the result to MainActivity makes it copy the image to the gallery folder and
        // delete the canvas JSON.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        File json = new File(((Uri) result.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION)).getPath());
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Marvel Canvas");
        // Exactly one file is expected, so the folder must start empty.
        assertEquals(1, gallery.listFiles().length);
        assertTrue(!json.exists());
    }

    @Test
    public void canvasPickedAsADocumentOpensWithItsElements() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openClosedPaths(main);
        // The path of the file the debug list wrote.
        File saved = new File(((Uri) intent.getParcelableExtra("uri")).getPath());
        // the same canvas, as a document picker hands it over
        Uri picked = Uri.parse("content://documents/canvas.json");
        // The shadow content resolver serves the same bytes for the content URI.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(saved));
        // Swapping the uri extra makes the canvas read through the content resolver instead of the
        // file path.
        intent.putExtra("uri", picked);

        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        CanvasView canvasView = activity.findViewById(R.id.canvasView);
        waitFor(() -> canvasView.getDocument() != null);
        assertEquals(2, canvasView.getDocument().getChildCount());
    }

    @Test
    public void aPictureTheGalleryCannotTakeKeepsItsSavedImage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openClosedPaths(main);
        // a plain file stands where the gallery folder would be made, so no copy can go there
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Marvel Canvas");
        // A plain file at the folder's path keeps mkdirs from turning it into a directory.
        gallery.getParentFile().mkdirs();
        assertTrue(gallery.createNewFile());
        File image = new File(app.getFilesDir(), "saved.png");
        File json = new File(app.getFilesDir(), "saved.json");
        // A three-byte image and a "{}" JSON file are handed to MainActivity directly, without
        // running the canvas.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Files.write(json.toPath(), new byte[] {'{', '}'});

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(CanvasActivity.IMAGE_SAVE_LOCATION, Uri.fromFile(image))
                .putExtra(CanvasActivity.JSON_SAVE_LOCATION, Uri.fromFile(json)));

        // When the copy fails, the image keeps its three bytes and the JSON is not deleted.
        assertEquals(3, image.length());
        assertTrue(json.exists());
    }

    /**
     * Clicks by position in the sub-tool tray under btnContainer. The index must exist, or
     * getChildAt returns null and the click throws.
     */
    private static void pressSubTool(Activity activity, int index) {
        ViewGroup tray = (ViewGroup) activity.findViewById(R.id.btnContainer).findViewById(R.id.tray);
        assertTrue(tray.getChildAt(index).performClick());
    }

    @Test
    public void typefaceChosenInTheListIsSetOnTheText() throws Exception {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class,
                new Intent(app, CanvasActivity.class)).setup().get();
        pressTool(activity, ToolMenu.Tool.NEW_TEXT);
        CanvasText text = (CanvasText) ((CanvasView) activity.findViewById(R.id.canvasView)).getActivated();
        pressTool(activity, ToolMenu.Tool.FONT_OPTIONS);
        // The first font sub-tool starts TypefaceActivity for a result with request code 10003.
        pressSubTool(activity, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10003, started.requestCode);

        TypefaceActivity typefaces = Robolectric.buildActivity(TypefaceActivity.class, started.intent).setup().get();
        RecyclerView list = typefaces.findViewById(R.id.listView);
        // Idling lets the RecyclerView lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        TypefaceActivity.TtfView second = (TypefaceActivity.TtfView) list.getChildAt(1);
        // Clicking a row's click_zone sets RESULT_OK and the chosen font as TypefaceActivity's
        // result.
        second.findViewById(R.id.click_zone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(typefaces).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(typefaces).getResultIntent());
        // Row order is expected to follow TtfFont.getAll(), so row 1 gives font 1.
        assertEquals(TtfFont.getAll()[1], text.getTtfFont());
    }

    @Test
    public void stockPhotoFoundBySearchLandsOnTheCanvas() throws Exception {
        // Started before any picker is built, so its searches and pages get answers.
        StubServer.start();
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class,
                new Intent(app, CanvasActivity.class)).setup().get();
        pressTool(activity, ToolMenu.Tool.NEW_RASTER);
        // Sub-tool 1 of the raster tools starts StockImagePicker with request code 10005, passing
        // the tool in the "tool" extra.
        pressSubTool(activity, 1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10005, started.requestCode);
        assertEquals(ToolMenu.Tool.IMG_UNSPLASH, started.intent.getSerializableExtra("tool"));

        StockImagePicker picker = Robolectric.buildActivity(StockImagePicker.class, started.intent).setup().get();
        assertEquals(app.getString(R.string.add_image_unsplash),
                ((SearchToolbar) picker.findViewById(R.id.search_toolbar)).getBaseToolbar().getTitle());
        RecyclerView grid = picker.findViewById(R.id.image_grid);
        TextView search = picker.findViewById(R.id.searchView);
        // The search action opens the search field before any text is typed.
        shadowOf(picker).clickMenuItem(R.id.action_search);
        search.setText("zebra");
        // IME_ACTION_SEARCH runs the query as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "zebra" finds nothing, so the no-results view becomes visible.
        waitFor(() -> picker.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);

        search.setText("warm");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 4 warm hues in 5 shades each: one short page, so no spinner for a next one
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        // 20 items means the 20 images with no spinner row added after them.
        assertEquals(20, grid.getAdapter().getItemCount());
        StockPhotoView picked = (StockPhotoView) grid.getChildAt(0);
        // Clicking a photo sets it as the picker's result and finishes the picker.
        picked.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        CanvasView canvasView = activity.findViewById(R.id.canvasView);
        // The picked photo is added as the document's only child and activated, with the photo's
        // large URL as its source.
        assertEquals(1, canvasView.getDocument().getChildCount());
        assertEquals(picked.getStockImageData().getLargeUrl(), ((PlexiRaster) canvasView.getActivated()).getUrl());
    }

    @Test
    public void iconAndPortraitPickersLoadTheirSecondPage() throws Exception {
        StubServer.start();
        // Both tools go through the same paging check.
        for (ToolMenu.Tool tool : new ToolMenu.Tool[] {ToolMenu.Tool.IMG_ICON_FINDER, ToolMenu.Tool.IMG_RANDOM_USER}) {
            StockImagePicker picker = Robolectric.buildActivity(StockImagePicker.class,
                    new Intent(app, StockImagePicker.class).putExtra("tool", tool)).setup().get();
            RecyclerView grid = picker.findViewById(R.id.image_grid);
            // The stand-in's 40 images: a full first page and the spinner standing for the next, which loads
            // once the spinner shows.
            waitFor(() -> grid.getAdapter().getItemCount() == 31);
            // Scrolling to position 30, the spinner, shows it and loads the last 10 images. The
            // spinner then goes, since no further page follows: 30 + 10 = 40.
            grid.scrollToPosition(30);
            waitFor(() -> grid.getAdapter().getItemCount() == 40);
        }
    }
}
