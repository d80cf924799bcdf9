package com.dorvoto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dorvoto.app.activities.*;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.widgets.CropableFileSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Activity open(Class<? extends Activity> c, Intent i) {
        i.setClass(RuntimeEnvironment.getApplication(), c);
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        assertNotNull(a);
        return a;
    }

    private Project project() {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project p = db.getProjectDao().createAndInsertNewProject("P", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        return p;
    }

    private Content content(Project p) throws Exception {
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.png");
        Bitmap b = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream os = new FileOutputStream(f); b.compress(Bitmap.CompressFormat.PNG, 100, os); os.close();
        Content c = new Content();
        c.setParent(p); c.width = 1080; c.height = 1920; c.name = "Screen 1.png";
        c.imageFileUri = Uri.fromFile(f).toString(); c.thumbFileUri = c.imageFileUri;
        db.getContentDao().createContent(new Content[]{c}, p);
        return c;
    }

    @Test public void pop() { open(PopWelcomeActivity.class, new Intent()); }
    @Test public void choice() { open(SignInChoiceActivity.class, new Intent().putExtra("sign_in_from", 4)); }
    @Test public void email() { open(SignInEmailActivity.class, new Intent()); }
    @Test public void signup() { open(SignUpActivity.class, new Intent()); }
    @Test public void forgot() { open(SignInForgotPassActivity.class, new Intent()); }
    @Test public void create() { open(CreateActivity.class, new Intent()); }
    @Test public void projectScreen() { Project p = project(); open(ProjectActivity.class, new Intent().putExtra("project-uid", p.uuid)); }
    @Test public void projectWithContent() throws Exception { Project p = project(); content(p); open(ProjectActivity.class, new Intent().putExtra("project-uid", p.uuid)); }
    @Test public void camera() { Project p = project(); open(CameraActivity.class, new Intent().putExtra("project-uid", p.uuid).putExtra("crop-orientation", Orientation.PORTRAIT).putExtra("crop-frame", DeviceFrame.NEXUS5)); }
    @Test public void crop() throws Exception {
        Project p = project(); Content c = content(p);
        CropableFileSet set = new CropableFileSet(); set.add(Uri.parse(c.imageFileUri), DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        open(CropActivity.class, new Intent().putExtra("croppable-items", set).putExtra("name-prefix", "P"));
    }
    @Test public void hotspot() throws Exception { Project p = project(); Content c = content(p); open(HotspotActivity.class, new Intent().putExtra("project-uid", p.uuid).putExtra("image-data-uid", c.uuid)); }
    @Test public void link() throws Exception { Project p = project(); Content c = content(p); open(LinkActivity.class, new Intent().putExtra("project-uid", p.uuid).putExtra("image-data-uid", c.uuid).putExtra("hotspot-uid", "h")); }
    @Test public void play() throws Exception { Project p = project(); content(p); open(PlayActivity.class, new Intent().putExtra("project-uid", p.uuid)); }
    @Test public void explore() { ExploreData d = new com.google.gson.Gson().fromJson("{\"uuid\":\"u\",\"id\":3,\"name\":\"n\"}", ExploreData.class); open(ExploreActivity.class, new Intent().putExtra("explore_parceable", d)); }
    @Test public void wistia() { open(WistiaVideoActivity.class, new Intent().putExtra("wistia-video-id", "x")); }
    @Test public void dialog() { open(DialogActivity.class, new Intent()); }
    @Test public void homeTabs() {
        HomeActivity h = (HomeActivity) open(HomeActivity.class, new Intent());
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) h.findViewById(com.dorvoto.R.id.footer_tabs)).getChildAt(0);
        for (int i : new int[]{1,2,3,0}) { row.getChildAt(i).performClick(); org.robolectric.shadows.ShadowLooper.idleMainLooper(); }
    }
}
