/*
 * Checks that another member's change made on the server reaches an open project screen.
 * StubServer is started, Bob's account is made, Ann signs in, pushes p1 and invites Bob. A
 * SocketService is created and its binder is handed to Robolectric, so the project screen binds
 * this instance. Once the service holds p1, Bob renames the mockup through the REST API. The test
 * waits for the resulting sync request, runs it and checks the local title.
 */
package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyAccountJobsTest.account;
import static com.obtato.pop.ui.LegacyAccountJobsTest.one;
import static com.obtato.pop.ui.LegacyAccountJobsTest.signIn;
import static com.obtato.pop.ui.LegacyAccountJobsTest.until;
import static com.obtato.pop.ui.LegacyProjectJobsTest.pushedProject;
import static com.obtato.pop.ui.LegacyProjectJobsTest.runRequestedSync;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.obtato.pop.Pop;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.service.SocketService;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.util.DataSyncManager;
import com.obtato.pop.util.SyncUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** The legacy socket job against the socket and REST stand-ins: another member's change reaches the open project. */
@RunWith(RobolectricTestRunner.class)
public class LegacySocketJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anotherMembersChangeReachesSocketServiceAndItsSyncUpdatesTheRow() throws Exception {
        StubServer.start();
        String bob = account("Bob");
        signIn(account("Ann"));
        ((Pop) app).onLoggedIn();
        // pushedProject returns the server's id for p1, which the mockup API path needs.
        String projectId = pushedProject("p1");
        UsersHandler.inviteUser(app, "p1", bob);
        // the project screen binds the socket service (DataSyncManager is one per process: a test before may have
        // left it bound); under Robolectric the binder is handed over here
        DataSyncManager.getInstance(app).stop();
        // Only create() is run. Any later bindService for this component receives this service's
        // binder.
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                socket.get().onBind(new Intent(app, SocketService.class)));
        ActivityController<ProjectContentActivity> screen = Robolectric.buildActivity(ProjectContentActivity.class,
                new Intent(app, ProjectContentActivity.class).putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", "p1"))
                .setup();
        // the room is joined once join_room_success has come back and the service keeps the project
        Field joined = SocketService.class.getDeclaredField("currentProjectId");
        joined.setAccessible(true);
        until(() -> "p1".equals(joined.get(socket.get())));

        // Bob, on his own phone, renames the mockup
        String bobToken = SyncHelper.getTokenFromServer(app, bob, "secret1").getSecond("token");
        // The same instant serves as both the title's update time and the request time.
        long now = System.currentTimeMillis();
        // The mockup's server id is taken from its local row.
        String mockupId = one(PopContract.buildMockupUri("p1", "m1"), "server_id");
        new UpdateServerObject(ApiConfig.PROJECT_MOCKUP_API(projectId, mockupId),
                new JSONObject().put("title", "Cart").put("title_uat", now), now).process(bobToken, "bob");

        // Waits until the sync requested for the signed-in account on authority in.obtato.pop
        // carries SYNC_TARGET 9, then runs it.
        until(() -> ShadowContentResolver.getStatus(SyncUtils.getCurrentUserAccount(app), "in.obtato.pop")
                .syncExtras.getInt("com.obtato.pop.sync.SYNC_TARGET") == 9);
        runRequestedSync();
        assertEquals("Cart", one(PopContract.buildMockupUri("p1", "m1"), "title"));
        // Pauses the screen and destroys the service, so neither lasts into later tests.
        screen.pause();
        socket.destroy();
    }
}
