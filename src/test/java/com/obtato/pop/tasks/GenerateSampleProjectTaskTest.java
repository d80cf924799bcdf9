/*
 * Runs the sample-project task straight on the test thread by calling doInBackground, then reads
 * back what it stored. It checks the project row, its mockups in sort order, the first mockup's
 * hotspot link and the preference flag the task sets. Each query feeds the next: the project id
 * builds the mockups URI, and the two mockup ids give the elements URI and the expected link
 * target. So the checks must run in this order.
 */
package com.obtato.pop.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A trial user's first start writes the bundled sample project, its screens and their hotspot links. */
@RunWith(RobolectricTestRunner.class)
public class GenerateSampleProjectTaskTest {

    @Test
    public void sampleProjectIsWrittenWithLinkedScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // doInBackground is called directly, not through an executor, so every write is finished
        // before the queries below and no looper idle is needed.
        new GenerateSampleProjectTask(app, "trial-user").doInBackground();

        Cursor p = app.getContentResolver().query(PopContract.Projects.CONTENT_URI,
                new String[] {"client_id", "user_id", "cover"}, null, null, null);
        assertTrue(p.moveToFirst());
        assertEquals(1, p.getCount());
        String projectId = p.getString(0);
        assertEquals("trial-user", p.getString(1));
        // The cover must be a local file URI, so the sample's picture is kept on the device rather
        // than fetched.
        assertTrue(p.getString(2).startsWith("file://"));
        p.close();

        // Ordering by sort_order puts the Home screen first and the screen it links to second; the
        // assertions below depend on that order.
        Cursor m = app.getContentResolver().query(PopContract.buildMockupsUri(projectId),
                new String[] {"client_id", "title", "local_image"}, null, null, "sort_order");
        assertEquals(2, m.getCount());
        m.moveToFirst();
        String home = m.getString(0);
        assertEquals("Home", m.getString(1));
        assertNotNull(m.getString(2));
        m.moveToNext();
        String details = m.getString(0);
        m.close();

        // The hotspot on Home must point at the second mockup's client id, which ties the two
        // screens together.
        Cursor e = app.getContentResolver().query(PopContract.buildElementsUri(projectId, home),
                new String[] {"link_to"}, null, null, null);
        assertTrue(e.moveToFirst());
        assertEquals(details, e.getString(0));
        e.close();
        // The task records in this preference that the sample exists.
        assertTrue(PreferenceUtils.getBooleanSharePreference(app, "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED"));
    }
}
