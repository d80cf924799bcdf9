/*
 * Shared ORMLite columns for project content such as Content and AppIcon: naming, file locations,
 * thumbnails, dimensions, pixel colours, version and a status code. Every row must reference a
 * Project through the non-null parent column, and the parent accessors cast to and from Project.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class ContentBase extends Entity {

    /**
     * Codes held in uploadState; UPLOAD_NONE is the default for a new instance.
     */
    public static final int UPLOAD_NONE = 0;
    public static final int UPLOAD_CANVAS = 2;
    public static final int UPLOAD_IMAGE = 4;

    /**
     * Codes for the status field: negative values are error states, and the non-negative values
     * run from the first upload through processing to finished, changed and new processing; the
     * connecting error at -4 is declared after the others.
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_CMYK = -3;
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_FINAL = -2;
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_REQUEUEING = -1;
    public static final int QUEUE_IMG_STATUS_UPLOAD_FIRST = 0;
    public static final int QUEUE_IMG_STATUS_UPLOAD_START = 1;
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING = 2;
    public static final int QUEUE_IMG_STATUS_UPLOAD_EXT_PROCESSING = 3;
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING_PSD = 4;
    public static final int QUEUE_IMG_STATUS_UPLOAD_FINISHED = 5;
    public static final int QUEUE_IMG_STATUS_HAS_CHANGED = 6;
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING_NEW = 7;
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_CONNECTING = -4;

    //data fields

    @DatabaseField
    public String contentType;

    @DatabaseField
    public String name;//human name

    @DatabaseField
    public String directory;

    @DatabaseField
    public String thumbnail;

    @DatabaseField
    public String previewThumbnail;

    @DatabaseField
    public String previewThumbnail640;

    @DatabaseField
    public String url;

    @DatabaseField
    public long size;

    @DatabaseField
    public String hotspotsDelta;

    @DatabaseField
    public int status;

    @DatabaseField
    public String statusPixelColour;

    @DatabaseField
    public String bottomPixelColour;

    @DatabaseField
    public String topPixelColour;

    @DatabaseField
    public int version;

    @DatabaseField
    public int height;

    @DatabaseField
    public int width;

    @DatabaseField
    public String layerParent;

    /**
     * Starts at UPLOAD_NONE for every new instance.
     */
    @DatabaseField
    public transient int uploadState = UPLOAD_NONE;

    @DatabaseField
    public transient String imageFileUri;

    @DatabaseField
    public transient String thumbFileUri;

    /**
     * Saved as the parent Project's id; canBeNull=false means a row cannot be stored without a
     * parent.
     */
    @DatabaseField(columnName="parent", canBeNull=false, foreign=true)
    protected transient Project parent;

    @Override
    public Entity getParent() {
        return parent;
    }

    @Override
    public String getParentUid() {
        // Requires parent to be set, since the uuid is read straight from it.
        return parent.uuid;
    }

    @Override
    public void setParent(Entity parent) {
        // Throws ClassCastException when given anything but a Project.
        this.parent = (Project) parent;
    }
}
