// Stand-in for the legacy code's REST server (com.obtato.pop.api.ApiConfig, 127.0.0.1:8490): accounts and tokens,
// users and their plans, project members, notifications, the Dropbox token and project links, logs, gift cards, and
// subscriptions as a licence server that answers the account's plan and refuses every purchase. LegacyProjects serves
// the projects, mockups, images, elements and comments. Data in memory; every answer is worked out from what was sent.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves an in-memory JSON HTTP API on port 8490, where start maps /api/ to handle and /files/ to
 * image bytes looked up in LegacyProjects.FILES. Each request becomes a Call, which looks up the
 * X-Auth-Token header in TOKENS to find the calling Account. handle answers error code 47 unless
 * X-API-Version is "0.5", and lets open serve login, sign-up and password calls without a token.
 * Otherwise it answers 401 when no account matches, then tries LegacyProjects.route, then route,
 * and gives 404 if neither matches. A RuntimeException becomes a 500 carrying its text.
 */
final class LegacyServer {
    static final String BASE = "http://127.0.0.1:8490";
    static final Gson GSON = new Gson();
    /** The free plan every new account starts on. */
    static final int FREE_PROJECTS = 3;
    static final int FREE_MEMBERS = 2;

    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static final Map<String, JsonObject> NOTIFICATIONS = new LinkedHashMap<>();

    private LegacyServer() {
    }

    static void start() throws IOException {
        HttpServer server = StubServer.serve(8490);
        server.createContext("/api/", LegacyServer::handle);
        server.createContext("/files/", ex -> {
            String name = ex.getRequestURI().getPath().substring(7);
            byte[] data = LegacyProjects.FILES.get(name);
            StubServer.send(ex, data == null ? 404 : 200, "image/" + name.substring(name.lastIndexOf('.') + 1), data);
        });
    }

    /** One account: its public details (UserDetails' fields) and what only the server keeps. */
    static final class Account {
        final JsonObject user = new JsonObject();
        String password;
        String facebookId;
        String dropboxUid;

        String id() {
            return user.get("_id").getAsString();
        }

        String email() {
            return user.get("email").getAsString();
        }

        /** The short form other accounts see (User). */
        JsonObject brief() {
            JsonObject o = new JsonObject();
            for (String key : new String[] {"_id", "name", "email", "avatar", "is_active", "is_registered", "created_at"}) {
                o.add(key, user.get(key));
            }
            return o;
        }
    }

    /** One request: its path under /api, JSON body, calling account and socket id. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String[] path;
        final Account account;
        final String socketUid;
        private JsonObject json;

        Call(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(5).split("/");
            String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            String id = token == null ? null : TOKENS.get(token);
            account = id == null ? null : ACCOUNTS.get(id);
            socketUid = ex.getRequestHeaders().getFirst("X-Socket-UID");
        }

        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || pattern.length != path.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        JsonObject body() throws IOException {
            if (json == null) {
                String text = StubServer.text(ex);
                json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            return json;
        }

        String field(String name) throws IOException {
            JsonElement value = body().get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        void answer(int code, JsonElement value) throws IOException {
            StubServer.send(ex, code, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** A 400 (or other) with the quoted code string ApiErrorStatus reads, e.g. "41". */
        void error(int code, String apiCode) throws IOException {
            StubServer.send(ex, code, "application/json",
                    ("\"" + apiCode + "\"").getBytes(StandardCharsets.UTF_8));
        }

