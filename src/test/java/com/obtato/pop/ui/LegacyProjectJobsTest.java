package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyAccountJobsTest.account;
import static com.obtato.pop.ui.LegacyAccountJobsTest.one;
import static com.obtato.pop.ui.LegacyAccountJobsTest.signIn;
import static com.obtato.pop.ui.LegacyAccountJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtato.pop.R;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.event.StartDropboxSync;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.popapp.model.UserDetails;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.sync.SyncAdapter;
import com.obtato.pop.ui.fragment.ShareUserFragment;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SyncUtils;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The legacy project jobs against the legacy REST stand-in: the sync adapter's push and pull, members, Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class LegacyProjectJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() throws Exception {
        // Runs before every test, so each test can reach the server at the address the URLs below
        // use.
        StubServer.start();
    }

    /**
     * Prefixes the name with "com.obtato.pop.pref.", so "TOKEN" reads the same key that
     * membersStayWhenTheirListCannotBeFetched overwrites.
     */
    private static String pref(String name) {
        return PreferenceUtils.getStringSharePreference(RuntimeEnvironment.getApplication(),
                "com.obtato.pop.pref." + name);
    }

    /** Runs the sync the app last asked for, as the system would. */
    static void runRequestedSync() {
        Account account = SyncUtils.getCurrentUserAccount(RuntimeEnvironment.getApplication());
        // ShadowContentResolver keeps the extras of the last sync requested for this account and
        // authority, so the adapter gets the same job selection the app asked for.
        Bundle extras = ShadowContentResolver.getStatus(account, "in.obtato.pop").syncExtras;
        // The adapter is called directly on the test thread with a fresh SyncResult and a null
        // provider client, rather than being scheduled by the system.
        new SyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, extras, "in.obtato.pop",
                null, new SyncResult());
    }

    /** A project of the signed-in user with one mockup from a 20x30 image, pushed to the server; gives its server id. */
    static String pushedProject(String clientId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), clientId + ".png");
        // A new TYPE_INT_RGB image is all black; the file is named after the client id, so "p1"
        // gives p1.png, which the first test later compares byte for byte with what the server
        // serves.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        // The project row is added before its mockups because addMockups refers to it by the same
        // clientId.
        DatabaseUtils.addProject(app, clientId, "Shop " + clientId, new Point(640, 1136), new Point(160, 284),
                "android", null, null, true, true, false);
        DatabaseUtils.addMockups(app, new String[] {"file://" + image.getPath()}, new String[] {"m1"}, clientId,
                new String[] {"Home"}, "fixed", "m1");
        runRequestedSync();
        // The server id is read from the local row after the push, so it comes from the sync's
        // reply.
        return DatabaseUtils.getProjectServerIdFromClientId(app, clientId);
    }

    @Test
    public void projectPushedBySyncComesBackOnAClearedDatabase() throws Exception {
        signIn(account("Fay"));
        String projectId = pushedProject("p1");
        // The element and comment are added after the first push, so the second sync has to send
        // them as changes to an existing project.
        DatabaseUtils.addElement(app, "e1", 10, 20, 100, 40, "fade", "m1", 0, "tap", "m1", "p1");
        String comment = DatabaseUtils.addComment(app, "p1", "m1", null, "Bigger", 3, 4);
        runRequestedSync();

        // The /full view is read with the token stored at sign-in.
        JsonObject full = JsonParser.parseString(new ReadServerObject(
                "http://127.0.0.1:8490/api/projects/" + projectId + "/full").read(pref("TOKEN"))).getAsJsonObject();
        JsonObject mockup = full.getAsJsonArray("mockups").get(0).getAsJsonObject();
        assertEquals("Home", mockup.get("title").getAsString());
        assertEquals("e1", mockup.getAsJsonArray("elements").get(0).getAsJsonObject().get("client_id").getAsString());
        assertEquals("Bigger", mockup.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
        String url = mockup.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString();
        // The URL comes from the server's reply; opening it checks that the uploaded bytes match
        // the local PNG.
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "p1.png").toPath()), served.readAllBytes());
        }

        // After the local data is wiped, the project-list sync has to rebuild everything from the
        // server alone.
        DatabaseUtils.clearDatabase(app);
        SyncUtils.syncProjectList(app);
        runRequestedSync();
        // Waits on the comment row before checking the project, element and image rows.
        until(() -> one(PopContract.buildCommentUri("p1", "m1", comment), "content") != null);
        assertEquals("Shop p1", one(PopContract.Projects.buildProjectUri("p1"), "title"));
        assertEquals("tap", one(PopContract.buildElementUri("p1", "m1", "e1"), "gesture"));
        String imageId = one(PopContract.buildMockupUri("p1", "m1"), "local_image");
        // The restored image row must carry the same URL the server reported before the wipe.
        assertEquals(url, one(PopContract.Images.buildImageUri(imageId), "url"));
    }

    @Test
    public void invitedMemberIsListedAndNotified() throws Exception {
        // The guest account is created first, but only Hal is signed in while the project is
        // pushed and shared.
        String guest = account("Gus");
        signIn(account("Hal"));
        pushedProject("p1");
        Intent intent = new Intent(app, ShareActivity.class).putExtra("project_client_id", "p1")
                .putExtra("project_state", 1);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Idling the main looper lets the activity attach its fragment before the first fragment
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShareUserFragment members = (ShareUserFragment) share.getSupportFragmentManager().getFragments().get(0);

        members.onQueryTextSubmit(guest);
        ListView list = (ListView) share.findViewById(R.id.list);
        // Clicks the join button of the first row that the search for the guest's email produced.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_join).performClick();
        // The toast text is R.string.user_added formatted with the guest's email.
        until(() -> app.getString(R.string.user_added, guest).equals(ShadowToast.getTextOfLatestToast()));
        List<String> listed = new ArrayList<>();
        for (UserDetails user : UsersHandler.getProjectUsers(app, "p1")) {
            listed.add(user.email);
        }
        assertTrue(listed.contains(guest));

        // the invitee finds the invitation among its notifications
        signIn(guest);
        // After switching the signed-in account, the notification sync runs as the guest.
        SyncUtils.syncNotification(app);
        runRequestedSync();
        Cursor c = app.getContentResolver().query(PopContract.Notifications.CONTENT_URI, new String[] {"activity"},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("project_user_created", c.getString(0));
        c.close();
    }

    @Test
    public void membersStayWhenTheirListCannotBeFetched() throws Exception {
        String guest = account("Ned");
        signIn(account("Ola"));
        String projectId = pushedProject("p1");
        // The invite must succeed so that at least one member row is linked locally.
        assertTrue(UsersHandler.inviteUser(app, "p1", guest));
        Uri members = PopContract.Projects.buildProjectUserUri(projectId);
        int linked = count(members);

        // the session has expired, so the server refuses the list
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.TOKEN", "expired");
        UsersHandler.getProjectUsers(app, "p1");

        // Checking that the count is above zero keeps the next assertion from passing as 0 equals
        // 0.
        assertTrue(linked > 0);
        assertEquals(linked, count(members));
    }

    private int count(Uri uri) {
        // A null projection returns every column; only the row count is used.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void editedProfileIsPushedAndItsReplyMarksItSynced() throws Exception {
        String id = signIn(account("Lea"));
        // an edit made in the sign-in's own millisecond would not count as newer
        Thread.sleep(2);
        DatabaseUtils.updateUserProfile(app, "Lea B", "Designer", null);
        runRequestedSync();

        JsonObject user = JsonParser.parseString(new ReadServerObject("http://127.0.0.1:8490/api/users/" + id)
                .read(pref("TOKEN"))).getAsJsonObject();
        assertEquals("Lea B", user.get("name").getAsString());
        // the stored reply leaves nothing to push on the next sync
        Uri local = PopContract.Users.buildUserUri(id);
        // The server's reply sets synced_at to at least updated_at, which is what marks the
        // profile as having nothing left to push.
        assertTrue(Long.parseLong(one(local, "synced_at")) >= Long.parseLong(one(local, "updated_at")));
    }

    @Test
    public void dropboxLinkIsSetForTheProject() throws Exception {
        signIn(account("Ida"));
        pushedProject("p1");
        ProjectContentActivity project = Robolectric.buildActivity(ProjectContentActivity.class,
                new Intent(app, ProjectContentActivity.class).putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", "p1"))
                .setup().get();
        // Posting the connect event makes ProjectContentActivity start the auth activity, whose
        // intent is picked up next.
        EventBus.getDefault().post(new StartDropboxSync(StartDropboxSync.ACTION_CONNECT));
        ActivityController<DropboxAuthActivity> auth = Robolectric.buildActivity(DropboxAuthActivity.class,
                shadowOf(project).getNextStartedActivity()).setup();
        // the Dropbox page answers the state it was opened with
        String state = shadowOf(auth.get()).getNextStartedActivity().getData().getQueryParameter("state");
        // The callback carries the same AUTH_STATE the auth page was opened with, together with
        // the token, secret and uid extras.
        auth.newIntent(new Intent().putExtra("ACCESS_TOKEN", "dbx-token").putExtra("ACCESS_SECRET", "dbx-secret")
                .putExtra("UID", "42").putExtra("AUTH_STATE", state));

        until(() -> !TextUtils.isEmpty(one(PopContract.Projects.buildProjectUri("p1"), "dropbox_dir")));
        // The folder is derived from the project title, so "Shop p1" becomes "/Apps/Pop/Shop p1".
        assertEquals("/Apps/Pop/Shop p1", one(PopContract.Projects.buildProjectUri("p1"), "dropbox_dir"));
        project.onDestroy();
    }
}
