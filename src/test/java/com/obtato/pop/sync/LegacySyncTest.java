/*
 * Runs the client's sync pieces under Robolectric against the local provider. Handler classes turn
 * JSON replies into ContentProviderOperation batches that apply writes, and SocketService reacts
 * to socket events by requesting syncs or showing notifications. The @Before method adds an
 * account, stores the current user id and email in preferences, calls onLoggedIn and registers the
 * test on the default EventBus. There the two onEvent methods collect each delivered SyncEvent and
 * SocketIOEvent into posted, in arrival order.
 */
package com.obtato.pop.sync;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.obtato.pop.Pop;
import com.obtato.pop.event.SocketIOEvent;
import com.obtato.pop.event.SyncEvent;
import com.obtato.pop.popapp.NotificationHandler;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.service.SocketService;
import com.obtato.pop.ui.ProjectContentActivity;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.R;
import com.obtato.pop.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** The sync layer's local side: server replies and socket events written to the local database. */
@RunWith(RobolectricTestRunner.class)
public class LegacySyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("ann@localhost", "in.obtato.pop");
    /**
     * Tests read this list by index, so the order in which events arrive matters.
     */
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void signedIn() {
        // Later tests look up sync requests for this account.
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", "u1");
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.EMAIL", "ann@localhost");
        ((Pop) app).onLoggedIn();
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // The default bus outlives the test, so without this an old test instance would keep
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The EventBus library finds handlers by the onEvent name and the parameter type.
     */
    public void onEvent(SyncEvent event) {
        posted.add(event);
    }

    public void onEvent(SocketIOEvent event) {
        posted.add(event);
    }

    /**
     * The handlers only build operations; this writes a whole batch in one applyBatch call.
     */
    private void apply(ArrayList<ContentProviderOperation> batch) throws Exception {
        app.getContentResolver().applyBatch(PopContract.CONTENT_AUTHORITY, batch);
    }

    /**
     * Returns the first row's single column as a string, or null when the URI matches no row. The
     * cursor is closed either way.
     */
    private String one(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * One project with one mockup that holds one image, one element linking back to the same
     * mockup and one comment. comments is the mockup's last field, which the replaceAll in the
     * second test depends on.
     */
    private static final String FULL_REPLY = "{\"_id\":\"sp1\",\"client_id\":\"p1\",\"user_id\":\"u1\",\"title\":\"Shop\",\"type\":\"1\","
            + "\"w\":\"1080\",\"h\":\"1920\",\"thumb_w\":\"60\",\"thumb_h\":\"100\",\"is_editable\":\"true\","
            + "\"is_public\":\"false\",\"created_at\":\"1\",\"updated_at\":5,\"mockups_uat\":5,\"mockups\":[{\"_id\":\"sm1\","
            + "\"client_id\":\"m1\",\"title\":\"Home\",\"order\":\"1\",\"current_image\":\"si1\",\"updated_at\":5,"
            + "\"images\":[{\"_id\":\"si1\",\"client_id\":\"i1\",\"url\":\"http://127.0.0.1/i1.png\",\"w\":\"1080\",\"h\":\"1920\",\"created_at\":\"1\"}],"
            + "\"elements\":[{\"_id\":\"se1\",\"client_id\":\"e1\",\"x\":\"10\",\"y\":\"20\",\"w\":\"100\",\"h\":\"40\","
            + "\"link_to\":\"m1\",\"transition\":\"fade\",\"gesture\":\"tap\",\"is_auto_link_back\":\"false\",\"created_at\":\"1\",\"updated_at\":5}],"
            + "\"comments\":[{\"_id\":\"sc1\",\"client_id\":\"c1\",\"user\":{\"_id\":\"u2\",\"name\":\"Bob\"},"
            + "\"coordinate\":{\"x\":3,\"y\":4},\"coordinate_uat\":5,\"content\":\"Bigger\",\"is_read\":\"false\",\"created_at\":\"1\"}]}]}";

    @Test
    public void fullProjectReplyIsStoredWithItsMockupHotspotAndComment() throws Exception {
        // The stored mockup keeps the image by client id: the reply names current_image as si1,
        // yet local_image reads back i1.
        apply(new ProjectsHandler(app, "token").parseProjectFull(FULL_REPLY));

        assertEquals("sp1", one(PopContract.Projects.buildProjectUri("p1"), "server_id"));
        assertEquals("m1", one(PopContract.Projects.buildProjectUri("p1"), "mockups_client_id"));
        assertEquals("Home", one(PopContract.buildMockupUri("p1", "m1"), "title"));
        assertEquals("i1", one(PopContract.buildMockupUri("p1", "m1"), "local_image"));
        assertEquals("m1", one(PopContract.buildElementUri("p1", "m1", "e1"), "link_to"));
        assertEquals("Bigger", one(PopContract.buildCommentUri("p1", "m1", "c1"), "content"));
        // the commenter is stored so the thread can show the name
        assertEquals("Bob", one(PopContract.Users.buildUserUri("u2"), "name"));
    }

    @Test
    public void replyWithNoCommentsKeepsTheCommentsNotYetSent() throws Exception {
        apply(new ProjectsHandler(app, "token").parseProjectFull(FULL_REPLY));
        // addComment returns the new comment's client id, which is used below to look it up.
        String unsent = DatabaseUtils.addComment(app, "p1", "m1", null, "Smaller", -1, -1);

        // The greedy pattern replaces everything from "comments":[ to the end of the string with
        // an empty array and closes the brackets again. Everything else in the reply stays the
        // same.
        apply(new ProjectsHandler(app, "token").parseProjectFull(FULL_REPLY.replaceAll("\"comments\":\\[.*\\]}\\]}$", "\"comments\":[]}]}")));

        // the comment gone from the server goes, the one still to upload stays
        assertEquals(0, count(PopContract.buildCommentUri("p1", "m1", "c1")));
        // c1 came from the server and is missing from the new reply, so it is deleted. The comment
        // added locally stays.
        assertEquals("Smaller", one(PopContract.buildCommentUri("p1", "m1", unsent), "content"));
    }

    @Test
    public void notificationReplyReplacesTheLocalList() throws Exception {
        ContentValues stale = new ContentValues();
        stale.put("client_id", "n0");
        stale.put("server_id", "sn0");
        stale.put("user_id", "u1");
        stale.put("activity", "project_updated");
        app.getContentResolver().insert(PopContract.Notifications.CONTENT_URI, stale);

        String reply = "[{\"_id\":\"sn1\",\"client_id\":\"n1\",\"user_id\":\"u1\",\"activity\":\"mockup_comment_created\","
                + "\"sender\":{\"_id\":\"u2\",\"name\":\"Bob\"},\"subjects\":{\"msg\":\"commented\"},"
                + "\"created_at\":\"1\",\"updated_at\":\"1\"}]";
        // n0 is not in the reply, so it goes and only n1 remains. The sender is also written to
        // the users table.
        apply(new NotificationHandler(app, "token").parseNotifications(reply));

        assertEquals(1, count(PopContract.Notifications.CONTENT_URI));
        assertEquals("mockup_comment_created", one(PopContract.Notifications.buildNotificationUri("n1"), "activity"));
        assertEquals("Bob", one(PopContract.Users.buildUserUri("u2"), "name"));
    }

    @Test
    public void projectDeletedByAnotherClientIsRemovedByTheSyncAdapter() throws Exception {
        // The insert URI carries the sync-adapter mark, and the project belongs to another user,
        // u2.
        ContentValues project = new ContentValues();
        project.put("client_id", "p1");
        project.put("server_id", "sp1");
        project.put("user_id", "u2");
        project.put("title", "Shared");
        // Each of these columns takes the string "1"; the test never reads them back.
        for (String column : new String[] {"updated_at", "created_at", "type", "thumb_h", "thumb_w", "h", "w"}) {
            project.put(column, "1");
        }
        project.put("is_public", "false");
        project.put("is_editable", "false");
        app.getContentResolver().insert(PopContract.addCallerIsSyncAdapterParameter(PopContract.Projects.CONTENT_URI),
                project);
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create();
        // Read after create(), so the service has stored it by then. Events sent with it as
        // send_from count as this client's own.
        String ownId = PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.SOCKET_ID");

        // this client's own change comes back from the server and is ignored
        socket.get().onEvent("project_deleted",
                new JSONArray().put(new JSONObject().put("project_id", "sp1").put("send_from", ownId)), null);
        // The true argument makes Robolectric create the status record if none exists, so a count
        // of zero can be read instead of a null status.
        assertEquals(0, ShadowContentResolver.getStatus(account, "in.obtato.pop", true).syncRequests);

        socket.get().onEvent("project_deleted",
                new JSONArray().put(new JSONObject().put("project_id", "sp1").put("send_from", "other")), null);
        // A different sender leads to exactly one sync request for the account. The posted event
        // carries the local client id p1 for server id sp1.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "in.obtato.pop");
        assertEquals(1, status.syncRequests);
        assertEquals("p1", ((SocketIOEvent) posted.get(0)).param);

        // the system then runs the requested sync
        new SyncAdapter(app, true).onPerformSync(account, status.syncExtras, "in.obtato.pop", null, new SyncResult());
        assertEquals(0, count(PopContract.Projects.buildProjectUri("p1")));
        SyncEvent done = (SyncEvent) posted.get(1);
        assertEquals(status.syncExtras.getString(SyncAdapter.SYNC_ID), done.id);
        socket.destroy();
    }

    @Test
    public void dropboxSyncAnnouncedOnTheSocketShowsAndHidesTheStatusNotification() throws Exception {
        DatabaseUtils.addProject(app, "p1", "Shop", new Point(640, 1136), new Point(160, 284),
                "android", null, null, true, true, false);
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create();
        // the project screen binds the socket service; under Robolectric its binder is handed over here
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                socket.get().onBind(new Intent(app, SocketService.class)));
        // The activity is given client id p1, the project just added.
        ProjectContentActivity project = Robolectric.buildActivity(ProjectContentActivity.class,
                new Intent(app, ProjectContentActivity.class).putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", "p1"))
                .setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE));

        // Idling the main looper runs whatever the event queued there before the notifications are
        // counted.
        socket.get().onEvent("dropbox_sync_start", new JSONArray().put(new JSONObject()), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        // The expected text comes from the app's string resource, read through the activity.
        assertEquals(project.getString(R.string.SYNCING_DROPBOX),
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // The stop event removes that notification again, leaving none.
        socket.get().onEvent("dropbox_sync_stop", new JSONArray().put(new JSONObject()), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        socket.destroy();
    }
}
