// Stand-in for the project half of the legacy REST server (127.0.0.1:8490, under LegacyServer): projects with their
// members and Dropbox links, mockups with their uploaded images (stored and served back under /files/), hotspot
// elements and comments. Updates apply field by field when their *_uat is newer; each change is announced on the
// project's socket room through SocketServer.emit, and comments and invitations leave notifications for the others.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class LegacyProjects {
    static final Map<String, byte[]> FILES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, JsonObject> PROJECTS = new LinkedHashMap<>();
    private static final Map<String, List<String>> MEMBERS = new LinkedHashMap<>();
    private static final Map<String, JsonObject> MOCKUPS = new LinkedHashMap<>();
    private static final Map<String, JsonObject> ELEMENTS = new LinkedHashMap<>();
    private static final Map<String, JsonObject> COMMENTS = new LinkedHashMap<>();
    private static final Map<String, Set<String>> READERS = new LinkedHashMap<>();
    private static final String[] ELEMENT_FIELDS = {"x", "y", "w", "h", "link_to", "transition", "gesture",
            "is_auto_link_back"};

    private LegacyProjects() {
    }

    static synchronized boolean route(LegacyServer.Call c) throws IOException {
        String[] p = c.path;
        String me = c.account.id();
        if (p[0].equals("users") && p.length >= 3 && p[2].equals("projects")) {
            if (!p[1].equals(me)) {
                StubServer.send(c.ex, 403, null, null);
            } else if (c.is("GET", "users", "*", "projects")) {
                JsonArray list = new JsonArray();
                for (JsonObject project : PROJECTS.values()) {
                    if (member(project, me)) {
                        list.add(overview(project));
                    }
                }
                JsonObject container = new JsonObject();
                container.add("projects", list);
                JsonArray answer = new JsonArray();
                answer.add(container);
                c.answer(200, answer);
            } else if (c.is("POST", "users", "*", "projects")) {
                createProject(c);
            } else if (p.length >= 4 && project(c, p[3]) == null) {
                return true;
            } else if (c.is("GET", "users", "*", "projects", "*")) {
                c.answer(200, overview(PROJECTS.get(p[3])));
            } else if (c.is("PUT", "users", "*", "projects", "*")) {
                updateProject(c, PROJECTS.get(p[3]));
            } else if (c.is("DELETE", "users", "*", "projects", "*")) {
                JsonObject project = PROJECTS.get(p[3]);
                if (!owner(project).equals(me)) {
                    c.error(400, "411");
                    return true;
                }
                deleteProject(project, c.socketUid);
                c.done();
            } else if (c.is("GET", "users", "*", "projects", "*", "latest_uat")) {
                JsonObject uat = new JsonObject();
                uat.addProperty("latest_uat", latestUat(PROJECTS.get(p[3])));
                uat.addProperty("project_id", p[3]);
                c.answer(200, uat);
            } else {
                return false;
            }
            return true;
        }
        if (p[0].equals("projects") && p.length >= 3) {
            JsonObject project = project(c, p[1]);
            if (project == null) {
                return true;
            }
            if (c.is("GET", "projects", "*", "full")) {
                JsonObject full = overview(project);
                JsonArray mockups = new JsonArray();
                for (String mockupId : LegacyServer.strings(project.getAsJsonArray("mockups"))) {
                    mockups.add(mockup(MOCKUPS.get(mockupId), me));
                }
                full.add("mockups", mockups);
                c.answer(200, full);
            } else if (c.is("POST", "projects", "*", "images") || c.is("POST", "projects", "*", "images", "merge")) {
                if (editable(c, project)) {
                    Map<String, StubServer.Part> parts = StubServer.multipart(c.ex);
                    JsonObject image = storeImage(parts);
                    project.addProperty("cover", image.get("url").getAsString());
                    project.addProperty("cover_uat", LegacyServer.now());
                    project.addProperty("updated_at", LegacyServer.now());
                    emit(c, "project_updated", project, null, null, null);
                    c.answer(201, image);
                }
            } else if (c.is("GET", "projects", "*", "users")) {
                JsonArray users = new JsonArray();
                for (String id : people(project)) {
                    LegacyServer.Account a = LegacyServer.ACCOUNTS.get(id);
                    if (a != null) {
                        users.add(a.user);
                    }
                }
                c.answer(200, users);
            } else if (c.is("POST", "projects", "*", "users")) {
                invite(c, project);
            } else if (c.is("DELETE", "projects", "*", "users", "*")) {
                if (!owner(project).equals(me) && !p[3].equals(me)) {
                    c.error(400, "411");
                } else {
                    MEMBERS.get(p[1]).remove(p[3]);
                    c.done();
                }
            } else if (c.is("POST", "projects", "*", "mockups") || c.is("POST", "projects", "*", "mockups", "merge")) {
                if (editable(c, project)) {
                    createMockup(c, project, p.length == 4);
                }
            } else if (c.is("GET", "projects", "*", "mockups", "*") || c.is("PUT", "projects", "*", "mockups", "*")
                    || c.is("DELETE", "projects", "*", "mockups", "*")) {
                JsonObject mockup = MOCKUPS.get(p[3]);
                if (mockup == null || !mockup.get("project_id").getAsString().equals(p[1])) {
                    StubServer.send(c.ex, 404, null, null);
                } else if (c.method.equals("GET")) {
                    c.answer(200, mockup(mockup, me));
                } else if (editable(c, project)) {
                    if (c.method.equals("PUT")) {
                        apply(c.body(), mockup, "title", "notes", "tags");
                        emit(c, "mockup_updated", project, p[3], null, null);
                        c.answer(200, mockup(mockup, me));
                    } else {
                        deleteMockup(mockup);
                        emit(c, "mockup_deleted", project, p[3], null, null);
                        c.done();
                    }
                }
            } else {
                return false;
            }
            return true;
        }
        if (p[0].equals("mockups") && p.length >= 3) {
            JsonObject mockup = MOCKUPS.get(p[1]);
            JsonObject project = mockup == null ? null : project(c, mockup.get("project_id").getAsString());
            if (mockup == null) {
                StubServer.send(c.ex, 404, null, null);
            } else if (project == null) {
                return true;
            } else if (p[2].equals("images")) {
                images(c, project, mockup);
            } else if (p[2].equals("elements")) {
                elements(c, project, mockup);
            } else if (p[2].equals("comments")) {
                comments(c, project, mockup);
            } else {
                return false;
            }
            return true;
        }
        if (p[0].equals("dropbox_sync") && p.length == 3) {
            JsonObject project = project(c, p[1]);
            if (project == null) {
                return true;
            }
            if (c.method.equals("POST") && p[2].equals("link")) {
                if (c.account.dropboxUid == null) {
                    c.error(400, "0");
                    return true;
                }
                project.addProperty("dropbox_dir", "/Apps/Pop/" + project.get("title").getAsString());
                project.addProperty("dropbox_dir_uat", LegacyServer.now());
                project.addProperty("updated_at", LegacyServer.now());
                emit(c, "project_updated", project, null, null, null);
            } else if (c.method.equals("DELETE") && p[2].equals("link")) {
                project.addProperty("dropbox_dir", "");
                project.addProperty("dropbox_dir_uat", LegacyServer.now());
                project.addProperty("updated_at", LegacyServer.now());
                emit(c, "project_updated", project, null, null, null);
                c.done();
                return true;
            } else if (!c.method.equals("GET")) {
                return false;
            }
            JsonObject link = new JsonObject();
            link.add("dropbox_dir", project.get("dropbox_dir"));
            c.answer(c.method.equals("POST") ? 201 : 200, link);
            return true;
        }
        return false;
    }

    private static String owner(JsonObject project) {
        return project.get("user_id").getAsString();
    }

    private static boolean member(JsonObject project, String accountId) {
        return people(project).contains(accountId);
    }

    /** The owner, then the invited members. */
    private static List<String> people(JsonObject project) {
        List<String> people = new ArrayList<>();
        people.add(owner(project));
        people.addAll(MEMBERS.get(project.get("_id").getAsString()));
        return people;
    }

    /** The project when the caller owns it or is one of its members; otherwise answers 404 and gives null. */
    private static JsonObject project(LegacyServer.Call c, String id) throws IOException {
        JsonObject project = PROJECTS.get(id);
        if (project == null || !member(project, c.account.id())) {
            StubServer.send(c.ex, 404, null, null);
            return null;
        }
        return project;
    }

    /** Projects past the owner's plan limit, oldest first, stay read-only. */
    private static boolean editable(JsonObject project) {
        LegacyServer.Account owner = LegacyServer.ACCOUNTS.get(owner(project));
        int limit = owner == null ? 0 : owner.user.get("max_project_limit").getAsInt();
        int index = 0;
        for (JsonObject other : PROJECTS.values()) {
            if (other == project) {
                return index < limit;
            }
            index += owner(other).equals(owner(project)) ? 1 : 0;
        }
        return false;
    }

    private static boolean editable(LegacyServer.Call c, JsonObject project) throws IOException {
        if (!editable(project)) {
            c.error(400, "411");
            return false;
        }
        return true;
    }

    private static JsonObject overview(JsonObject project) {
        JsonObject o = project.deepCopy();
        o.addProperty("is_editable", String.valueOf(editable(project)));
        return o;
    }

    private static void createProject(LegacyServer.Call c) throws IOException {
        JsonObject body = c.body();
        for (JsonObject other : PROJECTS.values()) {
            if (other.get("client_id").equals(body.get("client_id")) && owner(other).equals(c.account.id())) {
                c.answer(201, overview(other));
                return;
            }
        }
        JsonObject project = new JsonObject();
        for (String key : new String[] {"client_id", "h", "w", "thumb_h", "thumb_w", "title", "description",
                "orientation", "is_public", "type"}) {
            project.addProperty(key, body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "");
        }
        String id = LegacyServer.newId();
        long now = LegacyServer.now();
        project.addProperty("_id", id);
        project.addProperty("user_id", c.account.id());
        project.addProperty("cover", "");
        project.addProperty("dropbox_dir", "");
        project.add("mockups", new JsonArray());
        for (String key : new String[] {"title_uat", "description_uat", "cover_uat", "is_public_uat", "dropbox_dir_uat",
                "mockups_uat"}) {
            project.addProperty(key, 0);
        }
        project.addProperty("created_at", String.valueOf(now));
        project.addProperty("updated_at", now);
        PROJECTS.put(id, project);
        MEMBERS.put(id, new ArrayList<>());
        emit(c, "project_updated", project, null, null, null);
        c.answer(201, overview(project));
    }

    private static void updateProject(LegacyServer.Call c, JsonObject project) throws IOException {
        if (!owner(project).equals(c.account.id())) {
            c.error(400, "411");
            return;
        }
        if (!editable(c, project)) {
            return;
        }
        JsonObject body = c.body();
        if (body.has("mockups") && body.get("mockups_uat").getAsLong() > project.get("mockups_uat").getAsLong()) {
            JsonArray order = new JsonArray();
            for (String id : LegacyServer.strings(body.getAsJsonArray("mockups"))) {
                JsonObject mockup = MOCKUPS.get(id);
                if (mockup != null && mockup.get("project_id").equals(project.get("_id"))) {
                    mockup.addProperty("order", String.valueOf(order.size()));
                    order.add(id);
                }
            }
            project.add("mockups", order);
            project.add("mockups_uat", body.get("mockups_uat"));
        }
        apply(body, project, "title", "description", "is_public");
        emit(c, "project_updated", project, null, null, null);
        c.answer(200, overview(project));
    }

    /** Takes each named field whose *_uat in the body is newer than the stored one, then marks the object changed. */
    private static void apply(JsonObject body, JsonObject target, String... fields) {
        for (String field : fields) {
            JsonElement uat = body.get(field + "_uat");
            if (body.has(field) && uat != null && (!target.has(field + "_uat")
                    || uat.getAsLong() > target.get(field + "_uat").getAsLong())) {
                target.add(field, body.get(field));
                target.add(field + "_uat", uat);
            }
        }
        target.addProperty("updated_at", LegacyServer.now());
    }

    private static long latestUat(JsonObject project) {
        long latest = project.get("updated_at").getAsLong();
        for (String mockupId : LegacyServer.strings(project.getAsJsonArray("mockups"))) {
            latest = Math.max(latest, MOCKUPS.get(mockupId).get("updated_at").getAsLong());
            for (JsonObject child : children(mockupId)) {
                latest = Math.max(latest, child.get("updated_at").getAsLong());
            }
        }
        return latest;
    }

    private static List<JsonObject> children(String mockupId) {
        List<JsonObject> list = new ArrayList<>();
        for (Map<String, JsonObject> map : List.of(ELEMENTS, COMMENTS)) {
            for (JsonObject o : map.values()) {
                if (o.get("mockup_id").getAsString().equals(mockupId)) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    private static void deleteProject(JsonObject project, String socketUid) {
        String id = project.get("_id").getAsString();
        for (String mockupId : LegacyServer.strings(project.getAsJsonArray("mockups"))) {
            deleteMockup(MOCKUPS.get(mockupId));
        }
        PROJECTS.remove(id);
        MEMBERS.remove(id);
        java.util.Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("project_id", id);
        payload.put("send_from", socketUid == null ? "" : socketUid);
        SocketServer.emit(id, "project_deleted", payload);
    }

    /** The account goes: its own projects with it, and it leaves the others. */
    static synchronized void deleteAccount(LegacyServer.Account account) {
        for (JsonObject project : new ArrayList<>(PROJECTS.values())) {
            if (owner(project).equals(account.id())) {
                deleteProject(project, null);
            }
        }
        for (List<String> members : MEMBERS.values()) {
            members.remove(account.id());
        }
    }

    private static void invite(LegacyServer.Call c, JsonObject project) throws IOException {
        String email = c.field("email");
        List<String> members = MEMBERS.get(project.get("_id").getAsString());
        LegacyServer.Account owner = LegacyServer.ACCOUNTS.get(owner(project));
        if (!owner.id().equals(c.account.id())) {
            c.error(400, "411");
            return;
        }
        if (email == null || !email.contains("@")) {
            c.answer(400, com.google.gson.JsonParser.parseString("{\"email\":[\"21\"]}"));
            return;
        }
        LegacyServer.Account invitee = LegacyServer.byEmail(email);
        if (invitee == null) {
            invitee = LegacyServer.newAccount(email, email.substring(0, email.indexOf('@')), false);
        }
        if (!people(project).contains(invitee.id())) {
            if (members.size() >= owner.user.get("max_member_limit").getAsInt()) {
                c.error(400, "0");
                return;
            }
            members.add(invitee.id());
            JsonObject subjects = new JsonObject();
            subjects.add("project", projectSubject(project));
            LegacyServer.notify(invitee, c.account, "project_user_created",
                    c.account.user.get("name").getAsString() + " invited you to " + project.get("title").getAsString(),
                    subjects);
        }
        c.answer(201, invitee.brief());
    }

    private static JsonObject projectSubject(JsonObject project) {
        JsonObject o = new JsonObject();
        o.add("title", project.get("title"));
        o.add("_id", project.get("_id"));
        o.add("client_id", project.get("client_id"));
        return o;
    }

    /** Stores an uploaded image part and describes it as Images; the size is read from the image itself. */
    private static JsonObject storeImage(Map<String, StubServer.Part> parts) throws IOException {
        StubServer.Part file = parts.get("img_data");
        String format = part(parts, "image[format]", part(parts, "format", "png"));
        String id = LegacyServer.newId();
        FILES.put(id + "." + format, file.data);
        BufferedImage bitmap = ImageIO.read(new ByteArrayInputStream(file.data));
        int w = bitmap == null ? Integer.parseInt(part(parts, "w", "0")) : bitmap.getWidth();
        int h = bitmap == null ? Integer.parseInt(part(parts, "h", "0")) : bitmap.getHeight();
        JsonObject image = new JsonObject();
        image.addProperty("_id", id);
        image.addProperty("client_id", part(parts, "image[client_id]", part(parts, "client_id", id)));
        image.addProperty("url", LegacyServer.BASE + "/files/" + id + "." + format);
        image.addProperty("w", String.valueOf(w));
        image.addProperty("h", String.valueOf(h));
        image.addProperty("thumb_w", String.valueOf(Math.min(w, 160)));
        image.addProperty("thumb_h", String.valueOf(w == 0 ? 0 : h * Math.min(w, 160) / w));
        image.addProperty("scrolling", String.valueOf(w > 0 && h > 2 * w));
        image.addProperty("created_at", String.valueOf(LegacyServer.now()));
        return image;
    }

    private static String part(Map<String, StubServer.Part> parts, String name, String otherwise) {
        return parts.containsKey(name) ? parts.get(name).text() : otherwise;
    }

    private static void createMockup(LegacyServer.Call c, JsonObject project, boolean merge) throws IOException {
        Map<String, StubServer.Part> parts = StubServer.multipart(c.ex);
        String clientId = part(parts, "client_id", null);
        if (clientId == null || !parts.containsKey("img_data")) {
            c.error(400, "30");
            return;
        }
        JsonObject mockup = null;
        for (JsonObject other : MOCKUPS.values()) {
            mockup = merge && other.get("client_id").getAsString().equals(clientId)
                    && other.get("project_id").equals(project.get("_id")) ? other : mockup;
        }
        if (mockup == null) {
            JsonObject image = storeImage(parts);
            String id = LegacyServer.newId();
            mockup = new JsonObject();
            mockup.addProperty("_id", id);
            mockup.addProperty("client_id", clientId);
            mockup.add("project_id", project.get("_id"));
            mockup.addProperty("user_id", c.account.id());
            mockup.addProperty("order", String.valueOf(project.getAsJsonArray("mockups").size()));
            mockup.addProperty("title", part(parts, "title", ""));
            mockup.addProperty("notes", "");
            JsonArray tags = new JsonArray();
            for (String tag : part(parts, "tags", "").split(",")) {
                if (!tag.isEmpty() && !tag.equals("null")) {
                    tags.add(tag);
                }
            }
            mockup.add("tags", tags);
            for (String key : new String[] {"title_uat", "notes_uat", "tags_uat", "current_image_uat",
                    "dropbox_revision_uat"}) {
                mockup.addProperty(key, 0);
            }
            mockup.add("current_image", image.get("_id"));
            mockup.add("thumb", image.get("url"));
            mockup.addProperty("dropbox_revision", "");
            JsonArray images = new JsonArray();
            images.add(image);
            mockup.add("images", images);
            mockup.addProperty("created_at", String.valueOf(LegacyServer.now()));
            mockup.addProperty("updated_at", LegacyServer.now());
            MOCKUPS.put(id, mockup);
            project.getAsJsonArray("mockups").add(id);
            project.addProperty("updated_at", LegacyServer.now());
            emit(c, "mockup_updated", project, id, null, null);
        }
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"_id", "client_id", "updated_at", "images"}) {
            answer.add(key, mockup.get(key));
        }
        c.answer(201, answer);
    }

    /** A mockup as Mockups reads it: its images, hotspots and comments inside. */
    private static JsonObject mockup(JsonObject mockup, String reader) {
        JsonObject o = mockup.deepCopy();
        JsonArray elements = new JsonArray();
        JsonArray comments = new JsonArray();
        for (JsonObject child : children(mockup.get("_id").getAsString())) {
            if (child.has("content")) {
                comments.add(comment(child, reader));
            } else {
                elements.add(child);
            }
        }
        o.add("elements", elements);
        o.add("comments", comments);
        return o;
    }

    private static void deleteMockup(JsonObject mockup) {
        String id = mockup.get("_id").getAsString();
        for (JsonObject child : children(id)) {
            ELEMENTS.remove(child.get("_id").getAsString());
            COMMENTS.remove(child.get("_id").getAsString());
        }
        for (JsonElement image : mockup.getAsJsonArray("images")) {
            String url = image.getAsJsonObject().get("url").getAsString();
            FILES.remove(url.substring(url.lastIndexOf('/') + 1));
        }
        MOCKUPS.remove(id);
        JsonObject project = PROJECTS.get(mockup.get("project_id").getAsString());
        if (project != null) {
            project.getAsJsonArray("mockups").remove(mockup.get("_id"));
            project.addProperty("updated_at", LegacyServer.now());
        }
    }

    private static void images(LegacyServer.Call c, JsonObject project, JsonObject mockup) throws IOException {
        String mockupId = mockup.get("_id").getAsString();
        JsonArray images = mockup.getAsJsonArray("images");
        if (!editable(c, project)) {
            return;
        }
        if (c.is("POST", "mockups", "*", "images")) {
            JsonObject image = storeImage(StubServer.multipart(c.ex));
            images.add(image);
            mockup.add("current_image", image.get("_id"));
            mockup.add("thumb", image.get("url"));
            mockup.addProperty("current_image_uat", LegacyServer.now());
            mockup.addProperty("updated_at", LegacyServer.now());
            emit(c, "mockup_updated", project, mockupId, null, null);
            c.answer(201, image);
        } else if (c.is("DELETE", "mockups", "*", "images", "*")) {
            for (JsonElement image : images) {
                if (image.getAsJsonObject().get("_id").getAsString().equals(c.path[3])
                        && !c.path[3].equals(mockup.get("current_image").getAsString())) {
                    images.remove(image);
                    FILES.keySet().removeIf(name -> name.startsWith(c.path[3] + "."));
                    mockup.addProperty("updated_at", LegacyServer.now());
                    emit(c, "mockup_updated", project, mockupId, null, null);
                    c.done();
                    return;
                }
            }
            StubServer.send(c.ex, 404, null, null);
        } else {
            StubServer.send(c.ex, 404, null, null);
        }
    }

    private static void elements(LegacyServer.Call c, JsonObject project, JsonObject mockup) throws IOException {
        String mockupId = mockup.get("_id").getAsString();
        if (c.is("POST", "mockups", "*", "elements") || c.is("POST", "mockups", "*", "elements", "merge")) {
            if (!editable(c, project)) {
                return;
            }
            JsonObject body = c.body();
            JsonObject element = null;
            for (JsonObject other : ELEMENTS.values()) {
                element = c.path.length == 4 && other.get("client_id").equals(body.get("client_id"))
                        && other.get("mockup_id").getAsString().equals(mockupId) ? other : element;
            }
            if (element == null) {
                String id = LegacyServer.newId();
                element = new JsonObject();
                element.addProperty("_id", id);
                element.add("client_id", body.get("client_id"));
                element.addProperty("mockup_id", mockupId);
                element.add("project_id", project.get("_id"));
                element.addProperty("user_id", c.account.id());
                for (String field : ELEMENT_FIELDS) {
                    element.addProperty(field, body.has(field) && !body.get(field).isJsonNull()
                            ? body.get(field).getAsString() : "");
                    element.addProperty(field + "_uat", 0);
                }
                element.addProperty("created_at", String.valueOf(LegacyServer.now()));
                element.addProperty("updated_at", LegacyServer.now());
                ELEMENTS.put(id, element);
                emit(c, "element_updated", project, mockupId, id, null);
            }
            c.answer(201, element);
            return;
        }
        JsonObject element = c.path.length == 4 ? ELEMENTS.get(c.path[3]) : null;
        if (element == null || !element.get("mockup_id").getAsString().equals(mockupId)) {
            StubServer.send(c.ex, 404, null, null);
        } else if (c.method.equals("GET")) {
            c.answer(200, element);
        } else if (!editable(c, project)) {
            return;
        } else if (c.method.equals("PUT")) {
            apply(c.body(), element, ELEMENT_FIELDS);
            emit(c, "element_updated", project, mockupId, c.path[3], null);
            c.answer(200, element);
        } else if (c.method.equals("DELETE")) {
            ELEMENTS.remove(c.path[3]);
            emit(c, "element_deleted", project, mockupId, c.path[3], null);
            c.done();
        } else {
            StubServer.send(c.ex, 404, null, null);
        }
    }

    /** A comment as Comments reads it, read or not for this reader. */
    private static JsonObject comment(JsonObject comment, String reader) {
        JsonObject o = comment.deepCopy();
        LegacyServer.Account author = LegacyServer.ACCOUNTS.get(comment.get("user_id").getAsString());
        JsonObject user = new JsonObject();
        user.add("_id", comment.get("user_id"));
        user.addProperty("name", author == null ? "" : author.user.get("name").getAsString());
        o.add("user", author == null ? user : author.brief());
        o.addProperty("is_read", String.valueOf(READERS.get(comment.get("_id").getAsString()).contains(reader)));
        return o;
    }

    private static void comments(LegacyServer.Call c, JsonObject project, JsonObject mockup) throws IOException {
        String mockupId = mockup.get("_id").getAsString();
        String me = c.account.id();
        if (c.is("GET", "mockups", "*", "comments")) {
            JsonArray list = new JsonArray();
            for (JsonObject child : children(mockupId)) {
                if (child.has("content")) {
                    list.add(comment(child, me));
                }
            }
            c.answer(200, list);
        } else if (c.is("POST", "mockups", "*", "comments")) {
            JsonObject body = c.body();
            if (c.field("content") == null || c.field("client_id") == null) {
                c.error(400, "30");
                return;
            }
            String id = LegacyServer.newId();
            JsonObject comment = new JsonObject();
            comment.addProperty("_id", id);
            comment.add("client_id", body.get("client_id"));
            comment.addProperty("mockup_id", mockupId);
            comment.add("project_id", project.get("_id"));
            comment.addProperty("user_id", me);
            comment.add("content", body.get("content"));
            JsonObject coordinate = new JsonObject();
            coordinate.addProperty("x", c.field("x") == null ? "0" : c.field("x"));
            coordinate.addProperty("y", c.field("y") == null ? "0" : c.field("y"));
            comment.add("coordinate", coordinate);
            comment.addProperty("coordinate_uat", body.has("coordinate_uat") ? body.get("coordinate_uat").getAsLong() : 0);
            comment.addProperty("parent_client_id", c.field("parent_client_id"));
            comment.addProperty("created_at", String.valueOf(LegacyServer.now()));
            comment.addProperty("updated_at", LegacyServer.now());
            COMMENTS.put(id, comment);
            READERS.put(id, new HashSet<>(List.of(me)));
            emit(c, "comment_updated", project, mockupId, null, id);
            JsonObject subjects = new JsonObject();
            subjects.add("project", projectSubject(project));
            JsonObject mockupSubject = new JsonObject();
            for (String key : new String[] {"title", "_id", "client_id", "thumb"}) {
                mockupSubject.add(key, mockup.get(key));
            }
            mockupSubject.add("url", mockup.get("thumb"));
            subjects.add("mockup", mockupSubject);
            JsonObject commentSubject = new JsonObject();
            for (String key : new String[] {"content", "_id", "client_id"}) {
                commentSubject.add(key, comment.get(key));
            }
            subjects.add("comment", commentSubject);
            for (String person : people(project)) {
                LegacyServer.notify(LegacyServer.ACCOUNTS.get(person), c.account, "mockup_comment_created",
                        c.account.user.get("name").getAsString() + " commented on " + mockup.get("title").getAsString(),
                        subjects.deepCopy());
            }
            c.answer(201, comment(comment, me));
        } else {
            JsonObject comment = c.path.length >= 4 ? COMMENTS.get(c.path[3]) : null;
            if (comment == null || !comment.get("mockup_id").getAsString().equals(mockupId)) {
                StubServer.send(c.ex, 404, null, null);
            } else if (c.is("GET", "mockups", "*", "comments", "*")) {
                c.answer(200, comment(comment, me));
            } else if (c.is("POST", "mockups", "*", "comments", "*", "read")) {
                READERS.get(c.path[3]).add(me);
                c.answer(200, comment(comment, me));
            } else if (c.is("PUT", "mockups", "*", "comments", "*")) {
                JsonObject body = c.body();
                if (body.has("coordinate_uat") && body.get("coordinate_uat").getAsLong()
                        > comment.get("coordinate_uat").getAsLong()) {
                    JsonObject coordinate = comment.getAsJsonObject("coordinate");
                    coordinate.addProperty("x", c.field("x"));
                    coordinate.addProperty("y", c.field("y"));
                    comment.add("coordinate_uat", body.get("coordinate_uat"));
                }
                comment.addProperty("updated_at", LegacyServer.now());
                emit(c, "comment_updated", project, mockupId, null, c.path[3]);
                c.answer(200, comment(comment, me));
            } else if (c.is("DELETE", "mockups", "*", "comments", "*")) {
                if (!comment.get("user_id").getAsString().equals(me) && !owner(project).equals(me)) {
                    c.error(400, "411");
                    return;
                }
                for (JsonObject reply : children(mockupId)) {
                    if (reply.has("content") && comment.get("client_id").equals(reply.get("parent_client_id"))) {
                        COMMENTS.remove(reply.get("_id").getAsString());
                    }
                }
                COMMENTS.remove(c.path[3]);
                emit(c, "comment_deleted", project, mockupId, null, c.path[3]);
                c.done();
            } else {
                StubServer.send(c.ex, 404, null, null);
            }
        }
    }

    /** Tells the project's socket room what changed, and which connection sent it. */
    private static void emit(LegacyServer.Call c, String event, JsonObject project, String mockupId, String elementId,
            String commentId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("project_id", project.get("_id").getAsString());
        if (mockupId != null) {
            payload.put("mockup_id", mockupId);
        }
        if (elementId != null) {
            payload.put("element_id", elementId);
        }
        if (commentId != null) {
            payload.put("comment_id", commentId);
        }
        payload.put("send_from", c.socketUid == null ? "" : c.socketUid);
        SocketServer.emit(project.get("_id").getAsString(), event, payload);
    }
}
