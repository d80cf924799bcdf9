// Stand-in for the app's own servers: its REST API (127.0.0.1:8480, string resource marvel_live_server), the
// canvas store "Easel" (:8481, easel_live_server) and the image-upload host (:8482, image_upload_live_url) that
// serves back every uploaded file at the address its upload answered. This file holds the accounts (sign up,
// sign in, forgot password, Dropbox and Facebook tokens, the user call), the files and the canvas store;
// AppProjects holds the projects, screens, hotspots, explore and comments.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppServer {
    static final String REST = "http://127.0.0.1:8480";
    static final String FILES = "http://127.0.0.1:8482";
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create();
    static final Object LOCK = new Object();
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<Account> accounts = new ArrayList<>();
    private static final Map<String, Account> tokens = new HashMap<>();
    private static final Map<String, String> canvasTokens = new HashMap<>(); // token -> canvas id
    private static final Map<String, String> canvases = new HashMap<>();     // canvas id -> JSON
    private static final Map<String, StubServer.Part> files = new HashMap<>(); // name without extension -> file

    private AppServer() {
    }

    /** An account, written as the app's User. */
    static final class Account {
        String id;
        String email;
        String username;
        String firstName;
        String lastName;
        boolean hasPassword;
        boolean dropboxConnected;
        String dropboxId;
        transient String password;
        transient String facebookId;
    }

    static void start() throws IOException {
        StubServer.serve(8480).createContext("/", ex -> handle(ex, AppServer::rest));
        StubServer.serve(8481).createContext("/", ex -> handle(ex, AppServer::easel));
        StubServer.serve(8482).createContext("/", ex -> handle(ex, AppServer::file));
    }

    interface Handler {
        void handle(HttpExchange ex, String path) throws IOException;
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            handler.handle(ex, ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 400, e.toString());
        }
    }

    /** Whether an account of this server has an e-mail whose MD5 (lower-case hex) this is; the avatar stand-in asks. */
    static boolean hasEmailMd5(String md5) {
        synchronized (LOCK) {
            for (Account a : accounts) {
                if (a.email != null && md5(a.email.trim().toLowerCase()).equalsIgnoreCase(md5)) {
                    return true;
                }
            }
            return false;
        }
    }

    static long nextId() {
        return IDS.incrementAndGet();
    }

    static String randomKey(int bytes) {
        return new BigInteger(1, randomBytes(bytes)).toString(36);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        b[0] |= 0x40;
        return b;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        StubServer.sendJson(ex, code, GSON, e);
    }

    private static void fieldError(HttpExchange ex, String field, String message) throws IOException {
        Map<String, String[]> e = new HashMap<>();
        e.put(field, new String[] {message});
        StubServer.sendJson(ex, 400, GSON, e);
    }

    /** The account of the request's "Authorization: Token ..." header, or null. */
    static Account caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Token ") ? tokens.get(auth.substring(6)) : null;
    }

    private static String issueToken(Account a) {
        String token = randomKey(20);
        tokens.put(token, a);
        return token;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static Account newAccount(String email, String name) {
        Account a = new Account();
        a.id = String.valueOf(nextId());
        a.email = email;
        a.username = email.substring(0, email.indexOf('@'));
        int space = name.indexOf(' ');
        a.firstName = space < 0 ? name : name.substring(0, space);
        a.lastName = space < 0 ? "" : name.substring(space + 1);
        accounts.add(a);
        return a;
    }

    private static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString().trim() : "";
    }

    private static void rest(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        synchronized (LOCK) {
            if (method.equals("POST") && path.equals("/api/account/appCreate/")) {
                JsonObject in = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
                String email = str(in, "email");
                String password = in.has("password") ? in.get("password").getAsString() : "";
                String name = str(in, "name");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    fieldError(ex, "email", "Enter a valid e-mail address.");
                } else if (byEmail(email) != null) {
                    fieldError(ex, "email", "An account with this e-mail already exists.");
                } else if (password.length() < 6) {
                    fieldError(ex, "password", "The password needs at least 6 characters.");
                } else if (name.isEmpty()) {
                    fieldError(ex, "name", "Enter your name.");
                } else {
                    Account a = newAccount(email, name);
                    a.password = password;
                    a.hasPassword = true;
                    JsonObject out = token(issueToken(a));
                    out.add("user", GSON.toJsonTree(a));
                    StubServer.sendJson(ex, 201, GSON, out);
                }
            } else if (method.equals("POST") && path.equals("/api/loginApp/")) {
                JsonObject in = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
                Account a = byEmail(str(in, "email"));
                if (a == null) {
                    fieldError(ex, "email", "No account has this e-mail address.");
                } else if (a.password == null || !a.password.equals(in.has("password") ? in.get("password").getAsString() : null)) {
                    fieldError(ex, "password", "The password is not right for this account.");
                } else {
                    StubServer.sendJson(ex, 200, GSON, token(issueToken(a)));
                }
            } else if (method.equals("POST") && path.equals("/api/account/password/forgot/")) {
                Account a = byEmail(str(JsonParser.parseString(StubServer.text(ex)).getAsJsonObject(), "email"));
                if (a == null) {
                    fieldError(ex, "email", "No account has this e-mail address.");
                } else {
                    StubServer.send(ex, 204, null, null);
                }
            } else if (method.equals("GET") && path.matches("/api/oauth2/addtoken/[^/]+/")) {
                String dropboxToken = path.split("/")[4];
                String dropboxId = md5("dropbox:" + dropboxToken).substring(0, 12);
                Account a = null;
                for (Account each : accounts) {
                    if (dropboxId.equals(each.dropboxId)) {
                        a = each;
                    }
                }
                if (a == null) { // Dropbox's account e-mail is not known here: one of its id stands for it
                    a = newAccount("dropbox-" + dropboxId + "@dropbox.example", "Dropbox user");
                    a.dropboxId = dropboxId;
                    a.dropboxConnected = true;
                }
                StubServer.sendJson(ex, 200, GSON, token(issueToken(a)));
            } else if (method.equals("POST") && path.equals("/api/fb-connect/validate/token/")) {
                JsonObject in = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
                String userId = str(in, "user_id");
                if (userId.isEmpty() || str(in, "access_token").isEmpty() || str(in, "app_slug").isEmpty()) {
                    error(ex, 400, "user_id, access_token and app_slug are needed");
                    return;
                }
                Account a = null;
                for (Account each : accounts) {
                    if (userId.equals(each.facebookId)) {
                        a = each;
                    }
                }
                if (a == null) {
                    a = newAccount("facebook-" + userId + "@facebook.example", "Facebook user");
                    a.facebookId = userId;
                }
                StubServer.sendJson(ex, 200, GSON, token(issueToken(a)));
            } else if (caller(ex) == null && !AppProjects.isPublic(method, path)) {
                error(ex, 403, "Invalid token.");
            } else if (method.equals("GET") && path.equals("/api/user/")) {
                StubServer.sendJson(ex, 200, GSON, caller(ex));
            } else if (method.equals("POST") && path.matches("/api/token/canvas/\\d+/[^/]+/")) {
                String canvasId = path.split("/")[5];
                if (!AppProjects.ownsCanvas(caller(ex), Long.parseLong(path.split("/")[4]), canvasId)) {
                    error(ex, 404, "No such canvas in this project.");
                    return;
                }
                String token = randomKey(16);
                canvasTokens.put(token, canvasId);
                JsonObject out = token(token);
                out.addProperty("canvas_id", canvasId);
                StubServer.sendJson(ex, 200, GSON, out);
            } else if (method.equals("POST") && path.matches("/api/content/canvas/upload/[^/]+/")) {
                StubServer.Part file = StubServer.multipart(ex).get("file");
                String uuid = path.split("/")[5];
                StubServer.sendJson(ex, 200, GSON, uploaded(store(uuid, file)));
            } else if (method.equals("POST") && path.equals("/api/content/canvas/upload-from-url/")) {
                JsonObject in = JsonParser.parseString(StubServer.text(ex)).getAsJsonObject();
                StubServer.Part file = fetch(str(in, "url"));
                if (file == null) {
                    error(ex, 400, "The image could not be fetched.");
                } else {
                    StubServer.sendJson(ex, 200, GSON, uploaded(store(str(in, "uuid"), file)));
                }
            } else {
                AppProjects.rest(ex, method, path, caller(ex));
            }
        }
    }

    private static JsonObject uploaded(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        return o;
    }

    /** Keeps a file under this name and answers the address the image-upload host serves it at. */
    static String store(String name, StubServer.Part file) {
        files.put(name, file);
        String type = file.contentType == null ? "" : file.contentType;
        String ext = type.endsWith("png") ? ".png" : type.endsWith("gif") ? ".gif" : ".jpg";
        return FILES + "/" + name + ext;
    }

    static StubServer.Part storedFile(String url) {
        if (url == null || !url.startsWith(FILES + "/")) {
            return null;
        }
        String name = url.substring(FILES.length() + 1);
        int dot = name.lastIndexOf('.');
        return files.get(dot > name.lastIndexOf('/') ? name.substring(0, dot) : name);
    }

    private static StubServer.Part fetch(String url) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            StubServer.Part part = new StubServer.Part();
            part.contentType = c.getContentType();
            part.data = c.getInputStream().readAllBytes();
            return part;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The image-upload host: every stored file at the address its upload answered. */
    private static void file(HttpExchange ex, String path) throws IOException {
        StubServer.Part file;
        synchronized (LOCK) {
            file = storedFile(FILES + path);
        }
        if (file == null) {
            StubServer.send(ex, 404, null, null);
        } else {
            StubServer.send(ex, 200, file.contentType, file.data);
        }
    }

    /** The canvas store: a canvas's JSON, read and written with an X-Canvas-Auth token issued for that canvas. */
    private static void easel(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        synchronized (LOCK) {
            String allowed = canvasTokens.get(ex.getRequestHeaders().getFirst("X-Canvas-Auth"));
            Matcher one = Pattern.compile("/v1/canvas/([^/]+)/").matcher(path);
            if (method.equals("POST") && path.equals("/v1/canvas/")) {
                String json = StubServer.text(ex);
                JsonObject canvas = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("canvas");
                String id = canvas != null && canvas.has("id") ? canvas.get("id").getAsString() : null;
                if (allowed == null || !allowed.equals(id)) {
                    error(ex, 403, "This token is not for this canvas.");
                } else if (canvases.containsKey(id)) {
                    error(ex, 409, "The canvas exists.");
                } else {
                    canvases.put(id, json);
                    StubServer.send(ex, 201, null, null);
                }
            } else if (!one.matches()) {
                StubServer.send(ex, 404, null, null);
            } else if (allowed == null || !allowed.equals(one.group(1))) {
                error(ex, 403, "This token is not for this canvas.");
            } else if (!canvases.containsKey(one.group(1))) {
                StubServer.send(ex, 404, null, null);
            } else if (method.equals("PUT")) {
                canvases.put(one.group(1), StubServer.text(ex));
                StubServer.send(ex, 204, null, null);
            } else {
                StubServer.send(ex, 200, "application/json", canvases.get(one.group(1)).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
