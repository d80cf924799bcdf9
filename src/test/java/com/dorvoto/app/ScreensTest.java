/*
 * Smoke tests that build activities with the intent their caller would send, run queued
 * main-thread work, and assert that none has finished itself. The Home test also switches footer
 * tabs and checks which fragment is visible.
 */
package com.dorvoto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.app.activities.CameraActivity;
import com.dorvoto.app.activities.DialogActivity;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.HomeExploreFragment;
import com.dorvoto.app.activities.HomeFreePadFragment;
import com.dorvoto.app.activities.SignInChoiceActivity;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The screens no job test opens come up, with their layout and resources, from the intent their caller builds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Activity open(Class<? extends Activity> c, Intent intent) {
        // setClass addresses the intent to c, as a caller's explicit intent would be.
        intent.setClass(RuntimeEnvironment.getApplication(), c);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        // Work posted during startup runs before the check, so a finish it posts is caught too.
        ShadowLooper.idleMainLooper();
        assertFalse(c.getSimpleName() + " closed", a.isFinishing());
        return a;
    }

    @Test
    public void exploreAndPrintTabsShowTheirPages() {
        HomeActivity home = (HomeActivity) open(HomeActivity.class, new Intent());
        FragmentManager fm = home.getSupportFragmentManager();
        // The footer's first child is the row of tabs; index 1 is Explore and index 2 is Print.
        ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0);
        row.getChildAt(1).performClick(); // Explore
        ShadowLooper.idleMainLooper();
        // Each tab's fragment is found under its class's canonical name as its tag.
        assertTrue(fm.findFragmentByTag(HomeExploreFragment.class.getCanonicalName()).isVisible());
        row.getChildAt(2).performClick(); // Print
        ShadowLooper.idleMainLooper();
        assertTrue(fm.findFragmentByTag(HomeFreePadFragment.class.getCanonicalName()).isVisible());
        // Switching to Print leaves the Explore fragment hidden.
        assertFalse(fm.findFragmentByTag(HomeExploreFragment.class.getCanonicalName()).isVisible());
    }

    @Test
    public void syncedItemsGoneAlertAndSignInChoice() {
        open(DialogActivity.class, new Intent());
        // SignInChoiceActivity reads where it was called from in "sign_in_from".
        open(SignInChoiceActivity.class, new Intent().putExtra("sign_in_from", 4));
    }

    @Test
    public void inAppCameraOpensForTheCropFrame() {
        // The in-app camera needs both the crop frame and the crop orientation extras.
        open(CameraActivity.class, new Intent()
                .putExtra("crop-orientation", Orientation.PORTRAIT).putExtra("crop-frame", DeviceFrame.NEXUS5));
    }
}
