/*
 * Persisted content item of a project, with a sequence number for ordering and a lazily loaded
 * collection of its hotspots.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

public class Content extends ContentBase {

    public Content() { }
    /**
     * Project.images sorts its collection by this column.
     */
    @DatabaseField
    public int seq;

    @DatabaseField
    public transient String esCanvasFileUri;

    @DatabaseField
    public String esCanvasId;

    @DatabaseField
    public boolean isAppIcon = false;

    /**
     * Lazy, so hotspots are fetched from the database when the collection is used.
     */
    @ForeignCollectionField(eager=false)
    public Collection<HotSpot> hotspots;

}
