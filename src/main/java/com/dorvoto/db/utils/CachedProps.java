/*
 * Resolves a project's display settings (device frame, frame color, explore background color,
 * orientation and the hotspot-hint flag) from a collection of name/value Property rows.
 * getProperty turns the collection into a HashMap on first use. Each typed getter reads one key
 * through that map once, applies a default when the key is absent, and caches the result in a
 * field so later calls skip the lookup.
 */
package com.dorvoto.db.utils;

import com.dorvoto.db.entities.Property;
import com.dorvoto.toolbox.ColorParser;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CachedProps {

    /**
     * Sentinel compared by reference, not by content, so it means "not computed yet" and stays
     * distinct from null, which getExploreColor stores when the property is missing.
     */
    private static int[] NOT_SET = new int[4];
    private Collection<Property> list;

    private String frameColor;
    private DeviceFrame frame;
    private int[] exploreBgColor = NOT_SET;

    private Orientation orientation;
    private Map<String, String> props;
    private Boolean showHotspotHints;

    public CachedProps(Collection<Property> list) {
        this.list = list;
    }

    public DeviceFrame getDeviceFrame() {
        if (frame == null) {
            String frameName = getProperty("ui-prj-frame");
            frame = DeviceFrame.DESKTOP;
            
            if (frameName != null) {
                frame = DeviceFrame.findByName(frameName);
            }
        }
        return frame;
    }

    public int[] getExploreColor() {
        // A missing key caches null, and since null is not NOT_SET the lookup is not repeated on
        // later calls.
        if (exploreBgColor == NOT_SET) {
            String colorStr = getProperty("ui-prj-explore-background-hex");
            
            if (colorStr != null) {
                exploreBgColor = ColorParser.getRGB(colorStr);
            } else {
                exploreBgColor = null;
            }
            
        }

        return exploreBgColor;
    }

    public String getFrameColor() {
        if (frameColor == null) {
            frameColor = "black";
            String frame = getProperty("ui-prj-frame-color");
            if (frame != null) {
                frameColor = frame;
            }
        }
        return frameColor;
    }

    public Orientation getOrientation() {
        if (orientation == null) {
            String orient = getProperty("ui-prj-orientation");
            this.orientation = Orientation.PORTRAIT;
            // Only the exact lowercase "landscape" selects LANDSCAPE; any other value or a missing
            // key gives PORTRAIT.
            if ("landscape".equals(orient)) {
                this.orientation = Orientation.LANDSCAPE;
            }

        }
        return orientation;
    }

    public String getProperty(String name) {
        // With a null list the map is never built and every lookup returns null, so each getter
        // falls back to its default; for duplicate names the later Property overwrites the earlier
        // one.
        if (list != null && props == null) {
            Map<String, String> map = new HashMap<String, String>();
            for (Property p : list) {
                map.put(p.name, p.value);
            }
            props = map;
        }

        return props == null ? null : props.get(name);
    }

    public boolean showHotspotHints() {
        if (showHotspotHints == null) {
            showHotspotHints = true;
            String prop = getProperty("ui-prj-show-hints");
            if (prop != null) {
                // "1" turns hints off; any other value, or no key at all, leaves them on.
                showHotspotHints = !"1".equals(prop);
            }
        }

        return showHotspotHints.booleanValue();
    }

}
