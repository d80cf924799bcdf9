/*
 * Robolectric tests that drive Home, the sign-up screen and the REST client against StubServer,
 * which is started before each test along with an emptied database. Each test clicks through real
 * views or calls the client, then waits with idleUntil for background work to finish before
 * asserting on the result. The results checked are a video URI handed to the player, a
 * DownloadManager entry, a bitmap in the avatar view, and the pixel size of thumbnails fetched
 * over HTTP. The size helper opens each thumbnail address and decodes it to read its width and
 * height.
 */
package com.dorvoto.app;

import static com.dorvoto.app.AppJobsTest.idleUntil;
import static com.dorvoto.app.HomeJobsTest.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ImgUploadResponse;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.HomeFreePadFragment;
import com.dorvoto.app.activities.HomeSettingsFragment;
import com.dorvoto.app.activities.SignUpActivity;
import com.dorvoto.app.activities.WistiaVideoActivity;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.providers.UnsplashProvider;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.CanvasConfiguration;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.InputField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

/** Jobs that reach the outside services: the tutorial video, the sketch book, avatars, CDN thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesJobsTest {
    /**
     * The application Robolectric gives each test; it reaches system services, the database helper
     * and the activities' intents.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so requests sent while the activities start up
        // have a server to answer them.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Accounts and projects left by an earlier test would otherwise show up in this one's
        // screens.
        DbHelper.get(app).clearAll();
    }

    private static HomeActivity home() {
        // setup() takes the activity through create, start and resume, so its fragments and footer
        // tabs exist on return.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void tutorialVideoGetsItsFileAndAnUnknownVideoShowsTheFailure() throws Exception {
        HomeActivity home = home();
        // Tab 3 holds the settings fragment; the click's startActivity is only recorded by the
        // shadow, not run.
        tab(home, 3, HomeSettingsFragment.class).findViewById(R.id.videoTutorial).performClick();
        // Built from the recorded intent, the video activity looks up the same video the settings
        // button asked for.
        WistiaVideoActivity video = Robolectric.buildActivity(WistiaVideoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        // The URI is set only after the media lookup has answered, so the test waits for it rather
        // than reading it at once.
        idleUntil(() -> player.getVideoURIString() != null);
        // of the media's files, the 640 wide MP4
        assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith("/Mp4VideoFile-640.mp4"));

        // An id the server has no media for, under the same extra key the settings button's intent
        // uses.
        WistiaVideoActivity unknown = Robolectric.buildActivity(WistiaVideoActivity.class,
                new Intent(app, WistiaVideoActivity.class).putExtra("wistia-video-id", "no-such-video")).setup().get();
        View failed = unknown.findViewById(R.id.failed);
        // The failure view turns visible only once the lookup has failed, which happens after the
        // activity is already up.
        idleUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, failed.getVisibility());
    }

    @Test
    public void printTabDownloadsTheSketchBook() throws Exception {
        // Tab 2 holds the print fragment; its sketch book button hands a request to
        // DownloadManager.
        tab(home(), 2, HomeFreePadFragment.class).findViewById(R.id.email_sketch_book).performClick();

        // A query with no filter returns every enqueued download; moveToFirst fails the test if
        // the button enqueued nothing.
        Cursor downloads = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(downloads.moveToFirst());
        String address = downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI));
        // The sketch book comes from the static assets that StubServer serves on port 8486.
        assertEquals("http://127.0.0.1:8486/static/assets/devices.pdf", address);
    }

    @Test
    public void avatarOfASignedUpAccountShows() throws Exception {
        // Signing up through the form leaves a signed-in account whose avatar the settings tab
        // then loads.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((InputField) signUp.findViewById(R.id.full_name_field)).setText("Ann Lee");
        ((InputField) signUp.findViewById(R.id.email_field)).setText(AccountJobsTest.unique("avatar"));
        ((InputField) signUp.findViewById(R.id.password_field)).setText("secret1");
        signUp.findViewById(R.id.signup_btn_create).performClick();
        // The activity finishes only after the server has accepted the new account.
        idleUntil(signUp::isFinishing);

        // A fresh Home reads the account the sign-up stored, and its settings tab shows that
        // account's avatar.
        ImageView avatar = tab(home(), 3, HomeSettingsFragment.class).findViewById(R.id.avatar_image);
        // The avatar arrives from the network, so the test waits until the view holds a bitmap
        // before asserting.
        idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Fetches the image at url and returns {width, height}; if the stream cannot be decoded,
     * BitmapFactory leaves both values at -1, which fails the size comparisons. try-with-resources
     * closes the stream on every path.
     */
    private static int[] size(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            BitmapFactory.decodeStream(in, null, o);
            return new int[] {o.outWidth, o.outHeight};
        }
    }

    @Test
    public void thumbnailsOfAnUploadedImageComeScaledFromTheCdn() throws Exception {
        RestApi api = RestApi.get(app);
        // The upload needs a signed-in account; a new one is made and its token set on the shared
        // RestApi.
        api.setMarvelToken(AccountJobsTest.signUp(AccountJobsTest.unique("cdn"), "secret1"));
        // a stock photo, uploaded from its address as the canvas's picked images are, to the address the canvas gave it
        StockImageData photo = new UnsplashProvider().load("deep blue", 0).get(0);
        // nanoTime makes the upload's id unique per run, so repeated runs do not overwrite each
        // other's images.
        String uuid = "u" + System.nanoTime();
        // The server fetches the photo from its large address itself; the device sends no image
        // bytes.
        ApiRequest.Future<ImgUploadResponse> upload = api.uploadRemoteEaselImage(Uri.parse(photo.getLargeUrl()), uuid);
        // Waits until the upload's future completes; the assertions below need the stored copy.
        idleUntil(upload::isDone);
        // A portrait NEXUS5 project, whose project image takes the portrait transformation.
        Project project = DbHelper.get(app).getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // The address is the one the canvas resolves for this uuid and extension, the same one a
        // placed image gets.
        project.projectImage = new CanvasConfiguration(app).onResolveImportedImage(uuid, null, photo.getExtension()).toString();
        Content screen = new Content();
        screen.url = project.projectImage;
        // The stock photo's own width and height decide whether the thumbnail treats the screen as
        // landscape.
        screen.width = photo.getWidth();
        screen.height = photo.getHeight();

        // The uploaded copy is 1080 x 720: a landscape screen's thumbnail comes within 1200 x 260, a portrait
        // project's image within its named transformation's 320 x 568.
        assertArrayEquals(new int[] {390, 260}, size(ImageUrlUtil.getThumbUrl(app, screen)));
        // Both fits keep the 3:2 ratio. 1080 x 720 scaled by 260/720 gives 390 x 260, within 1200
        // x 260. Scaled by 320/1080 it gives 320 x 213, within 320 x 568.
        assertArrayEquals(new int[] {320, 213}, size(ImageUrlUtil.getProjectImage(app, project)));
    }
}
