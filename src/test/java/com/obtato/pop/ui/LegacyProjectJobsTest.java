package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyAccountJobsTest.account;
import static com.obtato.pop.ui.LegacyAccountJobsTest.one;
import static com.obtato.pop.ui.LegacyAccountJobsTest.signIn;
import static com.obtato.pop.ui.LegacyAccountJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.app.Application;
import android.content.SyncResult;
import android.graphics.Point;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.sync.SyncAdapter;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SyncUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The legacy project jobs against the legacy REST stand-in: the sync adapter's push and pull, members, Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class LegacyProjectJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() throws Exception {
        StubServer.start();
    }

    private static String pref(String name) {
        return PreferenceUtils.getStringSharePreference(RuntimeEnvironment.getApplication(),
                "com.obtato.pop.pref." + name);
    }

    /** Runs the sync the app last asked for, as the system would. */
    static void runRequestedSync() {
        Account account = SyncUtils.getCurrentUserAccount(RuntimeEnvironment.getApplication());
        Bundle extras = ShadowContentResolver.getStatus(account, "in.obtato.pop").syncExtras;
        new SyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, extras, "in.obtato.pop",
                null, new SyncResult());
    }

    /** A project of the signed-in user with one mockup from a 20x30 image, pushed to the server; gives its server id. */
    static String pushedProject(String clientId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), clientId + ".png");
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        DatabaseUtils.addProject(app, clientId, "Shop " + clientId, new Point(640, 1136), new Point(160, 284),
                "android", null, null, true, true, false);
        DatabaseUtils.addMockups(app, new String[] {"file://" + image.getPath()}, new String[] {"m1"}, clientId,
                new String[] {"Home"}, "fixed", "m1");
        runRequestedSync();
        return DatabaseUtils.getProjectServerIdFromClientId(app, clientId);
    }

    @Test
    public void projectPushedBySyncComesBackOnAClearedDatabase() throws Exception {
        signIn(account("Fay"));
        String projectId = pushedProject("p1");
        DatabaseUtils.addElement(app, "e1", 10, 20, 100, 40, "fade", "m1", 0, "tap", "m1", "p1");
        String comment = DatabaseUtils.addComment(app, "p1", "m1", null, "Bigger", 3, 4);
        runRequestedSync();

        JsonObject full = JsonParser.parseString(new ReadServerObject(
                "http://127.0.0.1:8490/api/projects/" + projectId + "/full").read(pref("TOKEN"))).getAsJsonObject();
        JsonObject mockup = full.getAsJsonArray("mockups").get(0).getAsJsonObject();
        assertEquals("Home", mockup.get("title").getAsString());
        assertEquals("e1", mockup.getAsJsonArray("elements").get(0).getAsJsonObject().get("client_id").getAsString());
        assertEquals("Bigger", mockup.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
        String url = mockup.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString();
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "p1.png").toPath()), served.readAllBytes());
        }

        DatabaseUtils.clearDatabase(app);
        SyncUtils.syncProjectList(app);
        runRequestedSync();
        until(() -> one(PopContract.buildCommentUri("p1", "m1", comment), "content") != null);
        assertEquals("Shop p1", one(PopContract.Projects.buildProjectUri("p1"), "title"));
        assertEquals("tap", one(PopContract.buildElementUri("p1", "m1", "e1"), "gesture"));
        String imageId = one(PopContract.buildMockupUri("p1", "m1"), "local_image");
        assertEquals(url, one(PopContract.Images.buildImageUri(imageId), "url"));
    }
}
