/*
 * Checks the gallery picker's two steps, picking and then cropping, and that the camera screen
 * hosts its shot fragment and closes on back; the callbacks are called on the activity directly,
 * not through the system gallery or camera.
 */
package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyEntryScreensTest.hosted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obtato.pop.popapp.data.CropImageItem;
import com.obtato.pop.ui.fragment.CropImageFragment;
import com.obtato.pop.ui.fragment.ImagePickerFragment;
import com.obtato.pop.ui.fragment.TakeShotFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The legacy gallery and camera screens that add mockups. */
@RunWith(RobolectricTestRunner.class)
public class LegacyImageScreensTest {
    /**
     * The application context, used to build intents and reach the package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pickedImagesGoToCroppingAndComeBackAsFileUris() {
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                ImagePickerActivity.newIntent(context, 640, 1136, false)).setup().get();
        hosted(picker, ImagePickerFragment.class);

        // imagePicked swaps the picker fragment for CropImageFragment, which works on the chosen
        // paths.
        picker.imagePicked(new String[]{"/sdcard/a.jpg"});
        hosted(picker, CropImageFragment.class);

        ArrayList<CropImageItem> cropped = new ArrayList<>();
        cropped.add(new CropImageItem("/sdcard/a.jpg", true));
        picker.cropDone(cropped);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new String[]{"file:///sdcard/a.jpg"},
                shadowOf(picker).getResultIntent().getStringArrayExtra("selected"));
    }

    @Test
    public void cameraHostsTheShotScreenAndClosesOnBack() {
        // The package manager reports a camera before the screen is created, so the camera screen
        // runs on a device that has one.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.newIntent(context, 640, 1136, false, context.getCacheDir().getPath())).setup().get();
        hosted(camera, TakeShotFragment.class);
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }
}
