/*
 * Exercises the DAO layer against Robolectric's SQLite through a new DbHelper per test. The helper
 * is opened in setUp, where the project, content and hotspot DAOs are taken from it, and it is
 * closed in tearDown. Each test builds rows through the DAO creation calls and may mark them
 * synced with syncFromServer. It then acts on the rows and reads the outcome back through two
 * helpers: names renders screens as name:seq, so order and numbering are checked in one list
 * comparison, and userMods flattens the pending UserMod rows into a map from entity uid to mod
 * type.
 */
package com.dorvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.HotSpotDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.Transition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The DAO layer on Robolectric's SQLite, driven as ProjectActivity and the sync calls drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoLayerTest {

    private DbHelper db;
    private ProjectDao projects;
    private ContentDao contents;
    private HotSpotDao hotspots;

    @Before
    public void setUp() {
        // Built from the Robolectric application before each test. The three DAOs below come from
        // this one helper, so they read and write the same database.
        db = new DbHelper(RuntimeEnvironment.getApplication());
        projects = db.getProjectDao();
        contents = db.getContentDao();
        hotspots = db.getHotSpotDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Only the name is set. createContent fills in uuid and seq, which the tests read back from
     * these same objects afterwards.
     */
    private static Content screen(String name) {
        Content content = new Content();
        content.name = name;
        return content;
    }

    /**
     * The map is keyed by entity uid, so a second mod for one uid replaces the first and the size
     * counts distinct entities. TreeMap equality compares by content, which lets it be matched
     * against any expected Map.
     */
    private Map<String, String> userMods() {
        Map<String, String> result = new TreeMap<>();
        for (UserMod mod : db.getModDataDao().queryForAll()) {
            result.put(mod.entityUid, mod.type);
        }
        return result;
    }

    /**
     * Screen b at position 1 renders as "b:1".
     */
    private List<String> names(List<Content> list) {
        List<String> result = new ArrayList<>();
        for (Content c : list) {
            result.add(c.name + ":" + c.seq);
        }
        return result;
    }

    /** What a finished sync leaves behind: server ids on every row and no pending UserMods. */
    private void syncFromServer(Project project, Content[] screens, HotSpot... links) {
        // Ids start at 100 and rise across the project, then its properties, screens and links, so
        // every row gets a distinct server id. After these updateFromServer calls the tests expect
        // no UserMod to be left.
        long id = 100;
        project.id = id++;
        projects.updateFromServer(project);
        for (Property p : project.properties) {
            p.id = id++;
            db.getPropertyDao().updateFromServer(p);
        }
        for (Content c : screens) {
            c.id = id++;
            contents.updateFromServer(c);
        }
        for (HotSpot h : links) {
            h.id = id++;
            hotspots.updateFromServer(h);
        }
    }

    @Test
    public void projectScreensReorderedAndOneDeletedSoftlyAreRecordedAsUserMods() {
        Project project = projects.createAndInsertNewProject("Shop", DeviceFrame.IPHONE6, Orientation.PORTRAIT);
        Content a = screen("a"), b = screen("b"), c = screen("c");
        contents.createContent(new Content[]{a, b, c}, project);
        // The hotspot sits on a and links to b. Deleting b later also marks it deleted, so a
        // hotspot goes with its target screen as well as with its owner.
        HotSpot link = hotspots.createLinkedHotSpot(a, new HotSpot(), Transition.FADE, b);

        assertEquals(Arrays.asList("a:1", "b:2", "c:3"), names(contents.queryForAll(false, project.uuid, "seq", true)));
        Map<String, String> created = userMods();
        assertEquals("prj", created.get(project.uuid));
        assertEquals("con", created.get(b.uuid));
        assertEquals("hs", created.get(link.uuid));
        assertEquals(7, created.size()); // project, 2 properties, 3 screens, 1 hotspot

        // Once every row carries a server id the mod table is empty, so the mods checked below
        // come only from the reorder and the delete.
        syncFromServer(project, new Content[]{a, b, c}, link);
        assertTrue(userMods().isEmpty());

        // drag b in front of a, as ProjectActivity's drop does: only the screens whose seq changes
        List<Content> shown = contents.queryForAll(false, project.uuid, "seq", true);
        // Swapping the first two of a, b, c: a goes from seq 1 to 2 and b from 2 to 1, so only
        // they land in updates. c keeps 3 and is left out, which is why the expected mods list
        // just a and b.
        List<Content> order = Arrays.asList(shown.get(1), shown.get(0), shown.get(2));
        List<Content> updates = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).seq != i + 1) {
                order.get(i).seq = i + 1;
                updates.add(order.get(i));
            }
        }
        contents.updatePositions(project, updates);
        assertEquals(Arrays.asList("b:1", "a:2", "c:3"), names(contents.queryForAll(false, project.uuid, "seq", true)));
        Map<String, String> reordered = new TreeMap<>();
        reordered.put(a.uuid, "con");
        reordered.put(b.uuid, "con");
        assertEquals(reordered, userMods());

        // b is synced by now, so its row stays with isDeleted set. The remaining screens are
        // renumbered, which moves c from 3 to 2, and the project's numImages drops to 2.
        contents.deleteImagesById(project, new HashSet<>(Arrays.asList(b.uuid)));

        assertEquals(Arrays.asList("a:1", "c:2"), names(contents.queryForAll(false, project.uuid, "seq", true)));
        assertTrue(contents.queryForId(b.uuid).isDeleted);
        assertTrue(hotspots.queryForId(link.uuid).isDeleted);
        assertEquals(2, projects.queryForId(project.uuid).numImages);
        // No sync has run since the reorder, so the mods for a and b are still pending. c gains
        // one for its new seq and the link gains one for its soft delete, while b's entry is
        // already in the map.
        Map<String, String> deleted = new TreeMap<>(reordered);
        deleted.put(c.uuid, "con");
        deleted.put(link.uuid, "hs");
        assertEquals(deleted, userMods());
    }

    @Test
    public void unsyncedScreenIsDeletedOutrightWithItsHotspots() {
        Project project = projects.createAndInsertNewProject("Draft", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Content a = screen("a"), b = screen("b");
        contents.createContent(new Content[]{a, b}, project);
        HotSpot onA = hotspots.createLinkedHotSpot(a, new HotSpot(), Transition.FADE, b);

        // Neither screen was synced, so a and its hotspot are removed from the tables rather than
        // flagged. No UserMod is left for either, and b closes the gap to become seq 1.
        contents.deleteImagesById(project, new HashSet<>(Arrays.asList(a.uuid)));

        assertNull(contents.queryForId(a.uuid));
        assertNull(hotspots.queryForId(onA.uuid));
        assertEquals(Arrays.asList("b:1"), names(contents.queryForAll(true, project.uuid, "seq", true)));
        assertNull(userMods().get(a.uuid));
        assertNull(userMods().get(onA.uuid));
    }

    @Test
    public void projectRefreshFromServerKeepsScreensPendingUpload() {
        Project project = projects.createAndInsertNewProject("Canvas", DeviceFrame.IPHONE6, Orientation.PORTRAIT);
        Content drawn = screen("drawn");
        drawn.imageFileUri = "file:/data/images/drawn.png";
        drawn.esCanvasFileUri = "file:/data/images/drawn.json";
        // These values are set before creation, together with the local image and canvas URIs. The
        // assertions at the end check that the server refresh leaves them in place.
        drawn.uploadState = 4 | 2;
        contents.createContent(new Content[]{drawn}, project);
        syncFromServer(project, new Content[]{drawn});

        // the project detail as the server sends it: its screens carry no local files or flags
        Project detail = new Project();
        detail.uuid = project.uuid;
        detail.id = project.id;
        detail.properties = projects.queryForId(project.uuid).properties;
        Content served = screen("drawn");
        served.uuid = drawn.uuid;
        served.id = drawn.id;
        served.seq = 1;
        served.version = 2;
        served.setParent(detail);
        detail.images = Arrays.asList(served);
        // The diff is computed against the local rows and then committed. The screen's version is
        // taken from the server, while its local URIs and pending state survive.
        projects.findItemDiffs(true, true, null, detail).commitDifferencesBatch();

        assertEquals(2, contents.queryForId(drawn.uuid).version);
        assertEquals(Arrays.asList("drawn:1"), names(contents.queryForPendingUploads(project.uuid)));
        assertEquals(Arrays.asList("drawn:1"), names(contents.queryForPendingCanvasUploads()));
        assertEquals(drawn.imageFileUri, contents.queryForPendingUploads().get(0).imageFileUri);
    }

    @Test
    public void fullRefreshKeepsOfflineProjectAndDropsSyncedOneGoneFromServer() {
        Project offline = projects.createAndInsertNewProject("Offline", DeviceFrame.IPHONE6, Orientation.PORTRAIT);
        Project gone = projects.createAndInsertNewProject("Gone", DeviceFrame.IPHONE6, Orientation.PORTRAIT);
        Content goneScreen = screen("g");
        contents.createContent(new Content[]{goneScreen}, gone);
        syncFromServer(gone, new Content[]{goneScreen});

        // The server list is empty, so the synced project counts as gone: it and its screen are
        // deleted. The project that was never synced has no server id and is kept.
        projects.findListDiffs(true, false, new ArrayList<Project>(), ProjectDao.MY_PROJECTS_ONLY)
                .commitDifferencesBatch();

        assertEquals("Offline", projects.queryForId(offline.uuid).name);
        assertNull(projects.queryForId(gone.uuid));
        assertNull(contents.queryForId(goneScreen.uuid));
    }
}
