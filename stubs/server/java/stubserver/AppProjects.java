// Stand-in for the project part of the app's REST API (127.0.0.1:8480): projects merged by uuid as the app's sync
// sends them (server ids, vanity urls, versions and deltas assigned here), screens and app icons with their uploaded
// images (served back by AppServer's image-upload host, then "processed" for a moment), hotspots, canvas ids,
// the public prototype call, the explore feeds and project comments. Data in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class AppProjects {
    static final String VANITY = "https://prototype.example/";
    private static final int PAGE = 10;
    private static final long PROCESSING_MS = 1000;
    private static final Set<String> PROJECT_OWNED = new HashSet<>(Arrays.asList("id", "images", "properties",
            "app_icon", "vanity_url", "human_url", "version", "hotspots_delta", "sequence_delta", "cached_props",
            "is_deleted", "date_modified"));
    private static final Set<String> CONTENT_OWNED = new HashSet<>(Arrays.asList("id", "version", "url", "thumbnail",
            "preview_thumbnail", "preview_thumbnail640", "size", "status", "es_canvas_id", "hotspots_delta",
            "hotspots", "is_deleted"));
    private static final Set<String> HOTSPOT_OWNED = new HashSet<>(Arrays.asList("id", "img_owner_fk",
            "dest_img_fk", "is_deleted"));
    private static final Set<String> PROPERTY_OWNED = new HashSet<>(Arrays.asList("id", "is_deleted"));

    private static final List<Proj> projects = new ArrayList<>();
    private static final Map<String, Long> processingUntil = new HashMap<>(); // screen uuid -> time

    private AppProjects() {
    }

    /** A project as the server holds it: its JSON with `images` as an array, its owner, likes and comments. */
    private static final class Proj {
        AppServer.Account owner;
        JsonObject json = new JsonObject();
        boolean staffPick; // the server's own flags: no call of the app sets them
        int likeCount;
        List<JsonObject> comments = new ArrayList<>();

        boolean live() {
            return !json.get("is_deleted").getAsBoolean();
        }

        long id() {
            return json.get("id").getAsLong();
        }
    }

    static boolean isPublic(String method, String path) {
        return method.equals("GET") && (path.startsWith("/api/prototype/") || path.equals("/api/explore/")
                || path.matches("/api/project/\\d+/comments/"));
    }

    static boolean ownsCanvas(AppServer.Account a, long projectId, String canvasId) {
        Proj p = project(a, projectId);
        return p != null && byField(p.json.getAsJsonArray("images"), "es_canvas_id", canvasId) != null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject read(HttpExchange ex) throws IOException {
        return JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
    }

    private static void json(HttpExchange ex, int code, JsonElement value) throws IOException {
        StubServer.sendJson(ex, code, AppServer.GSON, value);
    }

    private static String s(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static JsonObject byField(JsonArray list, String name, String value) {
        for (JsonElement e : list) {
            if (value != null && value.equals(s(e.getAsJsonObject(), name))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    private static void copy(JsonObject into, JsonObject from, Set<String> skip) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!skip.contains(e.getKey()) && !e.getValue().isJsonNull()) {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static JsonObject created(JsonArray list, String uuid, Integer version) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        o.addProperty("id", AppServer.nextId());
        if (version != null) {
            o.addProperty("version", version);
        }
        o.addProperty("is_deleted", false);
        list.add(o);
        return o;
    }

    private static Proj project(AppServer.Account a, long id) {
        for (Proj p : projects) {
            if (p.id() == id && p.live() && (a == null || p.owner == a)) {
                return p;
            }
        }
        return null;
    }

    /** A screen or the app icon of the project, by server id. */
    private static JsonObject content(Proj p, long id) {
        JsonObject c = byField(p.json.getAsJsonArray("images"), "id", String.valueOf(id));
        JsonObject icon = p.json.has("app_icon") ? p.json.getAsJsonObject("app_icon") : null;
        return c == null && icon != null && icon.get("id").getAsLong() == id ? icon : c;
    }

    /** The project as the app reads it: its screens a map keyed by seq. */
    private static JsonObject out(Proj p, boolean withImages) {
        JsonObject o = p.json.deepCopy();
        JsonArray images = (JsonArray) o.remove("images");
        if (withImages) {
            JsonObject map = new JsonObject();
            for (JsonElement e : images) {
                map.add(String.valueOf(e.getAsJsonObject().get("seq").getAsInt()), e);
            }
            o.add("images", map);
        }
        return o;
    }

    /** Sets the screens' and the project's deltas from what they hold; a changed project gets a new version. */
    private static void settle(Proj p, String before) {
        JsonArray images = p.json.getAsJsonArray("images");
        StringBuilder seqs = new StringBuilder();
        StringBuilder hotspots = new StringBuilder();
        for (JsonElement e : images) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("seq")) {
                c.addProperty("seq", images.size());
            }
            c.addProperty("hotspots_delta", AppServer.md5(array(c, "hotspots").toString()));
            seqs.append(s(c, "uuid")).append(':').append(s(c, "seq")).append(';');
            hotspots.append(s(c, "hotspots_delta"));
        }
        p.json.addProperty("num_images", images.size());
        p.json.addProperty("sequence_delta", AppServer.md5(seqs.toString()));
        p.json.addProperty("hotspots_delta", AppServer.md5(hotspots.toString()));
        if (!p.json.toString().equals(before)) {
            p.json.addProperty("version", p.json.get("version").getAsInt() + 1);
            p.json.addProperty("date_modified", now());
        }
    }

    /** Screens whose upload was processed by now get the processed status and a new version. */
    private static void advance() {
        long t = System.currentTimeMillis();
        for (Proj p : projects) {
            String before = p.json.toString();
            for (JsonElement e : p.json.getAsJsonArray("images")) {
                JsonObject c = e.getAsJsonObject();
                Long until = processingUntil.get(s(c, "uuid"));
                if (until != null && until <= t) {
                    processingUntil.remove(s(c, "uuid"));
                    c.addProperty("status", 5);
                    c.addProperty("version", c.get("version").getAsInt() + 1);
                }
            }
            settle(p, before);
        }
    }

    private static JsonObject mergeHotspot(Proj p, JsonObject screen, JsonObject in) {
        JsonArray list = array(screen, "hotspots");
        JsonObject h = byField(list, "uuid", s(in, "uuid"));
        if (in.has("is_deleted") && in.get("is_deleted").getAsBoolean()) {
            list.remove(h);
            return null;
        }
        h = h != null ? h : created(list, s(in, "uuid"), null);
        copy(h, in, HOTSPOT_OWNED);
        h.add("img_owner_fk", screen.get("id"));
        JsonObject dest = byField(p.json.getAsJsonArray("images"), "uuid", s(h, "dest_img_uuid"));
        h.addProperty("dest_img_fk", dest == null ? -1 : dest.get("id").getAsLong());
        return h;
    }

    private static JsonObject mergeScreen(Proj p, JsonObject in) {
        JsonArray images = p.json.getAsJsonArray("images");
        JsonObject c = byField(images, "uuid", s(in, "uuid"));
        if ((in.has("is_deleted") && in.get("is_deleted").getAsBoolean()) || (in.has("seq") && in.get("seq").getAsInt() < 0)) {
            images.remove(c);
            return null;
        }
        c = c != null ? c : created(images, s(in, "uuid"), 1);
        copy(c, in, CONTENT_OWNED);
        if (in.has("hotspots") && in.get("hotspots").isJsonArray()) {
            for (JsonElement h : in.getAsJsonArray("hotspots")) {
                mergeHotspot(p, c, h.getAsJsonObject());
            }
        }
        return c;
    }

    private static JsonObject mergeIcon(Proj p, JsonObject in) {
        JsonObject icon = p.json.has("app_icon") ? p.json.getAsJsonObject("app_icon") : null;
        if (icon == null || !s(in, "uuid").equals(s(icon, "uuid"))) {
            icon = created(new JsonArray(), s(in, "uuid"), 1);
            p.json.add("app_icon", icon);
        }
        copy(icon, in, CONTENT_OWNED);
        icon.addProperty("is_app_icon", true);
        return icon;
    }

    /** Merges one project the app sent into the caller's projects; null when it belongs to someone else. */
    private static Proj merge(AppServer.Account a, JsonObject in) {
        Proj p = null;
        for (Proj each : projects) {
            if (each.json.get("uuid").getAsString().equals(s(in, "uuid"))) {
                p = each;
            }
        }
        if (p != null && p.owner != a) {
            return null;
        }
        if (p == null) {
            p = new Proj();
            p.owner = a;
            p.json = created(new JsonArray(), s(in, "uuid"), 0);
            String hash = AppServer.randomKey(8);
            p.json.addProperty("vanity_url", VANITY + hash);
            p.json.addProperty("human_url", VANITY + hash);
            p.json.addProperty("date_created", now());
            p.json.addProperty("isprivate", 0);
            p.json.add("images", new JsonArray());
            p.json.add("properties", new JsonArray());
            projects.add(p);
        }
        String before = p.json.toString();
        if (in.has("is_deleted") && in.get("is_deleted").getAsBoolean()) {
            p.json.addProperty("is_deleted", true);
            return p;
        }
        copy(p.json, in, PROJECT_OWNED);
        if (in.has("properties") && in.get("properties").isJsonArray()) {
            JsonArray props = p.json.getAsJsonArray("properties");
            for (JsonElement e : in.getAsJsonArray("properties")) {
                JsonObject one = e.getAsJsonObject();
                JsonObject prop = byField(props, "uuid", s(one, "uuid"));
                if (one.has("is_deleted") && one.get("is_deleted").getAsBoolean()) {
                    props.remove(prop);
                } else {
                    copy(prop != null ? prop : created(props, s(one, "uuid"), null), one, PROPERTY_OWNED);
                }
            }
        }
        if (in.has("images") && in.get("images").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("images").entrySet()) {
                mergeScreen(p, e.getValue().getAsJsonObject());
            }
        }
        if (in.has("app_icon") && in.get("app_icon").isJsonObject()) {
            mergeIcon(p, in.getAsJsonObject("app_icon"));
        }
        settle(p, before);
        return p;
    }

    /** Keeps an uploaded screen or icon image (and a thumbnail) and sets its url, size and a processing status. */
    private static boolean upload(JsonObject c, StubServer.Part file) throws IOException {
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
        if (image == null) {
            return false;
        }
        int version = c.get("version").getAsInt() + 1;
        String name = "content/" + s(c, "uuid") + "-" + version;
        String url = AppServer.store(name, file);
        int w = Math.min(320, image.getWidth());
        BufferedImage small = new BufferedImage(w, Math.max(1, image.getHeight() * w / image.getWidth()), BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(small.getWidth(), small.getHeight(), 0), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(small, "png", png);
        StubServer.Part thumb = new StubServer.Part();
        thumb.contentType = "image/png";
        thumb.data = png.toByteArray();
        String thumbUrl = AppServer.store(name + "-th", thumb);
        c.addProperty("url", url);
        c.addProperty("thumbnail", thumbUrl);
        c.addProperty("preview_thumbnail", thumbUrl);
        c.addProperty("preview_thumbnail640", url);
        c.addProperty("width", image.getWidth());
        c.addProperty("height", image.getHeight());
        c.addProperty("size", file.data.length);
        c.addProperty("content_type", file.contentType);
        c.addProperty("version", version);
        c.addProperty("status", 2);
        processingUntil.put(s(c, "uuid"), System.currentTimeMillis() + PROCESSING_MS);
        return true;
    }

    private static JsonObject explore(Proj p, int index) {
        JsonObject o = new JsonObject();
        o.add("id", p.json.get("id"));
        o.add("uuid", p.json.get("uuid"));
        o.add("user", AppServer.GSON.toJsonTree(p.owner));
        o.add("version", p.json.get("version"));
        JsonObject first = null;
        for (JsonElement e : p.json.getAsJsonArray("images")) {
            if (first == null || e.getAsJsonObject().get("seq").getAsInt() < first.get("seq").getAsInt()) {
                first = e.getAsJsonObject();
            }
        }
        o.addProperty("initial_image_url", first == null ? null : s(first, "url"));
        o.add("properties", p.json.get("properties"));
        o.addProperty("vanity_id", s(p.json, "vanity_url").substring(VANITY.length()));
        o.add("name", p.json.get("name"));
        o.addProperty("description", s(p.json, "description"));
        o.add("date_created", p.json.get("date_created"));
        o.addProperty("like_count", p.likeCount);
        o.addProperty("comment_count", p.comments.size());
        o.addProperty("index", index);
        return o;
    }

    private static void exploreList(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
        String filter = q.getOrDefault("filter", "");
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<Proj> list = new ArrayList<>();
        for (Proj p : projects) {
            if (p.live() && p.json.get("isprivate").getAsInt() == 0 && (!filter.equals("staff_picks") || p.staffPick)) {
                list.add(p);
            }
        }
        Comparator<Proj> byDate = Comparator.comparing(p -> s(p.json, "date_created"));
        if (filter.equals("popular")) {
            list.sort(Comparator.<Proj>comparingInt(p -> p.likeCount).thenComparing(byDate).reversed());
        } else if (filter.equals("recent") || filter.equals("staff_picks")) {
            list.sort(byDate.thenComparing(Proj::id).reversed());
        } else {
            AppServer.error(ex, 400, "Unknown filter " + filter);
            return;
        }
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(list.size(), page * PAGE); i++) {
            results.add(explore(list.get(i), i));
        }
        String base = AppServer.REST + "/api/explore/?filter=" + filter + "&page=";
        out.addProperty("next", page * PAGE < list.size() ? base + (page + 1) : null);
        out.addProperty("prev", page > 1 ? base + (page - 1) : null);
        out.addProperty("count", list.size());
        out.add("results", results);
        json(ex, 200, out);
    }

    private static JsonObject comment(JsonObject c) throws IOException {
        JsonObject o = c.deepCopy();
        try {
            long minutes = (System.currentTimeMillis()
                    - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s(c, "created_at")).getTime()) / 60000;
            o.addProperty("time_since_creation", minutes < 1 ? "just now" : minutes + " minutes");
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
        return o;
    }

    static void rest(HttpExchange ex, String method, String path, AppServer.Account a) throws IOException {
        advance();
        Matcher m;
        if (method.equals("POST") && path.equals("/api/project/offline/")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(StubServer.text(ex)).getAsJsonArray()) {
                Proj p = merge(a, e.getAsJsonObject());
                if (p != null) {
                    out.add(out(p, true));
                }
            }
            json(ex, 200, out);
        } else if (method.equals("GET") && path.equals("/api/project/all/")) {
            JsonArray out = new JsonArray();
            for (Proj p : projects) {
                if (p.owner == a && p.live()) {
                    out.add(out(p, true));
                }
            }
            json(ex, 200, out);
        } else if (method.equals("GET") && path.matches("/api/project/\\d+/")) {
            Proj p = project(a, Long.parseLong(path.split("/")[3]));
            sendProject(ex, p);
        } else if (method.equals("GET") && (m = Pattern.compile("/api/prototype/([^/]+)/").matcher(path)).matches()) {
            Proj found = null;
            for (Proj p : projects) {
                if (p.live() && (VANITY + m.group(1)).equals(s(p.json, "vanity_url"))) {
                    found = p;
                }
            }
            sendProject(ex, found);
        } else if (method.equals("GET") && path.matches("/api/content/poll/\\d+/")) {
            Proj p = project(a, Long.parseLong(path.split("/")[4]));
            if (p == null) {
                AppServer.error(ex, 404, "Not found.");
                return;
            }
            JsonObject o = new JsonObject();
            o.add("id", p.json.get("id"));
            o.add("hotspots_delta", p.json.get("hotspots_delta"));
            o.add("sequence_delta", p.json.get("sequence_delta"));
            o.add("project_version", p.json.get("version"));
            json(ex, 200, o);
        } else if ((m = Pattern.compile("/api/hotspot/(duplicate/)?(\\d+)/(?:(\\d+)/)?").matcher(path)).matches()) {
            hotspot(ex, method, project(a, Long.parseLong(m.group(2))), m.group(1) != null, m.group(3));
        } else if (method.equals("POST") && (m = Pattern.compile("/api/content/upload/desktop/(icon/)?(\\d+)/").matcher(path)).matches()) {
            Proj p = project(a, Long.parseLong(m.group(2)));
            Map<String, StubServer.Part> parts = StubServer.multipart(ex);
            String uuid = parts.containsKey("uuid") ? parts.get("uuid").text() : null;
            JsonObject c = p == null ? null : m.group(1) == null ? byField(p.json.getAsJsonArray("images"), "uuid", uuid)
                    : p.json.has("app_icon") && uuid.equals(s(p.json.getAsJsonObject("app_icon"), "uuid")) ? p.json.getAsJsonObject("app_icon") : null;
            if (c == null) {
                AppServer.error(ex, 404, "No such screen.");
                return;
            }
            String before = p.json.toString();
            if (!upload(c, parts.get("file"))) {
                AppServer.error(ex, 400, "The file is not an image.");
                return;
            }
            settle(p, before);
            json(ex, 201, c);
        } else if (method.equals("GET") && path.matches("/api/content/\\d+/\\d+/")) {
            Proj p = project(a, Long.parseLong(path.split("/")[4]));
            JsonObject c = p == null ? null : content(p, Long.parseLong(path.split("/")[3]));
            if (c == null) {
                AppServer.error(ex, 404, "Not found.");
            } else {
                json(ex, 200, c);
            }
        } else if (method.equals("POST") && path.matches("/api/content/create/meta/\\d+/")) {
            Proj p = project(a, Long.parseLong(path.split("/")[5]));
            if (p == null) {
                AppServer.error(ex, 404, "Not found.");
                return;
            }
            JsonObject in = read(ex);
            String before = p.json.toString();
            JsonObject c = in.has("is_app_icon") && in.get("is_app_icon").getAsBoolean() ? mergeIcon(p, in) : mergeScreen(p, in);
            settle(p, before);
            json(ex, 201, c);
        } else if (method.equals("POST") && path.equals("/api/canvas/set-canvas-id/")) {
            JsonObject in = read(ex);
            Proj p = project(a, in.get("project_id").getAsLong());
            JsonObject c = p == null ? null : content(p, in.get("content_id").getAsLong());
            if (c == null) {
                AppServer.error(ex, 404, "Not found.");
                return;
            }
            if (s(c, "es_canvas_id") == null) {
                String before = p.json.toString();
                c.addProperty("es_canvas_id", "cv" + AppServer.randomKey(8));
                settle(p, before);
            }
            json(ex, 200, c);
        } else if (method.equals("GET") && path.equals("/api/explore/")) {
            exploreList(ex);
        } else if ((m = Pattern.compile("/api/project/(\\d+)/comments/").matcher(path)).matches()) {
            Proj p = project(null, Long.parseLong(m.group(1)));
            if (p == null || p.json.get("isprivate").getAsInt() != 0) {
                AppServer.error(ex, 404, "Not found.");
            } else if (method.equals("GET")) {
                JsonArray out = new JsonArray();
                for (JsonObject c : p.comments) {
                    out.add(comment(c));
                }
                json(ex, 200, out);
            } else {
                JsonObject in = read(ex);
                if (s(in, "message") == null || s(in, "message").trim().isEmpty()) {
                    AppServer.error(ex, 400, "A comment needs a message.");
                    return;
                }
                JsonObject c = new JsonObject();
                c.addProperty("uuid", s(in, "uuid") != null ? s(in, "uuid") : AppServer.randomKey(16));
                c.addProperty("created_at", now());
                c.add("project_uuid", p.json.get("uuid"));
                c.add("marvel_user_fk", AppServer.GSON.toJsonTree(a));
                c.addProperty("message", s(in, "message"));
                p.comments.add(c);
                json(ex, 201, comment(c));
            }
        } else {
            AppServer.error(ex, 404, "No such call: " + method + " " + path);
        }
    }

    private static void sendProject(HttpExchange ex, Proj p) throws IOException {
        if (p == null) {
            AppServer.error(ex, 404, "Not found.");
        } else {
            json(ex, 200, out(p, true));
        }
    }

    /** Adds, changes or deletes a hotspot; a duplicate is a clone of an owner hotspot on another screen. */
    private static void hotspot(HttpExchange ex, String method, Proj p, boolean duplicate, String hotspotId) throws IOException {
        JsonObject in = read(ex);
        JsonObject screen = p == null || !in.has("img_owner_fk") ? null : content(p, in.get("img_owner_fk").getAsLong());
        JsonObject owner = null;
        for (JsonElement e : p == null ? new JsonArray() : p.json.getAsJsonArray("images")) {
            JsonObject found = byField(array(e.getAsJsonObject(), "hotspots"), duplicate ? "uuid" : "id",
                    duplicate ? s(in, "cloned_uuid") : hotspotId);
            if (found != null) {
                owner = found;
                if (!duplicate && method.equals("DELETE")) {
                    e.getAsJsonObject().getAsJsonArray("hotspots").remove(found);
                }
            }
        }
        if (p == null || (screen == null && (duplicate || method.equals("POST")))
                || ((duplicate || method.equals("DELETE")) && owner == null)) {
            AppServer.error(ex, 404, "Not found.");
            return;
        }
        String before = p.json.toString();
        JsonObject out = in;
        JsonArray linked = owner == null ? null : array(owner, "images");
        if (duplicate && method.equals("DELETE")) {
            linked.remove(screen.get("id"));
        } else if (duplicate) {
            copy(owner, in, new HashSet<>(Arrays.asList("id", "uuid", "img_owner_fk", "cloned_uuid", "images", "owner_hotspot", "is_deleted")));
            if (!linked.contains(screen.get("id"))) {
                linked.add(screen.get("id"));
            }
            out.add("id", owner.get("id"));
        } else if (method.equals("POST")) {
            out = mergeHotspot(p, screen, in);
        }
        settle(p, before);
        if (method.equals("DELETE")) {
            StubServer.send(ex, 204, null, null);
        } else {
            json(ex, 200, out);
        }
    }
}
