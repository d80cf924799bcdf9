/*
 * Checks that parseProject merges a server project into the local row field by field, deciding
 * each field by its own update time. The local row is inserted through the content provider first.
 * parseProject then fills a batch of ContentProviderOperations, applyBatch writes it, and the row
 * is read back through its single-project URI.
 */
package com.obtato.pop.popapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.obtato.pop.popapp.model.Project;
import com.obtato.pop.provider.PopContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A project coming from the server changes only the local fields it changed later. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsHandlerTest {

    @Test
    public void laterLocalPrivacyIsKeptWhileNewerTitleIsTaken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put("client_id", "p1");
        cv.put("user_id", "u1");
        cv.put("title", "Shop");
        // Each field has its own _uat time: locally the title was last changed at 100 and privacy
        // at 300.
        cv.put("title_uat", 100);
        cv.put("updated_at", 100);
        cv.put("created_at", 100);
        cv.put("type", "1");
        cv.put("thumb_h", 100);
        cv.put("thumb_w", 60);
        cv.put("h", 1920);
        cv.put("w", 1080);
        cv.put("is_public", "true");
        cv.put("is_public_uat", 300);
        cv.put("is_editable", "true");
        app.getContentResolver().insert(PopContract.Projects.CONTENT_URI, cv);

        Project fromServer = new Project();
        fromServer.client_id = "p1";
        fromServer.updated_at = 200;
        fromServer.title = "Shop 2";
        fromServer.title_uat = 200;
        fromServer.description_uat = 1;
        fromServer.cover_uat = 1;
        fromServer.dropbox_dir_uat = 1;
        fromServer.is_public = "false";
        // The server's title time of 200 beats the local 100, so "Shop 2" is taken. Its privacy
        // time of 250 is older than the local 300, so the local "true" stays.
        fromServer.is_public_uat = 250;
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // parseProject only appends operations to batch; nothing reaches the database until
        // applyBatch runs.
        ProjectsHandler.parseProject(app, fromServer, batch);
        app.getContentResolver().applyBatch(PopContract.CONTENT_AUTHORITY, batch);

        Cursor c = app.getContentResolver().query(PopContract.Projects.buildProjectUri("p1"),
                new String[] {"title", "is_public"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Shop 2", c.getString(0));
        assertEquals("true", c.getString(1));
        c.close();
    }
}
