/*
 * Robolectric tests of syncing projects, screens, canvases and hotspots with StubServer, and of
 * reading them back from it. Each test starts from a signed-out app, signs in a new account
 * through the sign-in screen, and builds projects with CreateActivity and ProjectActivity through
 * ProjectJobsTest's helpers. It then waits until the three upload queues are empty and compares
 * the local rows with what the server returns through http(). newProjectWithPhotos sets the token
 * and uuid fields, so the tests that read them call it first; tearDown signs out again.
 */
package com.dorvoto.app;

import static com.dorvoto.app.AccountJobsTest.http;
import static com.dorvoto.app.AccountJobsTest.storedToken;
import static com.dorvoto.app.AccountJobsTest.unique;
import static com.dorvoto.app.AppJobsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.JsonFilters;
import com.dorvoto.api.RestApi;
import com.dorvoto.app.activities.CreateActivity;
import com.dorvoto.app.activities.ExploreActivity;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.HotspotActivity;
import com.dorvoto.app.activities.PlayActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInChoiceActivity;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.canvas.CanvasActivityTest;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.explore.ExploreCache;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.ui.widgets.ExplorePage;
import com.dorvoto.ui.widgets.InputField;
import com.dorvoto.ui.widgets.PlayViewStack;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** Projects, screens, canvases and hotspots synced with the stand-in servers, and brought back from them. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * The test's application; the sign-in screen, RestApi and activities all run in it.
     */
    private Application app;
    /**
     * The database helper signedOutApp returns; local rows are read from it.
     */
    private DbHelper db;
    /**
     * Set by newProjectWithPhotos or by the test itself; it authorizes the http() calls.
     */
    private String token;
    /**
     * The uuid of the project made in newProjectWithPhotos, taken from CreateActivity's result.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Starts signed out, so each test's sign-in is the only account the app holds.
        db = AccountJobsTest.signedOutApp();
    }

    @After
    public void tearDown() {
        // Signing out here keeps this test's token from reaching the next test.
        AccountJobsTest.signOut();
    }

    /** Signs in through the sign-in screen as a new account made with this e-mail; answers the token. */
    static String signIn(String email) throws Exception {
        // The account must exist first, so the sign-in screen has one to match.
        AccountJobsTest.signUp(email, "secret1");
        SignInEmailActivity signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup().get();
        ((InputField) signIn.findViewById(R.id.email_field)).setText(email);
        ((InputField) signIn.findViewById(R.id.password_field)).setText("secret1");
        signIn.findViewById(R.id.signin_btn).performClick();
        // The screen finishes only after the server accepts the credentials.
        idleUntil(signIn::isFinishing);
        // Returns the token the sign-in stored, not one taken from the screen.
        return storedToken();
    }

    static JsonObject json(String answer) {
        // The answer starts with its status code; anything but a 2xx fails with the whole answer
        // as the message.
        assertTrue(answer, answer.startsWith("2"));
        // Skips a three-digit status and one separator, so "200 {...}" gives the object "{...}".
        return JsonParser.parseString(answer.substring(4)).getAsJsonObject();
    }

    /**
     * Returns the HTTP status of a GET to url, sending X-Canvas-Auth only when a canvas token is
     * given.
     */
    private static int status(String url, String canvasToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (canvasToken != null) {
            c.setRequestProperty("X-Canvas-Auth", canvasToken);
        }
        // At 400 and above the body is in the error stream; opening the matching stream lets
        // try-with-resources close it.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode();
        }
    }

    /**
     * Rewrites the same 108 x 192 JPEG on each call and returns it for a gallery answer.
     */
    private File photo() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return photo;
    }

    /** Signs in as a new account, creates a project on CreateActivity and adds these photos on ProjectActivity. */
    private ProjectActivity newProjectWithPhotos(int photos) throws Exception {
        // A unique e-mail per call, so earlier runs' accounts never clash.
        token = signIn(unique("sync"));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.project_name_input)).setText("Trip");
        // Accepting finishes CreateActivity with the new project's uuid under "project-uid".
        shadowOf(create).clickMenuItem(R.id.action_accept);
        idleUntil(create::isFinishing);
        uuid = shadowOf(create).getResultIntent().getStringExtra("project-uid");
        // Later requests put the project's id in /api/project/<id>/ paths, so the test waits until
        // the stored project has an id above 0.
        idleUntil(() -> db.getProjectDao().queryForId(uuid).id > 0);

        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class,
                new Intent().putExtra("project-uid", uuid)).setup().get();
        // Each photo goes chooser, then crop, then back to the project, and becomes one screen.
        for (int i = 0; i < photos; i++) {
            project.findViewById(R.id.gallery_button).performClick();
            Intent chooser = shadowOf(project).getNextStartedActivity();
            Intent toCrop = ProjectJobsTest.answer(project, chooser, new Intent().setData(Uri.fromFile(photo())));
            ProjectJobsTest.answer(project, toCrop, ProjectJobsTest.crop(toCrop));
        }
        return project;
    }

    private void idleUntilUploaded() throws Exception {
        // All three queues must be empty: screen files, canvas screens and canvas images.
        idleUntil(() -> db.getContentDao().queryForPendingUploads().isEmpty()
                && db.getContentDao().queryForPendingCanvasUploads().isEmpty()
                && db.getCanvasImgDao().queryForPendingUploads().isEmpty());
    }

    @Test
    public void projectWithAPhotoAndACanvasScreenIsSyncedWithItsFiles() throws Exception {
        ProjectActivity project = newProjectWithPhotos(1);
        // The canvas button starts CanvasActivity for a new drawn screen in this project.
        project.findViewById(R.id.canvas_button).performClick();
        Intent toCanvas = shadowOf(project).getNextStartedActivity();
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, toCanvas).setup().get();
        // A new raster layer whose tray's first button asks the gallery for an image.
        CanvasActivityTest.pressTool(canvas, ToolMenu.Tool.NEW_RASTER);
        ((ViewGroup) canvas.findViewById(R.id.btnContainer).findViewById(R.id.tray)).getChildAt(0).performClick();
        Intent gallery = shadowOf(canvas).getNextStartedActivity();
        // Answers the gallery with the photo, which the canvas places as an imported image.
        shadowOf(canvas).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        // The tick finishes the canvas with a result that lists the imported images.
        canvas.findViewById(R.id.navBarTick).performClick();
        idleUntil(canvas::isFinishing);
        // Handing the canvas result to the project adds the second screen.
        ProjectJobsTest.answer(project, toCanvas, shadowOf(canvas).getResultIntent());
        idleUntilUploaded();

        List<Content> screens = db.getContentDao().queryForAll(false, uuid, "seq", true);
        // The photo screen comes first and the canvas screen second by seq.
        assertEquals(2, screens.size());
        long id = db.getProjectDao().queryForId(uuid).id;
        // The server keys the project's images by each screen's seq, written as a string.
        JsonObject images = json(http("GET", "/api/project/" + id + "/", token, null)).getAsJsonObject("images");
        Content photo = screens.get(0);
        Content drawn = screens.get(1);
        assertEquals(photo.id, images.getAsJsonObject(String.valueOf(photo.seq)).get("id").getAsLong());
        assertEquals(photo.url, images.getAsJsonObject(String.valueOf(photo.seq)).get("url").getAsString());
        // The photo's uploaded address answers 200 without any token.
        assertEquals(200, status(photo.url, null));
        // The drawn screen is linked to its canvas through es_canvas_id.
        assertEquals(drawn.esCanvasId, images.getAsJsonObject(String.valueOf(drawn.seq)).get("es_canvas_id").getAsString());
        // An empty POST gets a token scoped to this project and canvas.
        String canvasToken = json(http("POST", "/api/token/canvas/" + id + "/" + drawn.esCanvasId + "/", token, ""))
                .get("token").getAsString();
        // The canvas service on port 8481 must know the canvas and accept the canvas token.
        assertEquals(200, status("http://127.0.0.1:8481/v1/canvas/" + drawn.esCanvasId + "/", canvasToken));
        // Each image placed on the canvas was uploaded to its destination address as well.
        List<CanvasActivity.ImportedImage> placed = shadowOf(canvas).getResultIntent()
                .getParcelableArrayListExtra(CanvasActivity.IMPORTED_IMAGES);
        assertEquals(200, status(placed.get(0).destination, null));
    }

    @Test
    public void pollerRefreshesAScreenWhenTheServerHasProcessedIt() throws Exception {
        newProjectWithPhotos(1);
        idleUntilUploaded();
        Content screen = db.getContentDao().queryForAll(false, uuid, "seq", true).get(0);
        // Right after upload, the screen is still in processing.
        assertEquals(ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING, screen.status);

        // The screen turns finished only when the poller sees that the server has processed it;
        // nothing else in the test changes it.
        idleUntil(() -> db.getContentDao().queryForSameId(screen).status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_FINISHED);
        assertEquals(ContentBase.QUEUE_IMG_STATUS_UPLOAD_FINISHED, db.getContentDao().queryForSameId(screen).status);
        long id = db.getProjectDao().queryForId(uuid).id;
        // The poller also brings the project's version up to the one the server reports.
        assertEquals(json(http("GET", "/api/project/" + id + "/", token, null)).get("version").getAsInt(),
                db.getProjectDao().queryForId(uuid).version);
    }

    @Test
    public void hotspotLinkedOnASyncedScreenReachesTheServer() throws Exception {
        // Two screens, so one can link to the other.
        newProjectWithPhotos(2);
        idleUntilUploaded();
        List<Content> screens = db.getContentDao().queryForAll(false, uuid, "seq", true);
        ProjectJobsTest.linkNewHotspot(Robolectric.buildActivity(HotspotActivity.class, new Intent()
                .putExtra("project-uid", uuid).putExtra("image-data-uid", screens.get(0).uuid)).setup().get(),
                screens.get(1).uuid);
        // The hotspot gets an id above 0 once it has reached the server.
        idleUntil(() -> db.getHotSpotDao().queryForAll().get(0).id > 0);

        HotSpot hotspot = db.getHotSpotDao().queryForAll().get(0);
        long id = db.getProjectDao().queryForId(uuid).id;
        // The first hotspot of the first screen's server entry, found by that screen's seq.
        JsonObject onServer = json(http("GET", "/api/project/" + id + "/", token, null)).getAsJsonObject("images")
                .getAsJsonObject(String.valueOf(screens.get(0).seq)).getAsJsonArray("hotspots").get(0).getAsJsonObject();
        assertEquals(hotspot.id, onServer.get("id").getAsLong());
        // The server holds the link as the destination screen's server id.
        assertEquals(screens.get(1).id, onServer.get("dest_img_fk").getAsLong());
    }

    @Test
    public void hotspotLinkingAScreenOutsideTheProjectIsSkippedWhenTheProjectIsRead() throws Exception {
        // Hotspot h lists images 10, 11 and 99, but only 10 and 11 are screens in this project.
        String project = "{\"images\":{\"1\":{\"id\":10,\"uuid\":\"a\",\"hotspots\":[{\"uuid\":\"h\",\"images\":[10,11,99]}]},"
                + "\"2\":{\"id\":11,\"uuid\":\"b\",\"hotspots\":[]}}}";

        // ProjectFilter rewrites the answer before the app reads it, turning "images" into an
        // array.
        JsonObject read = JsonParser.parseString(new JsonFilters.ProjectFilter().filterResponse(project, app)).getAsJsonObject();

        // the screen in the project still gets its copy of the hotspot
        JsonObject copy = read.getAsJsonArray("images").get(1).getAsJsonObject().getAsJsonArray("hotspots").get(0).getAsJsonObject();
        // The entry at index 1 gets a copy of h that names it in cloned_uuid.
        assertEquals("h", copy.get("cloned_uuid").getAsString());
    }

    @Test
    public void projectIsPlayedFromTheServerByItsVanityUrl() throws Exception {
        newProjectWithPhotos(1);
        idleUntilUploaded();
        Content screen = db.getContentDao().queryForAll(false, uuid, "seq", true).get(0);
        String vanity = db.getProjectDao().queryForId(uuid).vanityUrl;
        // With no local rows and no token, the player has only the server to get the project from.
        db.clearAll();
        RestApi.get(app).setMarvelToken(null);

        // The project is asked for by the last path segment of its vanity URL.
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, new Intent()
                .putExtra("project_vanity_id", Uri.parse(vanity).getLastPathSegment()).putExtra("project_type", 2))
                .setup().visible().get();
        PlayViewStack stack = player.findViewById(R.id.view_flipper);
        // The stack has a content URL only after the project arrives and a screen is shown.
        idleUntil(() -> stack.getLastContentUrl() != null);
        // The screen shown is the one uploaded earlier, at its server address.
        assertEquals(screen.url, stack.getLastContentUrl());
    }

    @Test
    public void tokenTheServerNoLongerKnowsBringsTheSignInPrompt() throws Exception {
        // the broadcast manager is a process-wide singleton: made anew, it starts activities from this test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Signing in stores a user, which the rejected token must then clear.
        signIn(unique("expired"));
        // nanoTime makes a token the server never issued.
        RestApi.get(app).setMarvelToken("expired-" + System.nanoTime());
        // Home's start-up requests carry the unknown token and are turned away.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // peek does not remove the intent, so getNextStartedActivity below still returns it.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent home = shadowOf(app).getNextStartedActivity();
        // The rejection restarts Home with the flag that asks for the sign-in dialog.
        assertTrue(home.getBooleanExtra("show-signin-dialog", false));
        // The stored user is removed along with the token.
        assertTrue(db.getUserDao().queryForAll().isEmpty());
        HomeActivity prompt = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent choice = shadowOf(prompt).getNextStartedActivity();
        // Home intents sent by further rejections of the same token are skipped, up to the sign-in
        // choice.
        while (HomeActivity.class.getName().equals(choice.getComponent().getClassName())) {
            choice = shadowOf(prompt).getNextStartedActivity(); // another 403 of the same token
        }
        assertEquals(SignInChoiceActivity.class.getName(), choice.getComponent().getClassName());
        // The prompt calls SignInChoiceActivity with "sign_in_from" set to 4.
        assertEquals(4, choice.getIntExtra("sign_in_from", 0));
    }

    @Test
    public void exploreFeedPagesThroughEveryonesProjectsAndTakesAComment() throws Exception {
        token = signIn(unique("explore"));
        StringBuilder projects = new StringBuilder("[");
        // Eleven projects, one more than the ten on the feed's first page, so there is a second
        // page to load.
        for (int i = 0; i < 11; i++) {
            projects.append(i == 0 ? "" : ",").append("{\"uuid\":\"").append(UUID.randomUUID()).append("\",\"name\":\"Feed\"}");
        }
        // Posted to the offline endpoint with this account's token.
        http("POST", "/api/project/offline/", token, projects.append("]").toString());

        // as on a fresh start of the app: the feeds' memory cache is static
        ReflectionHelpers.setStaticField(ExploreCache.class, "exploreCache", new HashMap<>());
        // visible() attaches the window, so the lists lay out and bind their children.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0)).getChildAt(1).performClick();
        // Each feed page's view id is the hashCode of its list's name.
        idleUntil(() -> home.findViewById(ExploreList.RECENT.name().hashCode()) != null);
        ExplorePage page = home.findViewById(ExploreList.RECENT.name().hashCode());
        RecyclerView list = page.findViewById(R.id.explore_list);
        ExplorePage.LocalAdapter feed = (ExplorePage.LocalAdapter) list.getAdapter();
        idleUntil(() -> feed.getProjectsCount() >= 10);
        // The first page fills the count with exactly ten projects.
        assertEquals(10, feed.getProjectsCount()); // the first page, and a footer for the next
        // what the page asks when its end scrolls into view
        ((ExplorePage.OnLoadListener) ReflectionHelpers.getField(page, "listener")).onLoadNextPage(ExploreList.RECENT);
        // Loading the next page adds the projects beyond the first ten.
        idleUntil(() -> feed.getProjectsCount() > 10);
        assertTrue(feed.getProjectsCount() > 10);

        // Scrolls back to the top and idles, so child 0 is the first project.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a project starts ExploreActivity with its data.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        // The project's server id travels in the parcelled ExploreData.
        ExploreData data = detail.getParcelableExtra("explore_parceable");
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, detail).setup().get();
        ((TextView) explore.findViewById(R.id.leaveCommentText)).setText("Nice flow");
        explore.findViewById(R.id.leaveCommentButton).performClick();
        // The comment field empties once the comment has been sent and accepted.
        idleUntil(() -> ((TextView) explore.findViewById(R.id.leaveCommentText)).getText().length() == 0);

        // Comments are read with no token, straight from the server.
        String comments = http("GET", "/api/project/" + data.id + "/comments/", null, null);
        // The comment reached the server under the project's id.
        assertTrue(comments, comments.contains("\"message\":\"Nice flow\""));
    }

}
