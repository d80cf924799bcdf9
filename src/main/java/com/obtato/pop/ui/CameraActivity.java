/*
 * Hosts a two-step capture flow: a TakeShotFragment is pushed first, and when it reports shots, a
 * CropImageFragment is pushed over it. The crop result comes back to the caller as an array of
 * prefixed file paths under "selected" with RESULT_OK. The target size and single-image flag come
 * from the launching intent, or from defaults when there are no extras. They are kept across
 * recreation through the instance state. Back presses go to whichever fragment is on top of the
 * back stack. That fragment closes itself through onCloseFragment, which either pops the crop
 * screen or finishes the activity.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import idv.jason.lib.imagemanager.LocalImage;

import com.obtato.pop.Constants;
import com.obtato.pop.util.ContextHelper;
import com.obtato.pop.popapp.data.CropImageItem;
import com.obtato.pop.ui.fragment.CropImageFragment;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.TakeShotFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the crop flow, with a TakeShotFragment at the bottom of the back stack and a
 * CropImageFragment pushed over it, and returns the chosen image paths as a result.
 */
public class CameraActivity extends PopActivityBase implements TakeShotFragment.TakeShotListener,
        CropImageFragment.CropImageListener, FragmentBase.FragmentActions {
    /**
     * Returned by getActivityName.
     */
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * The size handed to CropImageFragment in onShotDone. It is 768 by 1134 when the activity
     * starts without extras, and it is restored from the saved state after recreation.
     */
    private int targetWidth, targetHeight;

    private boolean singleImage;

    /**
     * The bundle keys here must match the ones onCreate reads back from the intent extras.
     */
    public static Intent newIntent(Context context, int targetWidth, int targetHeight,
                                   boolean singleImage, String outputPath) {
        Intent intent = new Intent(context, CameraActivity.class);
        Bundle data = new Bundle();
        data.putInt("data_target_width", targetWidth);
        data.putInt("data_target_height", targetHeight);
        data.putBoolean("data_single_image", singleImage);
        data.putString("output_path", outputPath);
        intent.putExtras(data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSystemUiVisibility replaces the whole flag set. On API 16 and later, the FULLSCREEN
        // call at the end of onCreate therefore leaves only FULLSCREEN set, not LOW_PROFILE.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // This cache-dir value is used only when the intent has no extras; otherwise the
        // "output_path" extra replaces it.
        String outputPath = Constants.getCameraCacheDir(this);
        // The shot fragment is built only on first creation. After recreation the FragmentManager
        // restores the fragments itself, so only the fields are read back.
        if (savedInstanceState == null) {
            Bundle intentData = getIntent().getExtras();
            if (intentData != null) {
                targetWidth = intentData.getInt("data_target_width");
                targetHeight = intentData.getInt("data_target_height");
                singleImage = intentData.getBoolean("data_single_image", false);
                outputPath = intentData.getString("output_path");
            } else {
                // With no extras, a bundle of defaults is built so the fragment still gets
                // arguments with every key it would get from newIntent. singleImage stays false
                // here.
                intentData = new Bundle();
                ContextHelper.prepare(this);
                intentData.putInt("data_target_width", 768);
                intentData.putInt("data_target_height", 1134);
                intentData.putBoolean("data_single_image", false);
                intentData.putString("output_path", outputPath);
                targetWidth = 768;
                targetHeight = 1134;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            TakeShotFragment fragment = TakeShotFragment.getFragment(targetWidth,
                    targetHeight, singleImage, outputPath);
            // setArguments replaces whatever bundle getFragment built, so the fragment sees the
            // raw extras and not the values passed to getFragment.
            fragment.setArguments(intentData);
            // The back-stack name is the same string as the fragment tag, so onBackPressed can
            // find the fragment from the top entry's name.
            transaction.addToBackStack(TakeShotFragment.class.getSimpleName());
            transaction.add(android.R.id.content, fragment, TakeShotFragment.class.getSimpleName())
                    .commit();
        } else {
            targetWidth = savedInstanceState.getInt("data_target_width");
            targetHeight = savedInstanceState.getInt("data_target_height");
            singleImage = savedInstanceState.getBoolean("data_single_image",
                    false);
        }
        // Below API 16 the window flag is used for fullscreen; from 16 on, the decor view's system
        // UI flag is used.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }


    }

    /**
     * outputPath is not written here, so after recreation only the size and the single-image flag
     * are restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data_target_height", targetHeight);
        outState.putInt("data_target_width", targetWidth);
        outState.putBoolean("data_single_image", singleImage);
    }

    /**
     * The top back-stack entry's name is used as a tag to find the showing fragment. This needs at
     * least one entry, which the shot fragment provides from first creation. The cast requires
     * every pushed fragment to extend FragmentBase.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String currentShowingTag = fragmentManager.getBackStackEntryAt(
                fragmentManager.getBackStackEntryCount() - 1).getName();
        FragmentBase fragment = (FragmentBase) fragmentManager
                .findFragmentByTag(currentShowingTag);
        fragment.onBackPressed();
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void onCloseFragment(String tag) {
        // Finishing the shot fragment closes the activity; any other fragment is popped to reveal
        // the camera screen again, and the low-profile UI is restored.
        if (TakeShotFragment.class.getSimpleName().equals(tag)) {
            // Passing 0 clears all system UI flags before the activity closes.
            getWindow().getDecorView().setSystemUiVisibility(0);
            finish();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The path order follows the order of items. An empty list gives an empty array, and the
     * activity still finishes with RESULT_OK.
     */
    @Override
    public void cropDone(ArrayList<CropImageItem> items) {
        List<String> paths = new ArrayList<>();
        // A cropped output path is preferred; if there is none, the untouched source path is used.
        // Each path is prefixed with LocalImage.LOCAL_FILE_PREFIX.
        for (CropImageItem item : items) {
            if (item.toPath != null) {
                // Example: an item with toPath null and fromPath "/a.jpg" yields LOCAL_FILE_PREFIX
                // + "/a.jpg".
                paths.add(LocalImage.LOCAL_FILE_PREFIX + item.toPath);
            } else {
                paths.add(LocalImage.LOCAL_FILE_PREFIX + item.fromPath);
            }
        }
        // toArray fills this presized array in place, which gives the String[] the "selected"
        // extra carries.
        String[] arg = new String[paths.size()];
        paths.toArray(arg);
        Intent data = new Intent();
        data.putExtra("selected", arg);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The system UI flags are cleared so the status bar shows over the list; onCloseFragment
     * brings back low profile when the list is popped.
     */
    @Override
    public void onShotDone(String[] files) {
        getWindow().getDecorView().setSystemUiVisibility(0);
        // The crop fragment is added over the shot fragment, not swapped in. Popping it in
        // onCloseFragment therefore shows the camera screen again.
        CropImageFragment fragment = CropImageFragment.getInstance(files,
                targetWidth,
                targetHeight);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack(CropImageFragment.class.getSimpleName());
        transaction.add(android.R.id.content, fragment, CropImageFragment.class.getSimpleName())
                .commit();
    }
}
