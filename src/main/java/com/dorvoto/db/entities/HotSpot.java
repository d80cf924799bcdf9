/*
 * Persisted clickable region on a Content item, bounded by x,y and x2,y2, with a type, status,
 * link target, overlay placement and timer settings. The int constants give the allowed values for
 * type, status, location and overlayPosition. Helper predicates read the clone and link fields to
 * classify a hotspot, and the parent accessors cast to and from Content.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class HotSpot extends Entity {

    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_FIXED_HORIZONTAL = 2;
    public static final int TYPE_FIXED_VERTICAL = 3;
    public static final int TYPE_BACK = 4;
    public static final int TYPE_URL = 5;
    public static final int TYPE_ANCHOR = 6;
    public static final int TYPE_EMBEDDED = 7;

    public static final int STATUS_HOTSPOT_ACTIVE = 1;
    public static final int STATUS_HOTSPOT_DETACHED = 2;
    public static final int STATUS_HOTSPOT_DELETED = 3;

    public static final int LOCATION_POSITION_LEFT = 1;
    public static final int LOCATION_POSITION_RIGHT = 2;
    public static final int LOCATION_POSITION_TOP = 3;
    public static final int LOCATION_POSITION_BOTTOM = 4;

    public static final int OVERLAY_POSITION_MANUAL = 0;
    public static final int OVERLAY_POSITION_CENTRE = 1;
    public static final int OVERLAY_POSITION_TOPLEFT = 2;
    public static final int OVERLAY_POSITION_TOPCENTRE = 3;
    public static final int OVERLAY_POSITION_TOPRIGHT = 4;
    public static final int OVERLAY_POSITION_BOTTOMLEFT = 5;
    public static final int OVERLAY_POSITION_BOTTOMCENTRE = 6;
    public static final int OVERLAY_POSITION_BOTTOMRIGHT = 7;

    /**
     * Must reference a Content; saved as that Content's id.
     */
    @DatabaseField(columnName = "parent", canBeNull = false, foreign = true)
    protected transient Content parent;

    @DatabaseField
    public int x;

    @DatabaseField
    public int x2;

    @DatabaseField
    public int y;

    @DatabaseField
    public int y2;

    @DatabaseField
    public String deltaCheck;

    @DatabaseField
    public String destImgUuid;

    /**
     * -1 means no destination image key; isHotspotLinked tests against this default.
     */
    @DatabaseField
    public long destImgFk = -1;

    @DatabaseField
    public long imgOwnerFk = -1;

    @DatabaseField
    public String transition;

    @DatabaseField
    public int anchorYPos = -1;

    @DatabaseField
    public boolean maintainScroll;

    @DatabaseField
    public boolean smoothScroll;

    @DatabaseField
    public String externalUrl;

    @DatabaseField
    public String projectHotspotDelta;

    @DatabaseField
    public String action;

    @DatabaseField
    public int type = TYPE_STANDARD;

    @DatabaseField(index = true)
    public String clonedUuid;//null or own uuid if it's the original

    @DatabaseField
    public int status = STATUS_HOTSPOT_ACTIVE;

    @DatabaseField
    public String url;

    @DatabaseField
    public int location;

    @DatabaseField
    public boolean stayOnPage;

    @DatabaseField
    public boolean isOverlay;

    @DatabaseField
    public int overlayPosition;

    @DatabaseField
    public int overlayX;

    @DatabaseField
    public int overlayY;

    @DatabaseField
    public String overlayBackgroundColour;

    @DatabaseField
    public float timer;

    /**
     * This field and ownerHotspot have no DatabaseField annotation, so ORMLite does not store
     * them.
     */
    public long[] images;

    public long ownerHotspot;

    /**
     * True for a hotspot with no clone link or one that points at itself; for example, clonedUuid
     * equal to uuid gives true here and also true from isClone.
     */
    public boolean isOriginal() {
        return clonedUuid == null || uuid.equals(clonedUuid);
    }

    public boolean isEditingSupported() {
        // A null action passes because the constant is the receiver; action "timer" with
        // TYPE_STANDARD gives false, while TYPE_BACK with no action gives true.
        return !"timer".equals(action) && (type == TYPE_STANDARD || type == TYPE_BACK);
    }

    /**
     * Only TYPE_FIXED_HORIZONTAL counts; TYPE_FIXED_VERTICAL gives false.
     */
    public boolean isHeaderOrFooter() {
        return type == TYPE_FIXED_HORIZONTAL;
    }

    public boolean isClone() {
        return clonedUuid != null;
    }

    /**
     * Linked when either the destination uuid is set or the foreign key differs from its -1
     * default.
     */
    public boolean isHotspotLinked() {
        return destImgUuid != null || destImgFk != -1;
    }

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
        // Throws ClassCastException unless given a Content.
        this.parent = (Content) parent;
    }
}
