/*
 * Lets the user pick images and then crop them, returning the paths to the caller. An
 * ImagePickerFragment is pushed first, and picked files lead to a CropImageFragment pushed over
 * it. The window flags are switched for each screen and switched back when the crop screen is
 * popped. The target size is kept across recreation; the single-image flag goes only to the
 * picker.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import idv.jason.lib.imagemanager.LocalImage;

import com.obtato.pop.popapp.data.CropImageItem;
import com.obtato.pop.ui.fragment.CropImageFragment;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.ImagePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends PopActivityBase implements
        FragmentBase.FragmentActions, ImagePickerFragment.ImagePickerListener,
        CropImageFragment.CropImageListener {
    public static final String TAG = ImagePickerActivity.class.getSimpleName();

    /**
     * Passed to CropImageFragment in imagePicked, and saved across recreation.
     */
    private int targetWidth, targetHeight;

    /**
     * These extras are the ones onCreate reads on first creation.
     */
    public static Intent newIntent(Context packageContext, int targetWidth, int targetHeight,
                                   boolean singleImage) {
        Intent intent = new Intent(packageContext, ImagePickerActivity.class);
        intent.putExtra("data_target_width", targetWidth);
        intent.putExtra("data_target_height", targetHeight);
        intent.putExtra("data_single_image", singleImage);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The raw flag is added and fullscreen is cleared so the picker shows the status bar.
        // onCloseFragment restores this same pair after the list is popped.
        getWindow().addFlags(0x00000800);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The picker is added only on first creation, with the back-stack name equal to its tag.
        // After recreation only the size is read back.
        if (savedInstanceState == null) {
            Bundle intentData = getIntent().getExtras();
            // Needs the extras as newIntent sets them.
            targetWidth = intentData.getInt("data_target_width");
            targetHeight = intentData.getInt("data_target_height");
            ImagePickerFragment imagePickerFragment = ImagePickerFragment
                    .getFragment(intentData.getBoolean("data_single_image", false));
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack(ImagePickerFragment.class.getSimpleName());
            transaction.add(android.R.id.content,
                    imagePickerFragment, ImagePickerFragment.class.getSimpleName()).commit();
        } else {
            targetWidth = savedInstanceState.getInt("data_target_width");
            targetHeight = savedInstanceState.getInt("data_target_height");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data_target_height", targetHeight);
        outState.putInt("data_target_width", targetWidth);
    }

    /**
     * The top entry's name is used as the tag of the showing fragment. This needs a non-empty back
     * stack, which the picker provides from first creation.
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

    /**
     * Closing the picker ends the activity. Closing anything else pops it and restores the
     * picker's window flags.
     */
    @Override
    public void onCloseFragment(String tag) {

        if (ImagePickerFragment.class.getSimpleName().equals(tag)) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            getWindow().addFlags(0x00000800);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The crop fragment is added over the picker, not swapped in, so popping it shows the picker
     * again.
     */
    @Override
    public void imagePicked(String[] files) {
        // The list goes fullscreen and drops the raw flag; these are undone in the reverse order
        // in onCloseFragment.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(0x00000800);
        CropImageFragment fragment = CropImageFragment.getInstance(files,
                targetWidth,
                targetHeight);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack(CropImageFragment.class.getSimpleName());
        transaction.add(android.R.id.content, fragment, CropImageFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Example: an item with toPath "/c.jpg" yields LOCAL_FILE_PREFIX + "/c.jpg" whatever its
     * fromPath. An empty list returns an empty "selected" array with RESULT_OK.
     */
    @Override
    public void cropDone(ArrayList<CropImageItem> items) {
        List<String> paths = new ArrayList<>();
        // A cropped path is preferred over the source path, and each path is prefixed with LocalImage.LOCAL_FILE_PREFIX,
        // matching CameraActivity.
        for (CropImageItem item : items) {
            if (item.toPath != null) {
                paths.add(LocalImage.LOCAL_FILE_PREFIX + item.toPath);
            } else {
                paths.add(LocalImage.LOCAL_FILE_PREFIX + item.fromPath);
            }
        }
        // toArray fills this presized array for the String[] extra.
        String[] arg = new String[paths.size()];
        paths.toArray(arg);
        Intent data = new Intent();
        data.putExtra("selected", arg);
        setResult(RESULT_OK, data);
        finish();
    }
}
