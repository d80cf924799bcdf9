/*
 * Robolectric tests of start-up: the manifest's Application class is in use, the splash opens Home
 * either after its wait or at once on a tap, and Home shows four footer tabs. The wait is timed on
 * the splash's own thread in real time, so the test sleeps and idles in a loop, with a deadline,
 * until the Home intent shows up.
 */
package com.dorvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.SplashActivity;
import com.dorvoto.ui.widgets.FooterTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the Application, the splash, then Home with its footer tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLandsOnHomeWithFooterTabs() {
        // Robolectric creates the Application class named in the manifest, so this checks that it
        // is DorvoTo.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DorvoTo);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The splash waits at least 900 ms on its own thread, then opens Home.
        Intent next = null;
        // The deadline is wall-clock time, 10 s, because the splash's wait runs on a real thread.
        long until = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < until) {
            // Each round sleeps 50 ms and then idles the main looper, so a startActivity the
            // splash thread posted there gets run.
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opened nothing", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash also finishes itself, so Back does not return to it.
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        FooterTabs footer = (FooterTabs) home.findViewById(R.id.footer_tabs);
        // The footer's first child holds four tabs.
        assertEquals(4, ((ViewGroup) footer.getChildAt(0)).getChildCount());
    }

    @Test
    public void tapOnSplashSkipsTheWait() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The tap opens Home at once, so no waiting or idling comes before the check.
        splash.findViewById(R.id.splash).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
