package com.dorvoto.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.app.activities.*;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.HotspotDragView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppcodeProbeTest {
    static void idle(int ms) { long u = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < u) { SystemClock.sleep(50); shadowOf(Looper.getMainLooper()).idle(); } }
    @Test public void probe() throws Exception {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.png");
        try (FileOutputStream os = new FileOutputStream(file)) { Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os); }
        Content c = new Content(); c.setParent(project); c.width = 1080; c.height = 1920; c.imageFileUri = Uri.fromFile(file).toString(); c.thumbFileUri = c.imageFileUri;
        Content c2 = new Content(); c2.setParent(project); c2.width = 1080; c2.height = 1920; c2.imageFileUri = c.imageFileUri; c2.thumbFileUri = c.imageFileUri;
        db.getContentDao().createContent(new Content[]{c, c2}, project);
        HotspotActivity h = Robolectric.buildActivity(HotspotActivity.class, new Intent().putExtra("project-uid", project.uuid).putExtra("image-data-uid", c.uuid)).setup().visible().get();
        idle(2000);
        HotspotDragView v = (HotspotDragView) h.findViewById(R.id.drag_view);
        System.out.println("PROBE dragview " + v + " bitmap=" + (v == null ? null : v.getBitmap()) + " size=" + (v==null?0:v.getWidth()) + "x" + (v==null?0:v.getHeight()));
        if (v != null) {
            v.setBitmap(Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888), 1080, 1920, "n");
            float[] pts = {v.getWidth()/2f, v.getHeight()/2f}; v.mapScreenPointsToImage(pts);
            System.out.println("PROBE centre in image " + pts[0] + "," + pts[1] + " zoomed=" + v.isZoomedIn());
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth()/2f, v.getHeight()/2f, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, v.getWidth()/2f, v.getHeight()/2f, 0));
            idle(500);
            System.out.println("PROBE selected " + v.getSelectedHotSpot());
            HotspotEditorFragment f = null;
            for (android.support.v4.app.Fragment fr : h.getSupportFragmentManager().getFragments()) if (fr instanceof HotspotEditorFragment) f = (HotspotEditorFragment) fr;
            System.out.println("PROBE fragment " + f);
        }
        PlayActivity p = Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra("project-uid", project.uuid)).setup().visible().get();
        idle(2000);
        View failed = p.findViewById(R.id.failed);
        System.out.println("PROBE play failed vis=" + (failed == null ? null : failed.getVisibility()));
    }
}
