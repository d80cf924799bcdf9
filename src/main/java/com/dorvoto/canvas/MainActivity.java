/*
 * A test launcher that lists sample canvases; tapping one opens CanvasActivity with a blank width
 * and height, a serialized document in a temp json file, or a remote url. Each TestCase builds its
 * document eagerly in its constructor through the PlexiElementFactory, so factory must be set
 * before the test array is created. When CanvasActivity returns data, the saved image is copied to
 * the public Pictures folder. The temporary image and json files are then deleted, and a
 * notification opens the copy.
 */
package com.dorvoto.canvas;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.util.PathSegment;
import com.dorvoto.canvas.view.CanvasView;

import java.io.File;

public class MainActivity extends ListActivity {

    private String email = "tester@canvas.example";
    private String pass = "PASSWORD_PLACEHOLDER";

    private TestCase[] testCases;

    /**
     * Created in onCreate; TestCase constructors read it through the outer instance, so it must
     * exist before any test case is built.
     */
    private PlexiElementFactory factory;

    private CanvasView canvasView;

    /**
     * Notification id 0 makes each new save replace the previous notification instead of adding
     * another.
     */
    private void showTestNoti(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // build notification
        Notification n = new NotificationCompat.Builder(this)
                .setContentTitle((CharSequence) "Canvas Image Saved")
                .setContentText("Click to view")
                .setSmallIcon(R.drawable.icon_element_swap_image_default)
                .setContentIntent(pIntent).build();
        // Auto-cancel removes the notification once it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, n);
    }

    /**
     * A blank canvas gets only the width and height extras. Request code 1 is shared by all three
     * launchers, and onActivityResult does not check it.
     */
    private void startActivity(int dw, int dh) {
        Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);

        intent.putExtra("width", dw);
        intent.putExtra("height", dh);

