/*
 * Builds, from every UserMod record, an in-memory tree of the projects that have unsynced changes,
 * holding only their changed children. The constructor runs the add passes in a fixed order
 * against one DbHelper and releases it at the end. Each find method caches by uid, so every mod
 * naming the same entity gets the same instance, and each project is loaded once with its child
 * lists cleared. allUnsyncedIds gathers each entity that has its own mod, and the dirty maps are
 * later read through getDirtyList and getContentRequiringEsCanvasId.
 */
package com.dorvoto.sync.calls;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;
import com.dorvoto.db.utils.DbHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class UnsyncedTree {

    /**
     * These caches are keyed by uid, and each value is shared by every mod naming that uid.
     * Attaching a child to a project therefore changes the very project that getDirtyList returns.
     */
    private Map<String, Project> dirtyProjects = new HashMap<String, Project>();
    private Map<String, HotSpot> dirtyHotspots = new HashMap<String, HotSpot>();
    private Map<String, Property> dirtyProperties = new HashMap<String, Property>();
    private Map<String, Content> dirtyImages = new HashMap<String, Content>();
    private Map<String, AppIcon> dirtyIcons = new HashMap<String, AppIcon>();
    /**
     * Holds the entities that have a mod of their own. A content loaded only as a hotspot's parent
     * is not in it, and addContents uses the add result to skip a content it has already placed.
     */
    private Set<Entity> allUnsyncedIds = new HashSet<Entity>();

    public UnsyncedTree(Context context) {
        DbHelper dbHelper = DbHelper.get(context);
        List<UserMod> userMods = dbHelper.getModDataDao().queryForAll();

        // Hotspots are added before contents so contents loaded for a hotspot already exist when
        // their own modification is processed. A content reached both ways is added to
        // project.images only once.
        addHotspots(dbHelper, userMods);
        // addProjects runs last and only marks projects, because the earlier passes already loaded
        // each project they touched through findProject.
        addContents(dbHelper, userMods);
        addAppIcon(dbHelper, userMods);
        addProperties(dbHelper, userMods);
        addProjects(dbHelper, userMods);

        DbHelper.releaseHelper();
    }

    private void addAppIcon(DbHelper dbHelper, List<UserMod> userMods) {
        for (UserMod mod : userMods) {
            if (mod.isAppIconEntity()) {
                AppIcon appIcon = findAppIcon(dbHelper, mod.entityUid);
                Project project = findProject(dbHelper, mod.projectUid);
                // A project holds one app icon, so a later mod for another icon of the same
                // project replaces it.
                appIcon.setParent(project);

                allUnsyncedIds.add(appIcon);
                project.appIcon = appIcon;
            }
        }
    }

    private void addContents(DbHelper dbHelper, List<UserMod> userMods) {
        for (UserMod mod : userMods) {
            if (mod.isImageDataEntity()) {
                Content content = findImageData(dbHelper, mod.entityUid);
                Project project = findProject(dbHelper, mod.projectUid);
                content.setParent(project);
                // A duplicate mod for the same content is skipped. A content first placed by
                // addHotspots is not yet in the set, so it passes here.
                if (!allUnsyncedIds.add(content)) {
                    continue;
                }

                if (project.images == null) {
                    project.images = new ArrayList<Content>();
                }
                // Removing first keeps a content already placed by addHotspots from appearing
                // twice; it is then appended again at the end of the list.
                project.images.remove(content);

                // The count excludes this content because it was just removed. With two deleted
                // contents already in the list, seq becomes -(2+1) = -3.
                if (content.isDeleted) {
                    //softly deleted content gets a negative sequence
                    content.seq = -(getNumSoftlyDeletedImages(project.images) + 1);
                }
                project.images.add(content);
            }
        }
    }

    private void addHotspots(DbHelper dbHelper, List<UserMod> userMods) {
        for (UserMod mod : userMods) {
            if (mod.isHotSpotEntity()) {
                HotSpot hotspot = findHotSpot(dbHelper, mod.entityUid);
                Project project = findProject(dbHelper, mod.projectUid);
                allUnsyncedIds.add(hotspot);

                // The hotspot's parent content is attached to the project even without a mod of
                // its own, but it is not added to allUnsyncedIds here.
                Content content = findImageData(dbHelper, hotspot.getParentUid());
                if (project.images == null) {
                    project.images = new ArrayList<Content>();
                }
                content.setParent(project);
                if (!project.images.contains(content)) {
                    project.images.add(content);
                }

                if (content.hotspots == null) {
                    content.hotspots = new ArrayList<HotSpot>();
                }

                // findImageData cleared the content's hotspot list, so the list ends up holding
                // only modified hotspots.
                content.hotspots.add(hotspot);
                hotspot.setParent(content);
            }
        }
    }

    private void addProjects(DbHelper dbHelper, List<UserMod> userMods) {
        for (UserMod mod : userMods) {
            if (mod.isProjectEntity()) {
                Project project = findProject(dbHelper, mod.projectUid);
                allUnsyncedIds.add(project);
            }
        }
    }

    private void addProperties(DbHelper dbHelper, List<UserMod> userMods) {
        for (UserMod mod : userMods) {
            if (mod.isPropertyEntity()) {
                Project project = findProject(dbHelper, mod.projectUid);
                Property property = findProperty(dbHelper, mod.entityUid);
                allUnsyncedIds.add(property);

                if (project.properties == null) {
                    project.properties = new ArrayList<Property>();
                }

                property.setParent(project);
                // Each property mod appends to the list, which starts empty because findProject
                // cleared it.
                project.properties.add(property);
            }
        }
    }

    private AppIcon findAppIcon(DbHelper dbHelper, String uid) {
        AppIcon appIcon = dirtyIcons.get(uid);
        if (appIcon == null) {
            //query the appIcon data first
            appIcon = dbHelper.getAppIconDao().queryForId(uid);
            dirtyIcons.put(uid, appIcon);
        }
        return appIcon;
    }

    private HotSpot findHotSpot(DbHelper dbHelper, String uid) {
        HotSpot hotSpot = dirtyHotspots.get(uid);
        if (hotSpot == null) {
            //query the hotspot first
            hotSpot = dbHelper.getHotSpotDao().queryForId(uid);
            dirtyHotspots.put(uid, hotSpot);
        }
        return hotSpot;
    }

    private Content findImageData(DbHelper dbHelper, String uid) {
        Content content = dirtyImages.get(uid);
        if (content == null) {
            //query the image data first
            content = dbHelper.getContentDao().queryForId(uid);
            content.hotspots = null; //drop the loaded hotspots, only unsynced ones are added later
            dirtyImages.put(uid, content);
        }
        return content;
    }

    private Project findProject(DbHelper dbHelper, String uid) {
        Project project = dirtyProjects.get(uid);
        if (project == null) {
            //query the project first
            project = dbHelper.getProjectDao().queryForId(uid);

            //NOTE: we want to exclude querying children here,
            //we will be doing so manually in the loop
            //for resources that need to be synced
            project.images = null;
            project.properties = null;
            project.appIcon = null;
            dirtyProjects.put(uid, project);
        }
        return project;
    }

    private Property findProperty(DbHelper dbHelper, String uid) {
        Property property = dirtyProperties.get(uid);
        if (property == null) {
            //query the property first
            property = dbHelper.getPropertyDao().queryForId(uid);
            dirtyProperties.put(uid, property);
        }
        return property;
    }

    private int getNumSoftlyDeletedImages(Collection<Content> contentArray) {
        int num = 0;
        for (Content content : contentArray) {
            if (content.isDeleted) {
                num++;
            }
        }
        return num;
    }

    /**
     * this returns all unsynced Contents that have an esCanvasFileUri but no esCanvasId yet
     */
    protected Collection<Content> getContentRequiringEsCanvasId() {

        // Reads every loaded content, including ones loaded only as hotspot parents, not just
        // those with their own mod.
        Collection<Content> contentArray = dirtyImages.values();

        Collection<Content> filteredArray = new ArrayList<Content>();

        //keeps the contents that have a canvas file but no canvas id
        for (Content contentObj : contentArray) {

            if (contentObj.esCanvasFileUri != null && contentObj.esCanvasId == null) {
                filteredArray.add(contentObj);
            }
        }

        return filteredArray;
    }


    public Collection<Project> getDirtyList() {
        return dirtyProjects.values();
    }

    /**
     * Every add pass loads the project of each mod it handles. The tree is therefore empty exactly
     * when no mod matched any of the five entity kinds.
     */
    public boolean isEmpty() {
        return getDirtyList().isEmpty();
    }

    @Override
    public String toString() {
        return "Unsynced: Proj=" + dirtyProjects.size() + " Img=" + dirtyImages.size() + " Props=" + dirtyProperties.size() +
                " Hotspots=" + dirtyHotspots.size();
    }
}
