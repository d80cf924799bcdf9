/*
 * Rewrites the JSON bodies of project, content and hotspot calls in both directions. Before
 * upload, a project's images array becomes an object keyed by each image's seq. Each screen's
 * hotspots are cut down to non-clones and originals, and originals gain their linked screen ids
 * from the local database and an owner_hotspot equal to their own id. On the way back, images
 * become an array again, sorted by key, and each hotspot linked to other screens of the project is
 * copied into them with a derived uuid and a cloned_uuid pointing at the original. The Filter
 * subclasses choose which of these steps apply to a listing, an explore result, a single project,
 * content or one hotspot, while Filter itself passes bodies through unchanged.
 */
package com.dorvoto.api;

import android.content.Context;

import com.dorvoto.db.utils.DbHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Intercepts and modifies JSON API requests and responses
public class JsonFilters {

    // Converts object with numeric keys to a JSON array
    private static void convertContentMapToArray(JSONObject content) throws JSONException {
        // Runs on server responses, where "images" arrives as an object such as
        // {"2":{..},"0":{..},"10":{..}}; when the key is absent the content is left untouched.
        JSONObject imagesMap = content.optJSONObject("images");
        JSONArray imagesArray = new JSONArray();
        if (imagesMap != null) {
            Iterator<String> keys = imagesMap.keys();
            List<JSONObject> imagesList = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject image = (JSONObject) imagesMap.get(key);
                // Each key must parse as an int and each value must be an object, or parseInt or
                // the cast throws; the key is written back as "seq" so the order survives once the
                // keys are gone.
                image.put("seq", Integer.parseInt(key));
                imagesList.add(image);
            }
            // Sorts numerically, so keys "2", "0", "10" come out as seq 0, 2, 10 rather than in
            // string order, where "10" precedes "2"; if either image lacks an int "seq" the
            // comparator reports them equal.
            Collections.sort(imagesList, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    int result = 0;
                    try {
                        result = a.getInt("seq") - b.getInt("seq");
                    } catch (Throwable t) {
                    }
                    return result;
                }
            });
            for (JSONObject image : imagesList) {
                imagesArray.put(image);
            }
            // The array replaces the object under the same key, so callers can then read "images"
            // with optJSONArray.
            content.put("images", imagesArray);
        }
    }

    /**
     * Derives a repeatable id from the pair of uuids: the concatenation is hashed with MD5 and
     * nameUUIDFromBytes hashes that digest into a name-based UUID, so the same hotspot and image
     * always yield the same clone uuid across responses.
     */
    private static UUID createParentChildUuid(String hotspotUuid, String imageUuid) {
        UUID uuid = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(new StringBuilder().append(hotspotUuid).append(imageUuid).toString().getBytes());
            uuid = UUID.nameUUIDFromBytes(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return uuid;
    }

    // Formats and filters output for hotspots that are linked to multiple screens
    private static void formatContentRequest(JSONObject content, Context context) throws JSONException {
        // Runs before upload on one screen's content; a missing "hotspots" array leaves the
        // content unchanged.
        JSONArray hotspots = content.optJSONArray("hotspots");
        if (hotspots != null) {
            JSONArray validHotspots = new JSONArray();
            for (int i = 0; i < hotspots.length(); i++) {
                JSONObject hotspot = hotspots.getJSONObject(i);
                // Formatting runs before the keep-or-drop check, so kept originals already carry
                // their linked "images" and "owner_hotspot" when sent.
                formatHotspotRequest(hotspot, context);
                String cloneUuid = hotspot.optString("cloned_uuid", null);
                //Only hotspots that are not a clone or have the UUID of their parent hotspot get passed in
                if (cloneUuid == null) {
                    validHotspots.put(hotspot);
                } else if (hotspot.getString("uuid").equals(cloneUuid)) {
                    validHotspots.put(hotspot);
                }
            }
            // Kept hotspots stay in their original order.
            content.put("hotspots", validHotspots);
        }
    }

    // Formats the output for a hotspot element
    private static void formatHotspotRequest(JSONObject hotspot, Context context) throws JSONException {
        // "uuid" is required and getString throws if it is absent; "cloned_uuid" is optional.
        String uuid = hotspot.getString("uuid");
        String parentUuid = hotspot.optString("cloned_uuid", null);
        // Only an original is sent with its links: uuid "a" with cloned_uuid "a" gets "images" and
        // an "owner_hotspot" copied from its "id", which must be present or get throws.
        if (uuid.equals(parentUuid)) {
            JSONArray linkedImages = getOwnerIds(hotspot, context);
            // getOwnerIds returns null when nothing is linked, and org.json's put with a null
            // value removes the "images" key instead of storing null.
            hotspot.put("images", linkedImages);
            hotspot.put("owner_hotspot", hotspot.get("id"));
        } else {
            // Any other hotspot, a clone or one with no cloned_uuid, is sent without an owner.
            hotspot.remove("owner_hotspot");
        }
    }

    // Marks a hotspot from the server as the original of its clones
    // when it is linked to the given image
    private static void formatHotspotResponse(long imageId, JSONObject hotspot) throws JSONException {
        // For example, imageId 7 with images [3, 7] sets cloned_uuid to the hotspot's own uuid,
        // which formatHotspotRequest later reads as an original; without "images", or without 7 in
        // it, nothing changes.
        JSONArray images = hotspot.optJSONArray("images");
        for (int j = 0; images != null && j < images.length(); j++) {
            for (int k = 0; images != null && k < images.length(); k++) {
                if (images.getInt(k) == imageId) {
                    hotspot.put("cloned_uuid", hotspot.get("uuid"));
                }
            }
        }
    }

    // Pre-processes the post json data
    private static JSONObject formatProjectRequest(JSONObject project, Context context)
        throws JSONException {
        // Before upload the images array is turned into the keyed-object form that
        // convertContentMapToArray reads back; with no array an empty object is sent.
        JSONArray imagesArray = project.optJSONArray("images");
        if (imagesArray == null) {
            project.put("images", new JSONObject());
        } else {
            JSONObject imagesMap = new JSONObject();
            for (int i = 0; i < imagesArray.length(); i++) {
                JSONObject image = imagesArray.getJSONObject(i);
                // getString coerces a numeric seq to text; two images with the same seq leave only
                // the later one in the map.
                imagesMap.put(image.getString("seq"), image);
            }
            project.put("images", imagesMap);
            // The map holds the same image objects as the array, so hotspot filtering done here on
            // the array entries shows up in the map that is sent.
            for (int i = 0; i < imagesArray.length(); i++) {
                JSONObject image = imagesArray.getJSONObject(i);
                formatContentRequest(image, context);
            }
        }
        return project;
    }

    // Post-processes json data received from the server
    private static JSONObject formatProjectResponse(JSONObject project) throws JSONException {
        // Order matters: the images object must become an array first, or optJSONArray below
        // returns null and the whole pass is skipped.
        Map<Integer, JSONObject> imagesIdMap = new HashMap<>();
        convertContentMapToArray(project);
        JSONArray images = project.optJSONArray("images");
        if (images != null) {
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                // Lets child images be found by id when clones are distributed; a hotspot linking
                // an id not in this project is skipped.
                imagesIdMap.put(image.getInt("id"), image);
            }
            // The second pass needs the complete id map from the first, because a hotspot may link
            // an image later in the array.
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                JSONArray hotspots = image.optJSONArray("hotspots");
                for (int j = 0; hotspots != null && j < hotspots.length(); j++) {
                    JSONObject hotspot = hotspots.getJSONObject(j);
                    // Marks the hotspot as an original when it lists its own image, e.g. on image
                    // 1 with images [1, 4] it gets cloned_uuid equal to its uuid.
                    formatHotspotResponse(image.getInt("id"), hotspot);
                    JSONArray hotspotImages = hotspot.optJSONArray("images");
                    long imageId = image.getInt("id");
                    for (int k = 0; hotspotImages != null && k < hotspotImages.length(); k++) {
                        int childImageId = hotspotImages.getInt(k);
                        // Each other linked image in the project receives a copy; in the example
                        // image 4 gets one, and id 1 is skipped as the hotspot's own image.
                        if (childImageId != imageId && imagesIdMap.containsKey(childImageId)) {
                            JSONObject childImage = imagesIdMap.get(childImageId);
                            // The toString round trip makes a deep copy, so editing the clone
                            // leaves the original and its "images" intact.
                            JSONObject cloneHotspot = new JSONObject(hotspot.toString());
                            cloneHotspot.put("uuid", createParentChildUuid(hotspot.getString("uuid"),
                                                                                                childImage.getString("uuid")));
                            cloneHotspot.put("cloned_uuid", hotspot.get("uuid"));
                            // Clones carry no "images", so when the loop reaches the child image
                            // they are neither marked nor cloned again, and on upload their
                            // differing cloned_uuid makes formatContentRequest drop them.
                            cloneHotspot.remove("images");
                            JSONArray imageHotspots = childImage.optJSONArray("hotspots");
                            // A child image with no hotspots gets a new array attached before the
                            // clone is added.
                            if (imageHotspots == null) {
                                imageHotspots = new JSONArray();
                                childImage.put("hotspots", imageHotspots);
                            }
                            imageHotspots.put(cloneHotspot);
                        }
                    }
                }
            }
        }
        return project;
    }

    // Returns the ids of the screens the hotspot is linked to, or null if there are none
    private static JSONArray getOwnerIds(JSONObject hotspot, Context context)
            throws JSONException {
        JSONArray array = null;
        // Looks up the linked screen ids by the hotspot's uuid and calls releaseHelper right after
        // this single query.
        long[] ownerIds = DbHelper.get(context).getHotSpotDao().getLinkedImages(hotspot.getString("uuid"));
        DbHelper.releaseHelper();
        // A null or an empty result both give null.
        if (ownerIds != null && ownerIds.length > 0) {
            array = new JSONArray();
            for (long images : ownerIds) {
                array.put(images);
            }
        }
        return array;
    }

    /**
     * Bi-directional filter for projects listings
     */
    public static class ProjectListFilter extends Filter {
        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            // The request body is a JSON array of projects, each rewritten in place before the
            // array is reserialized.
            JSONArray projects = new JSONArray(input);
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectRequest(project, context);
            }
            return projects.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            // Responses use the same array shape; each project gets its images converted and its
            // clones distributed.
            JSONArray projects = new JSONArray(input);
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectResponse(project);
            }
            return projects.toString();
        }
    }

    public static class ExploreResultFilter extends Filter {
        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            // Explore results wrap the projects in a "results" array, and getJSONArray throws if
            // it is missing; projects are changed in place inside it.
            JSONObject exploreResult = new JSONObject(input);
            JSONArray projects = exploreResult.getJSONArray("results");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectRequest(project, context);
            }
            exploreResult.put("results", projects);
            return exploreResult.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject exploreResult = new JSONObject(input);
            // Other fields of the result object are returned as received.
            JSONArray projects = exploreResult.getJSONArray("results");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectResponse(project);
            }
            exploreResult.put("results", projects);
            return exploreResult.toString();
        }
    }

    /**
     * Bi-directional filter for project info queries
     */
    public static class ProjectFilter extends Filter {
        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            // One project per body, handled the same way as each entry of a listing.
            JSONObject project = new JSONObject(input);
            formatProjectRequest(project, context);
            return project.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject project = new JSONObject(input);
            formatProjectResponse(project);
            return project.toString();
        }
    }

    /**
     * Filter to format the hotspots of a single content request
     */
    public static class ContentFilter extends Filter {
        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            // Only the request direction is overridden, so content responses pass through
            // unchanged.
            JSONObject content = new JSONObject(input);
            formatContentRequest(content, context);
            return content.toString();
        }
    }

    /**
     * Filter to format a single hotspot for the image it belongs to
     */
    public static class HotspotFilter extends Filter {
        /**
         * The screen the hotspot belongs to, fixed at construction and read only when handling the
         * server's response.
         */
        private long mImageId;

        public HotspotFilter(long imageId) {
            mImageId = imageId;
        }

        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONObject hotSpot = new JSONObject(input);
            // A lone hotspot gets the same original-or-clone treatment as hotspots inside content.
            formatHotspotRequest(hotSpot, context);
            return hotSpot.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject hotspot = new JSONObject(input);
            formatHotspotResponse(mImageId, hotspot);
            return hotspot.toString();
        }
    }

    /**
     * A pass-through filter; subclasses override the direction they modify
     */
    public static class Filter {
        /**
         * By default both directions return the body unchanged, and subclasses override either
         * side.
         */
        public String filterRequest(String input, Context context) throws JSONException {
            return input;
        }

        public String filterResponse(String output, Context context) throws JSONException {
            return output;
        }
    }
}
