package com.dorvoto.app;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.app.activities.CameraActivity;
import com.dorvoto.app.activities.CreateActivity;
import com.dorvoto.app.activities.CropActivity;
import com.dorvoto.app.activities.DialogActivity;
import com.dorvoto.app.activities.ExploreActivity;
import com.dorvoto.app.activities.HomeActivity;
import com.dorvoto.app.activities.HotspotActivity;
import com.dorvoto.app.activities.LinkActivity;
import com.dorvoto.app.activities.PlayActivity;
import com.dorvoto.app.activities.PopWelcomeActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInChoiceActivity;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.app.activities.SignInForgotPassActivity;
import com.dorvoto.app.activities.SignUpActivity;
import com.dorvoto.app.activities.WistiaVideoActivity;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Each screen opens, with its layout and resources, from the intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private DbHelper db;
    private Project project;
    private Content screen;

    @Before
    public void setUp() throws Exception {
        db = DbHelper.get(RuntimeEnvironment.getApplication());
        // as CreateActivity makes a project, and ProjectActivity a screen from a cropped photo
        project = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        screen = new Content();
        screen.setParent(project);
        screen.width = 1080;
        screen.height = 1920;
        screen.imageFileUri = Uri.fromFile(file).toString();
        screen.thumbFileUri = screen.imageFileUri;
        db.getContentDao().createContent(new Content[]{screen}, project);
    }

    private Activity open(Class<? extends Activity> c, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), c);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(c.getSimpleName() + " closed", a.isFinishing());
        return a;
    }

    @Test
    public void homeAndItsTabs() {
        Activity home = open(HomeActivity.class, new Intent());
        ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0);
        for (int i : new int[] {1, 2, 3, 0}) { // Explore, Print, Settings, Home
            row.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
        }
        open(PopWelcomeActivity.class, new Intent());
        open(ExploreActivity.class, new Intent().putExtra("explore_parceable",
                new Gson().fromJson("{\"uuid\":\"u\",\"id\":3,\"name\":\"n\"}", ExploreData.class)));
        open(WistiaVideoActivity.class, new Intent().putExtra("wistia-video-id", "v"));
        open(DialogActivity.class, new Intent());
    }

    @Test
    public void signInScreens() {
        open(SignInChoiceActivity.class, new Intent().putExtra("sign_in_from", 4));
        open(SignInEmailActivity.class, new Intent().putExtra("email-address", "a@b.c"));
        open(SignUpActivity.class, new Intent());
        open(SignInForgotPassActivity.class, new Intent());
    }

    @Test
    public void projectScreens() {
        open(CreateActivity.class, new Intent());
        open(ProjectActivity.class, new Intent().putExtra("project-uid", project.uuid));
        open(HotspotActivity.class, new Intent().putExtra("project-uid", project.uuid)
                .putExtra("image-data-uid", screen.uuid));
        open(LinkActivity.class, new Intent().putExtra("project-uid", project.uuid)
                .putExtra("image-data-uid", screen.uuid).putExtra("hotspot-uid", "h"));
        open(PlayActivity.class, new Intent().putExtra("project-uid", project.uuid));
        open(CameraActivity.class, new Intent().putExtra("project-uid", project.uuid)
                .putExtra("crop-orientation", Orientation.PORTRAIT).putExtra("crop-frame", DeviceFrame.NEXUS5));
        CropableFileSet photos = new CropableFileSet();
        photos.add(Uri.parse(screen.imageFileUri), DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        open(CropActivity.class, new Intent().putExtra("croppable-items", photos).putExtra("name-prefix", "P"));
    }
}