        startActivityForResult(intent, 1);
    }

    private void startActivity(String json) {
        // The json travels as a file Uri in the "uri" extra rather than inline in the intent.
        File canvasFile = FileUtil.writeTempFile(this, json);

        Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);

        intent.putExtra("uri", Uri.fromFile(canvasFile));

        startActivityForResult(intent, 1);
    }

    private void startActivityUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);

        // The "Failed URL" case points this at a page that is not canvas json.
        intent.putExtra("uri", Uri.parse(url));

        startActivityForResult(intent, 1);
    }

    private void updateList(TestCase[] testCases) {
        // ArrayAdapter labels each row with toString, which returns the test's name.
        ArrayAdapter<TestCase> adapter = new ArrayAdapter<TestCase>(this, android.R.layout.simple_list_item_1, testCases);
        setListAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when CanvasActivity finishes without a result intent; nothing is copied
        // then.
        if (data != null) {

            Uri imgFile = data.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION);
            Uri jsonFile = data.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION);

            // copy file to images
            File dstFile = FileUtil.newExternalPicFile(this, "Marvel Canvas", System.currentTimeMillis() + ".png");
            // The image is copied out before the temporary image and json files are deleted;
            // deleting first, or after a failed copy, would lose the image.
            if (!FileUtil.copy(new File(imgFile.getPath()), dstFile)) {
                // Duration 1 is Toast.LENGTH_LONG; on a failed copy the method returns, so neither
                // temporary file is deleted.
                Toast.makeText(this, "Bitmap could not be saved to gallery", 1).show();
                return;
            }
            FileUtil.delete(new File(imgFile.getPath()));
            FileUtil.delete(new File(jsonFile.getPath()));

            // show as notification
            showTestNoti(dstFile);

            // show an toast
            Toast.makeText(this, "Bitmap saved to gallery", 1).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the factory and any test case are created.
        TtfFont.initAll(this);

        this.factory = new PlexiElementFactory(this);

        // Blank-canvas entries use the base TestCase, whose populateDoc throws. The constructor
        // catches that and sets document to null, so run falls back to a width and height launch.
        testCases = new TestCase[] {
                new TestCase("Blank Canvas 272x340", 272, 340),
                new TestCase("Blank Canvas 400x400", 400, 400),
                new TestCase("Blank Canvas 400x600", 400, 600),
                new TestCase("Blank Canvas 600x800", 600, 800),
                new TestCase("Blank Canvas 800x1200", 800, 1200),
                new TestCase("Failed URL", "http://www.bbc.co.uk"),
                new TestTextInGroup(),
                new TestRasterInGroup(),
                new TestClosedPaths(),
        };

        updateList(testCases);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter holds the TestCase array, so each item casts back to its TestCase.
        TestCase testCase = (TestCase)l.getAdapter().getItem(position);
        // start activity for the test case
        testCase.run();
    }

    private class TestCase {
        private String name;
        private CanvasDocument document;
        private int docW, docH;
        private String url;

        public TestCase(String name, int docW, int docH) {
            this.name = name;
            this.docW = docW;
            this.docH = docH;

            document = factory.newDocument("", docW, docH);

            try {
                // Runs inside the base constructor, before a subclass constructor body; the
                // overrides here use only their parameters, not subclass fields.
                populateDoc(factory, document);
            } catch (Exception ex) {
                ex.printStackTrace();
                document = null;
            }
        }

        /**
         * URL cases build no document, so docW and docH stay 0 and run uses only the url.
         */
        public TestCase(String name, String url) {
            this.url = url;
            this.name = name;
        }

        public void populateDoc(ElementFactory factory, CanvasDocument document) {
            // The default marks a blank canvas: this exception is caught in the constructor, which
            // leaves document null.
            throw new IllegalStateException();
        }

        /**
         * The url wins first, then a built document, then a blank canvas of docW by docH.
         */
        public void run() {
            if (url != null) {
                startActivityUrl(url);
            } else if (document != null) {
                // The document is serialized on every run, so each launch writes a fresh temp json
                // file.
                String json = factory.serialize(document);
                startActivity(json);
            } else {
                startActivity(docW, docH);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class TestTextInGroup extends TestCase {

        public TestTextInGroup() {
            super("Text in group", 800, 1200);
        }

        @Override
        public void populateDoc(ElementFactory factory, CanvasDocument document) {

            // The loop body runs once, giving one group that holds two 300-wide text elements.
            CanvasElement group = factory.newGroup();
            for (int i = 0; i < 1; i++) {
                CanvasText text1 = factory.newText("Maecenas nec nisl lorem. Sed feugiat suscipit eleifend. Suspendisse ultricies, est eget ornare malesuada, augue est ultrices tortor, eget commodo velit nulla nec purus", 300);
                text1.setFontSize(30.0f);

                CanvasText text2 = factory.newText("Cras et turpis bibendum, ultrices tortor at, placerat nisi. Etiam malesuada magna vitae nulla viverra dapibus. Curabitur convallis felis velit, et vulputate erat vehicula", 300);
                text2.setFontSize(30.0f);

                group.addChild(text1);
                group.addChild(text2);
            }

            document.addChild(group);

            // invalidate children before reading their bounds
            document.invalidateChildren();

            // i only takes the value 0, so the single pair is laid out. text2 moves right by a
            // third of text1's width and down by its full height; for example, bounds of 300 by
            // 120 shift it by 100 and 120.
            for (int i = 0; i < 2; i+=2) {

                CanvasText t1 = (CanvasText) group.getChild(i);
                CanvasText t2 = (CanvasText) group.getChild(i + 1);

                // The matrix is copied, translated after its existing transform, then set back on
                // t2.
                Matrix matrix = new Matrix(t2.getMatrix());
                matrix.postTranslate(t1.getOoMinimalBounds().width() / 3.0f, t1.getOoMinimalBounds().height());
                t2.setMatrix(matrix);
            }

        }
    }

    private class TestRasterInGroup extends TestCase {
        public TestRasterInGroup() {
            super("Raster in group", 800, 1200);
        }

        @Override
        public void populateDoc(ElementFactory factory, CanvasDocument document) {

            CanvasElement group = factory.newGroup();
            CanvasRaster r1 = factory.newRaster(null, 500, 500, 500);
            CanvasRaster r2 = factory.newRaster(null, 500, 500, 500);

            group.addChild(r1);
            group.addChild(r2);

            document.addChild(group);

            // Bounds are refreshed before r1's width is read for the offset below.
            document.invalidateChildren();

            Matrix matrix = new Matrix(r2.getMatrix());
            // r2 moves right by a third of r1's width and 390 down.
            matrix.postTranslate(r1.getOoMinimalBounds().width() / 3.0f, 390.0f);
            r2.setMatrix(matrix);
            // Each source is given with a pixel size of 509 by 382.
            r2.setSource("https://assets.example/static/site/images/features/features/18-sketch.jpg", 509, 382);
            r1.setSource("https://assets.example/static/site/images/features/features/16-slack.png", 509, 382);

        }
    }

    private class TestClosedPaths extends TestCase {
        public TestClosedPaths() {
            super("Closed paths", 800, 1200);
        }

        @Override
        public void populateDoc(ElementFactory factory, CanvasDocument document) {
            // A triangle through (200,100), (400,300) and (0,400), closed back to its start.
            PathSegment ps = new PathSegment(200, 100);
            ps.lineTo(400, 300);
            ps.lineTo(0, 400);
            ps.close();
            CanvasPath cp = factory.newPath(ps);
            cp.setStrokeWidth(5.0f);
            // ARGB 0xff00ff00 is opaque green; 0xffffff00 below is opaque yellow.
            cp.setArgbFillColor(0xff00ff00);
            document.addChild(cp);


            // A five-point shape starting at (503,400), closed back to that point.
            PathSegment ps2 = new PathSegment(503.0f, 400.0f);
            ps2.lineTo(570.0f, 606.0f);
            ps2.lineTo(394.0f, 735.0f);
            ps2.lineTo(217.0f, 606.0f);
            ps2.lineTo(285.0f, 400.0f);
            ps2.close();
            CanvasPath cp2 = factory.newPath(ps2);
            cp2.setArgbFillColor(0xffffff00);
            cp2.setStrokeWidth(5.0f);

            document.addChild(cp2);
        }
    }

}
