/*
 * Root persisted entity grouping a project's metadata, its eagerly loaded Property rows and its
 * lazily loaded Content images ordered by seq, plus an optional AppIcon reference. The Property
 * rows are wrapped in a CachedProps built on first use and kept for the life of the object. It has
 * no parent, so the parent getters return null and setParent ignores its argument.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.dorvoto.db.utils.CachedProps;

import java.util.Collection;
import java.util.Date;

public class Project extends Entity {

    /**
     * Values for projectCategory.
     */
    public static final int CATEGORY_MY_PROJECT = 0;
    public static final int CATEGORY_SHARED_PROJECT = 1;
    public static final int CATEGORY_EXPLORE = 2;

    @DatabaseField
    public Date dateCreated;

    @DatabaseField
    public Date syncStarted;

    @DatabaseField
    public Date syncEnded;

    @DatabaseField
    public Date dateModified;

    @DatabaseField
    public String name;

    @DatabaseField
    public String vanityUrl;

    @DatabaseField
    public String humanUrl;

    @DatabaseField
    public int isprivate;

    @DatabaseField
    public int numImages;

    @DatabaseField
    public long totalSize;

    /**
     * Saved as the AppIcon's id column.
     */
    @DatabaseField(foreign = true)
    public AppIcon appIcon;

    @DatabaseField
    public int state;

    @DatabaseField
    public int isSyncing;

    @DatabaseField
    public String projectImage;

    @ForeignCollectionField(eager = true)
    public Collection<Property> properties;

    @ForeignCollectionField(eager = false, orderColumnName = "seq", columnName = "imagesCollection")
    public Collection<Content> images;

    @DatabaseField
    public String password;

    @DatabaseField
    public int version;

    @DatabaseField
    public String hotspotsDelta;

    @DatabaseField
    public String sequenceDelta;

    @DatabaseField
    public transient int projectCategory;

    @DatabaseField
    public transient String projectImageFileUri;

    @DatabaseField
    public transient boolean isContentStale;

    /**
     * Not annotated, so never persisted; stays null until getProps or forceCacheProps runs.
     */
    private CachedProps cachedProps;

    public CachedProps getProps() {
        // Built from properties as they stand on the first call; every later call returns that
        // same instance.
        if (cachedProps == null) {
            cachedProps = new CachedProps(properties);
        }
        return cachedProps;
    }

    public boolean containsMetaDataOnly() {
        // True when the images collection has never been assigned, which marks a project holding
        // metadata only.
        return images == null;
    }

    /**
     * Same lazy build as getProps, for callers that only want the cache filled.
     */
    public void forceCacheProps() {
        if (cachedProps == null) {
            cachedProps = new CachedProps(properties);
        }
    }

    @Override
    public String getParentUid() {
        return null;
    }

    @Override
    public Entity getParent() {
        return null;
    }

    @Override
    public void setParent(Entity parent) {
    }
}
