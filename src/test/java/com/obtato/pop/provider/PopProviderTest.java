/*
 * Drives PopProvider through the ContentResolver from one project down to its mockups, elements
 * and comments, building every URI with PopContract. It checks inserts, queries, an update and
 * deletes. Alongside row counts it reads Robolectric's record of change notifications, where the
 * syncToNetwork flag shows whether the provider asked for an upload. URIs marked with
 * addCallerIsSyncAdapterParameter notify without that flag, while plain app calls set it.
 */
package com.obtato.pop.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Rows of a project with its mockups, elements and comments, written and read through PopProvider. */
@RunWith(RobolectricTestRunner.class)
public class PopProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Column values shared by the project rows here; only client_id varies.
     */
    private static ContentValues project(String clientId) {
        ContentValues cv = new ContentValues();
        cv.put("client_id", clientId);
        cv.put("user_id", "u1");
        cv.put("title", "Shop");
        cv.put("updated_at", 1);
        cv.put("created_at", 1);
        cv.put("type", "1");
        cv.put("thumb_h", 100);
        cv.put("thumb_w", 60);
        cv.put("h", 1920);
        cv.put("w", 1080);
        cv.put("is_public", "false");
        cv.put("is_editable", "true");
        return cv;
    }

    /**
     * sort_order is passed as a string and the title is built from it, so mockup "2" is titled
     * "Screen 2", as the basic-view check later expects.
     */
    private static ContentValues mockup(String projectId, String clientId, String order) {
        ContentValues cv = new ContentValues();
        cv.put("client_id", clientId);
        cv.put("project_client_id", projectId);
        cv.put("title", "Screen " + order);
        cv.put("sort_order", order);
        cv.put("updated_at", 1);
        return cv;
    }

    /**
     * Queries with no projection or selection, counts the rows and closes the cursor before
     * returning.
     */
    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Reads only the newest entry, so it must come straight after the call under test. It throws
     * if nothing has been notified yet.
     */
    private ShadowContentResolver.NotifiedUri lastNotification() {
        java.util.List<ShadowContentResolver.NotifiedUri> list = shadowOf(resolver).getNotifiedUris();
        return list.get(list.size() - 1);
    }

    @Test
    public void projectWithMockupsElementsAndComments() {
        Uri projectUri = resolver.insert(PopContract.Projects.CONTENT_URI, project("p1"));
        // The insert returns the single-project URI built from the client_id.
        assertEquals(PopContract.Projects.buildProjectUri("p1"), projectUri);
        // a change made by the app asks for an upload
        assertTrue(lastNotification().syncToNetwork);

        // rows written by the sync adapter do not ask for another upload
        resolver.insert(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildMockupsUri("p1")), mockup("p1", "m1", "1"));
        assertFalse(lastNotification().syncToNetwork);
        resolver.insert(PopContract.buildMockupsUri("p1"), mockup("p1", "m2", "2"));
        assertTrue(lastNotification().syncToNetwork);

        ContentValues element = new ContentValues();
        element.put("mockup_client_id", "m1");
        element.put("client_id", "e1");
        element.put("x", 10);
        element.put("y", 20);
        element.put("w", 100);
        element.put("h", 40);
        element.put("link_to", "m2");
        element.put("updated_at", 1);
        element.put("created_at", 1);
        element.put("is_auto_link_back", "false");
        element.put("transition", "fade");
        // The element belongs to m1 and links to m2, so m2's own element list stays empty in the
        // counts below.
        resolver.insert(PopContract.buildElementsUri("p1", "m1"), element);

        ContentValues comment = new ContentValues();
        comment.put("mockup_client_id", "m1");
        comment.put("client_id", "c1");
        comment.put("user_id", "u1");
        comment.put("content", "Bigger button");
        comment.put("created_at", 1);
        resolver.insert(PopContract.buildCommentsUri("p1", "m1"), comment);

        assertEquals(1, count(PopContract.Projects.buildProjectUri("p1")));
        assertEquals(2, count(PopContract.buildMockupsUri("p1")));
        assertEquals(1, count(PopContract.buildElementsUri("p1", "m1")));
        assertEquals(0, count(PopContract.buildElementsUri("p1", "m2")));
        assertEquals(1, count(PopContract.buildCommentsUri("p1", "m1")));

        // the basic view joins one mockup with its image
        Cursor basic = resolver.query(PopContract.buildMockupBasicUri("p1", "m2"), new String[] {"title", "client_id"},
                null, null, null);
        assertTrue(basic.moveToFirst());
        assertEquals("Screen 2", basic.getString(0));
        assertEquals("m2", basic.getString(1));
        basic.close();

        ContentValues moved = new ContentValues();
        moved.put("x", 50);
        // The single-element URI updates exactly one row. Because the URI carries the sync-adapter
        // mark, the notification asks for no upload.
        assertEquals(1, resolver.update(PopContract.addCallerIsSyncAdapterParameter(
                PopContract.buildElementUri("p1", "m1", "e1")), moved, null, null));
        assertFalse(lastNotification().syncToNetwork);
        Cursor c = resolver.query(PopContract.buildElementUri("p1", "m1", "e1"), new String[] {"x"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(50, c.getInt(0));
        c.close();

        // Each delete through a single-row URI reports one row removed. The last one is a plain
        // app call, so its notification asks for an upload.
        assertEquals(1, resolver.delete(PopContract.buildCommentUri("p1", "m1", "c1"), null, null));
        assertEquals(0, count(PopContract.buildCommentsUri("p1", "m1")));
        assertEquals(1, resolver.delete(PopContract.buildMockupUri("p1", "m2"), null, null));
        assertEquals(1, count(PopContract.buildMockupsUri("p1")));
        assertTrue(lastNotification().syncToNetwork);
    }
}
