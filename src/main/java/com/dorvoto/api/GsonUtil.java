/*
 * Supplies the shared Gson configuration for API JSON and links parsed entity trees back to their
 * parents. getGson builds a fresh Gson from getBuilder, using underscore field names and a fixed
 * date-time format. formatResponse walks a parsed tree recursively. It sets each entity's parent,
 * then descends from a project into its app icon, properties and images, and from content into its
 * hotspots.
 */
package com.dorvoto.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;

import java.util.Collection;

public class GsonUtil {

    public static void formatResponse(Entity parent, Entity child) {
        formatResponse(parent, new Entity[]{child});
    }

    /**
     * Sets the parent of each entity and recurses into its nested entities.
     */
    public static void formatResponse(Entity parent, Entity[] children) {
        // The recursion goes as deep as the nesting, for example project, image, hotspot, and each
        // level's parent is the entity one level up.
        for(Entity child : children) {
            child.setParent(parent);
            if(child instanceof Project) {
                Project projectChild = (Project) child;
                // A project is marked stale when its reply carried only metadata.
                projectChild.isContentStale = projectChild.containsMetaDataOnly();

                if(projectChild.appIcon != null) {
                    formatResponse(child, new AppIcon[]{projectChild.appIcon});
                }
                Collection properties = projectChild.properties;
                if(properties != null) {
                    // The typed array matches the declared element type, so the cast to Entity[]
                    // succeeds when the collection holds only properties.
                    formatResponse(child, (Entity[]) properties.toArray(new Property[properties.size()]));
                }
                Collection images = projectChild.images;
                if(images != null) {
                    formatResponse(child, (Entity[]) images.toArray(new Content[images.size()]));
                }
            }
            if(child instanceof Content) {
                Collection hotspots = ((Content) child).hotspots;
                if(hotspots != null) {
                    formatResponse(child, (Entity[]) hotspots.toArray(new HotSpot[hotspots.size()]));
                }
            }
        }

    }

    public static GsonBuilder getBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps a Java field such as appIcon to the JSON key app_icon in both directions.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return gsonBuilder;
    }

    /**
     * Builds a new Gson instance on every call instead of sharing one.
     */
    public static Gson getGson() {
        return getBuilder().create();
    }

}
