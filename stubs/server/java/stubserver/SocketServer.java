// Stand-in for the legacy code's socket.io host (com.obtato.pop.api.ApiConfig.SOCKETIO_PATH, 127.0.0.1:8491), over
// the HTTP long poll that the stand-in client (stubs/java/com/koushikdutta/async/http/socketio) speaks. A GET of
// /?token=T, with a token the REST stand-in gave out, opens a connection and answers its socket id {"sid"}; with
// &sid= added, GET waits (up to 20 s) for the events sent to that connection and answers them as [{name,args}],
// POST {name,args} is an emit and DELETE ends the connection. The one event a client emits is "exec"
// [{action:"join_room"|"leave_room", project_id}]: it joins or leaves the project's room, and a join is answered
// with join_room_success. LegacyServer calls emit when it changes a project, a mockup, an element or a comment.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class SocketServer {
    private static final Gson GSON = new Gson();
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    private SocketServer() {
    }

    static void start() throws IOException {
        StubServer.serve(8491).createContext("/", SocketServer::handle);
    }

    /** Sends an event to every connection in a project's room (the project's server id). */
    static void emit(String projectId, String event, Map<String, Object> payload) {
        for (Connection c : connections.values()) {
            if (c.rooms.contains(projectId)) {
                c.send(event, payload);
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StubServer.params(ex.getRequestURI().getRawQuery());
        String token = query.get("token");
        String sid = query.get("sid");
        if (token == null || !LegacyServer.TOKENS.containsKey(token)) {
            error(ex, 401, "unknown token");
        } else if (sid == null) {
            Connection c = new Connection(token);
            connections.put(c.id, c);
            StubServer.sendJson(ex, 200, GSON, Collections.singletonMap("sid", c.id));
        } else if (connections.get(sid) == null || !connections.get(sid).token.equals(token)) {
            error(ex, 404, "no connection " + sid);
        } else if ("GET".equals(ex.getRequestMethod())) {
            StubServer.sendJson(ex, 200, GSON, connections.get(sid).take());
        } else if ("POST".equals(ex.getRequestMethod())) {
            exec(ex, connections.get(sid));
        } else if ("DELETE".equals(ex.getRequestMethod())) {
            connections.remove(sid);
            StubServer.sendJson(ex, 200, GSON, Collections.emptyMap());
        } else {
            error(ex, 405, ex.getRequestMethod());
        }
    }

    @SuppressWarnings("unchecked")
    private static void exec(HttpExchange ex, Connection c) throws IOException {
        Map<String, Object> message = GSON.fromJson(StubServer.text(ex), Map.class);
        List<Object> args = (List<Object>) message.get("args");
        Map<String, Object> params = args != null && !args.isEmpty() && args.get(0) instanceof Map
                ? (Map<String, Object>) args.get(0) : Collections.emptyMap();
        Object projectId = params.get("project_id");
        if (!"exec".equals(message.get("name"))) {
            error(ex, 400, "unknown event " + message.get("name"));
        } else if (!(projectId instanceof String)) {
            error(ex, 400, "no project_id");
        } else if ("join_room".equals(params.get("action"))) {
            c.rooms.add((String) projectId);
            c.send("join_room_success", Collections.singletonMap("project_id", projectId));
            StubServer.sendJson(ex, 200, GSON, Collections.emptyMap());
        } else if ("leave_room".equals(params.get("action"))) {
            c.rooms.remove(projectId);
            StubServer.sendJson(ex, 200, GSON, Collections.emptyMap());
        } else {
            error(ex, 400, "unknown action " + params.get("action"));
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        StubServer.send(ex, code, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    /** One client's connection: its socket id, its rooms, and the events waiting for its next poll. */
    private static final class Connection {
        final String id = UUID.randomUUID().toString();
        final String token;
        final Set<String> rooms = ConcurrentHashMap.newKeySet();
        final LinkedBlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();

        Connection(String token) {
            this.token = token;
        }

        void send(String event, Map<String, ?> payload) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("name", event);
            message.put("args", Collections.singletonList(payload));
            events.add(message);
        }

        List<Map<String, Object>> take() throws IOException {
            List<Map<String, Object>> out = new ArrayList<>();
            try {
                Map<String, Object> first = events.poll(20, TimeUnit.SECONDS);
                if (first != null) {
                    out.add(first);
                    events.drainTo(out);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return out;
        }
    }
}