        void done() throws IOException {
            StubServer.send(ex, 204, null, null);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Call call = new Call(ex);
            if (!"0.5".equals(ex.getRequestHeaders().getFirst("X-API-Version"))) {
                call.error(400, "47");
            } else if (open(call)) {
                return;
            } else if (call.account == null) {
                StubServer.send(ex, 401, null, null);
            } else if (!LegacyProjects.route(call) && !route(call)) {
                StubServer.send(ex, 404, null, null);
            }
        } catch (RuntimeException e) {
            StubServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static synchronized Account byEmail(String email) {
        for (Account a : ACCOUNTS.values()) {
            if (a.email().equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject token(Account account, String idKey) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, account.id());
        JsonObject o = new JsonObject();
        o.addProperty(idKey, account.id());
        o.addProperty("token", token);
        return o;
    }

    /** A new account on the free plan; an invited e-mail gets one too, not registered until it signs up. */
    static synchronized Account newAccount(String email, String name, boolean registered) {
        Account a = new Account();
        JsonObject u = a.user;
        u.addProperty("_id", newId());
        u.addProperty("email", email);
        u.addProperty("name", name);
        u.addProperty("avatar", "");
        u.addProperty("description", "");
        u.addProperty("is_verified", "false");
        u.addProperty("is_active", "true");
        u.addProperty("is_registered", String.valueOf(registered));
        u.addProperty("lang", "en");
        u.addProperty("plan", "free");
        u.addProperty("prev_plan", "free");
        u.addProperty("membership", "free");
        u.addProperty("membership_due", "0");
        u.addProperty("payment_provider", "");
        u.addProperty("giveaway_projects", "0");
        u.addProperty("project_limit", String.valueOf(FREE_PROJECTS));
        u.addProperty("member_limit", String.valueOf(FREE_MEMBERS));
        u.addProperty("max_project_limit", String.valueOf(FREE_PROJECTS));
        u.addProperty("max_member_limit", String.valueOf(FREE_MEMBERS));
        u.addProperty("created_at", String.valueOf(now()));
        u.addProperty("updated_at", String.valueOf(now()));
        ACCOUNTS.put(a.id(), a);
        return a;
    }

    /** Calls made without a token: log in, sign up, password reset. */
    private static boolean open(Call c) throws IOException {
        if (c.is("POST", "tokens")) {
            Account a = c.field("email") == null ? null : byEmail(c.field("email"));
            if (a == null || a.password == null || !a.password.equals(c.field("password"))) {
                StubServer.send(c.ex, 401, null, null);
            } else {
                c.answer(201, token(a, "id"));
            }
        } else if (c.is("POST", "login", "facebook")) {
            String fbId = c.field("fb_id");
            if (fbId == null || c.field("fb_token") == null) {
                c.error(400, "30");
                return true;
            }
            Account found = null;
            for (Account a : ACCOUNTS.values()) {
                found = fbId.equals(a.facebookId) ? a : found;
            }
            if (found == null) {
                found = newAccount(fbId + "@facebook.invalid", "Facebook user", true);
                found.facebookId = fbId;
                found.user.addProperty("is_verified", "true");
            }
            c.answer(201, token(found, "_id"));
        } else if (c.is("POST", "users")) {
            signUp(c);
        } else if (c.is("POST", "passwords")) {
            Account a = c.field("email") == null ? null : byEmail(c.field("email"));
            if (a == null || a.password == null) {
                c.answer(400, JsonParser.parseString("{\"email\":[\"0\"]}"));
            } else {
                c.answer(201, JsonParser.parseString("{\"email\":\"" + a.email() + "\"}"));
            }
        } else {
            return false;
        }
        return true;
    }

    private static synchronized void signUp(Call c) throws IOException {
        String email = c.field("email");
        String name = c.field("name");
        String password = c.field("password");
        JsonObject errors = new JsonObject();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            errors.add("email", JsonParser.parseString(email == null ? "[\"30\"]" : "[\"21\"]"));
        }
        if (name == null || name.trim().isEmpty()) {
            errors.add("name", JsonParser.parseString("[\"30\"]"));
        }
        if (password == null || password.isEmpty()) {
            errors.add("password", JsonParser.parseString("[\"30\"]"));
        } else if (!password.equals(c.field("confirm"))) {
            errors.add("confirm", JsonParser.parseString("[\"38\"]"));
        }
        if (errors.size() > 0) {
            c.answer(400, errors);
            return;
        }
        Account a = byEmail(email);
        if (a != null && a.password != null) {
            c.error(409, "41");
            return;
        }
        if (a == null) {
            a = newAccount(email, name, true);
        } else {
            a.user.addProperty("name", name);
            a.user.addProperty("is_registered", "true");
        }
        a.password = password;
        c.answer(201, a.user);
    }

    /** Calls made with a token: the account, plans, members, notifications, Dropbox, logs, gift cards. */
    private static boolean route(Call c) throws IOException {
        Account me = c.account;
        if (c.is("GET", "users", "*") || c.is("PUT", "users", "*") || c.is("DELETE", "users", "*")) {
            if (!c.path[1].equals(me.id())) {
                StubServer.send(c.ex, 403, null, null);
            } else if (c.method.equals("GET")) {
                c.answer(200, me.user);
            } else if (c.method.equals("PUT")) {
                updateUser(c, me);
            } else {
                LegacyProjects.deleteAccount(me);
                ACCOUNTS.remove(me.id());
                TOKENS.values().removeIf(me.id()::equals);
                c.done();
            }
        } else if (c.is("POST", "emails", "resend")) {
            if (!me.email().equalsIgnoreCase(String.valueOf(c.field("email")))) {
                c.error(400, "410");
            } else {
                c.answer(201, new JsonObject());
            }
        } else if (c.is("GET", "search", "*", "users")) {
            String term = java.net.URLDecoder.decode(c.path[1], StandardCharsets.UTF_8).toLowerCase();
            JsonArray found = new JsonArray();
            for (Account a : ACCOUNTS.values()) {
                if (a != me && (a.email().toLowerCase().contains(term)
                        || a.user.get("name").getAsString().toLowerCase().contains(term))) {
                    found.add(a.brief());
                }
            }
            c.answer(200, found);
        } else if (c.is("GET", "notifications")) {
            JsonArray mine = new JsonArray();
            synchronized (NOTIFICATIONS) {
                for (JsonObject n : NOTIFICATIONS.values()) {
                    if (n.get("user_id").getAsString().equals(me.id())) {
                        mine.add(n);
                    }
                }
            }
            c.answer(200, mine);
        } else if (c.is("PUT", "notifications", "*") || c.is("DELETE", "notifications", "*")) {
            JsonObject n;
            synchronized (NOTIFICATIONS) {
                n = NOTIFICATIONS.get(c.path[1]);
                if (n == null || !n.get("user_id").getAsString().equals(me.id())) {
                    StubServer.send(c.ex, 404, null, null);
                    return true;
                }
                if (c.method.equals("DELETE")) {
                    NOTIFICATIONS.remove(c.path[1]);
                } else {
                    n.addProperty("read_from", c.field("read_from"));
                    n.addProperty("updated_at", String.valueOf(now()));
                }
            }
            if (c.method.equals("DELETE")) {
                c.done();
            } else {
                c.answer(200, n);
            }
        } else if (c.is("GET", "subscriptions", "current")) {
            JsonObject plan = new JsonObject();
            plan.addProperty("current_plan", me.user.get("plan").getAsString());
            plan.addProperty("start", me.user.get("created_at").getAsString());
            plan.addProperty("end", me.user.get("membership_due").getAsString());
            plan.addProperty("number_of_members", me.user.get("max_member_limit").getAsString());
            c.answer(200, plan);
        } else if (c.is("POST", "subscriptions", "android")) {
            // the licence server finds no paid purchase behind any token it is given
            c.error(400, "0");
        } else if (c.is("PUT", "dropbox_token")) {
            if (c.field("oauth_token") == null || c.field("uid") == null) {
                c.error(400, "30");
            } else {
                me.dropboxUid = c.field("uid");
                c.answer(200, new JsonObject());
            }
        } else if (c.is("POST", "logs")) {
            JsonObject saved = new JsonObject();
            saved.addProperty("_id", newId());
            c.answer(201, saved);
        } else {
            return false;
        }
        return true;
    }

    private static void updateUser(Call c, Account me) throws IOException {
        String email = c.field("email");
        Account other = email == null ? null : byEmail(email);
        if (other != null && other != me) {
            c.error(400, "41");
            return;
        }
        for (String key : new String[] {"name", "email", "description"}) {
            if (c.field(key) != null) {
                me.user.addProperty(key, c.field(key));
            }
        }
        me.user.addProperty("updated_at", String.valueOf(now()));
        c.answer(200, me.user);
    }

    /** A notification for another account, as NotificationHandler reads it. */
    static void notify(Account to, Account from, String activity, String message, JsonObject subjects) {
        if (to == null || to == from) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("_id", newId());
        n.addProperty("client_id", UUID.randomUUID().toString());
        n.addProperty("user_id", to.id());
        n.add("sender", from.brief());
        n.addProperty("activity", activity);
        subjects.addProperty("msg", message);
        subjects.add("user", from.brief());
        n.add("subjects", subjects);
        n.addProperty("read_from", "");
        n.addProperty("created_at", String.valueOf(now()));
        n.addProperty("updated_at", String.valueOf(now()));
        synchronized (NOTIFICATIONS) {
            NOTIFICATIONS.put(n.get("_id").getAsString(), n);
        }
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }
}
