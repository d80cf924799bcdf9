/*
 * Catalogs the frames a project can be shown in, each with a string key, a display-name resource,
 * pixel dimensions and a fixed flag. findByName maps a stored key back to a constant. The
 * orientation-aware getters reorder the stored sides, and fitInside and fitOutside use the
 * resulting aspect ratio to place a centered Rect inside, or covering, a target area.
 */
package com.dorvoto.toolbox;

import android.graphics.Rect;

import com.dorvoto.R;

public enum DeviceFrame {

    /**
     * Sides are in pixels in the order given, and only the plain getters keep that order. Some
     * entries share a display-name resource, but every key string differs, so findByName is
     * unambiguous.
     */
    GALAXY_5("s5-frame", R.string.device_frame_galaxy5, 1080, 1920, true),
    LUMNIA_920("lumia920-frame", R.string.device_frame_lumia920, 768, 1280, true),
    IPHONE_6_PLUS("iphone6plus-frame", R.string.device_frame_iphone6_plus, 1080, 1920, true),
    WATCH42("apple-watch-42-frame", R.string.device_frame_apple_watch, 312, 390, true),
    WATCH38("apple-watch-38-frame", R.string.device_frame_apple_watch, 272, 340, true),
    APP_ICON("app-icon", R.string.device_frame_nexus5, 240, 240, true),
    IPHONE5("iphone5-frame", R.string.device_frame_iphone5, 640, 1136, true),
    IPHONE5C("iphone5c-frame", R.string.device_frame_iphone5, 640, 1136, true),
    IPHONE6("iphone6-frame", R.string.device_frame_iphone6, 750, 1334, true),
    NEXUS5("nexus5-frame", R.string.device_frame_nexus5, 1080, 1920, true),
    HTC_ONE("htc-one-frame", R.string.device_frame_htc_one, 1080, 1920, true),
    IPAD("ipad-frame", R.string.device_frame_ipad, 768, 1024, true),
    IPHONE4S("iphone4s-frame", R.string.device_frame_iphone4, 640, 960, true),
    DESKTOP("desktop-view", R.string.device_frame_web, 640, 960, false),
    WEBFRAME("web-frame", R.string.device_frame_web, 640, 960, false),;


    private String name;
    private int friendlyNameResId;
    private int width;
    private int height;
    private boolean isFixedFrame;

    private DeviceFrame(String frameName, int fmResId, int wd, int ht, boolean isFixed) {
        name = frameName;
        width = wd;
        height = ht;
        isFixedFrame = isFixed;
        friendlyNameResId = fmResId;
    }

    /**
     * Linear scan over the keys. No key is null, so a null or unknown name matches nothing and
     * yields DESKTOP rather than null.
     */
    public static DeviceFrame findByName(String name) {
        for (DeviceFrame frame : values()) {
            if (frame.name.equals(name)) {
                return frame;
            }
        }

        return DESKTOP;
    }

    public final Rect fitInside(int offX, int offY, int hotspotWidth, int hotspotHeight, Rect rectToUpdate) {
        return fitInside(offX, offY, hotspotWidth, hotspotHeight, rectToUpdate, Orientation.PORTRAIT);
    }

    public final Rect fitInside(int offX, int offY, int hotspotWidth, int hotspotHeight, Rect rectToUpdate, Orientation orientation) {
        double scaleWidth = hotspotWidth;

        double wdAspectRatio = getWidth(orientation) / (double) getHeight(orientation);
        // Taking the larger per-pixel scale lets the limiting side fill the area while the other
        // falls short. Example: a 1080x1920 frame in portrait has aspect 0.5625; for a 400x400
        // area the candidates are 0.00140625 and 0.0025, so the scale is 0.0025 and the rect is
        // 225x400, with left (int)(200-112.5)=87, right 312, top 0 and bottom 400, before the
        // offsets are added.
        double scaleAmount = Math.max(wdAspectRatio / scaleWidth, 1d / (double) hotspotHeight);

        double hotspotOrigWidth = wdAspectRatio;
        double hotspotOrigHeight = 1;

        double scaledHotspotWidth = hotspotOrigWidth / scaleAmount;
        double scaledHotspotHeight = hotspotOrigHeight / scaleAmount;

        // Centers the rect on the area's midpoint, then shifts it by the offsets. Right and bottom
        // add truncated sizes to the truncated left and top.
        rectToUpdate.left = (int) (hotspotWidth / 2 - scaledHotspotWidth / 2d) + offX;
        rectToUpdate.top = (int) (hotspotHeight / 2 - scaledHotspotHeight / 2d) + offY;
        rectToUpdate.right = rectToUpdate.left + (int) scaledHotspotWidth;
        rectToUpdate.bottom = rectToUpdate.top + (int) scaledHotspotHeight;

        return rectToUpdate;
    }

    public final Rect fitOutside (int offX, int offY, int hotspotWidth, int hotspotHeight, Rect rectToUpdate, Orientation orientation) {
        double scaleWidth = hotspotWidth;

        double wdAspectRatio = getWidth(orientation) / (double) getHeight(orientation);

        // The smaller scale makes the rect cover the area, so it overflows on one axis and goes
        // negative on that side. In the 400x400 example the scale is 0.00140625, giving 400x711
        // with top (int)(200-355.6)=-155 and bottom 556.
        double scaleAmount = Math.min(wdAspectRatio / scaleWidth, 1d / (double) hotspotHeight);

        double hotspotOrigWidth = wdAspectRatio;
        double hotspotOrigHeight = 1;

        double scaledHotspotWidth = hotspotOrigWidth / scaleAmount;
        double scaledHotspotHeight = hotspotOrigHeight / scaleAmount;

        rectToUpdate.left = (int) (hotspotWidth / 2 - scaledHotspotWidth / 2d) + offX;
        rectToUpdate.top = (int) (hotspotHeight / 2 - scaledHotspotHeight / 2d) + offY;
        rectToUpdate.right = rectToUpdate.left + (int) scaledHotspotWidth;
        rectToUpdate.bottom = rectToUpdate.top + (int) scaledHotspotHeight;

        return rectToUpdate;
    }

    public String frameName() {
        return name;
    }

    public int getFriendlyNameResId() {
        return friendlyNameResId;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Portrait reports the longer stored side as the height, and any other value, null included,
     * reports the shorter one. For example, 768x1280 in LANDSCAPE gives height 768 and width 1280.
     */
    public int getHeight(Orientation orientation) {
        return orientation == Orientation.PORTRAIT ? Math.max(getWidth(), getHeight()): Math.min(getWidth(), getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getWidth(Orientation orientation) {
        return orientation == Orientation.PORTRAIT ? Math.min(getWidth(), getHeight()): Math.max(getWidth(), getHeight());
    }

    /**
     * False only for DESKTOP and WEBFRAME. ImageUrlUtil requests its tall thumbnail only for fixed
     * frames.
     */
    public boolean isFixedFrame() {
        return isFixedFrame;
    }
}
