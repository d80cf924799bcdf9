// Stand-in for the socket.io client's SocketIOClient (com.koushikdutta.async.http.socketio, koush's android
// socket.io client): a small working client over an HTTP long poll, talking to the stand-in socket server
// (stubs/server/java/stubserver/SocketServer.java). A GET of connect's url opens a session and answers its id;
// every later request names that id: GET waits for the events sent to this connection, POST emits one, DELETE
// ends it. The callbacks run on the Handler that connect was given.
package com.koushikdutta.async.http.socketio;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketIOClient {
    private final String sessionUrl;
    private final Handler handler;
    private final Map<String, List<EventCallback>> listeners = new ConcurrentHashMap<>();
    /** Sends the emits one after another, off the caller's thread. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(SocketIOClient::daemon);
    private volatile boolean connected = true;
    private volatile DisconnectCallback disconnectCallback;
    private volatile ErrorCallback errorCallback;

    private SocketIOClient(String sessionUrl, Handler handler) {
        this.sessionUrl = sessionUrl;
        this.handler = handler;
    }

    public static void connect(final String uri, final ConnectCallback callback, final Handler handler) {
        daemon(() -> {
            try {
                String sid = new JSONObject(request("GET", uri, null)).getString("sid");
                String sessionUrl = uri + (uri.contains("?") ? "&" : "?") + "sid=" + sid;
                SocketIOClient client = new SocketIOClient(sessionUrl, handler);
                handler.post(() -> {
                    callback.onConnectCompleted(null, client);
                    // polling starts once the caller has added its listeners
                    daemon(client::poll).start();
                });
            } catch (Exception e) {
                handler.post(() -> callback.onConnectCompleted(e, null));
            }
        }).start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "socket.io");
        t.setDaemon(true);
        return t;
    }

    private void poll() {
        try {
            while (connected) {
                JSONArray events = new JSONArray(request("GET", sessionUrl, null));
                for (int i = 0; i < events.length() && connected; i++) {
                    JSONObject event = events.getJSONObject(i);
                    String name = event.getString("name");
                    JSONArray args = event.getJSONArray("args");
                    List<EventCallback> callbacks = listeners.get(name);
                    if (callbacks != null) {
                        for (EventCallback cb : callbacks) {
                            handler.post(() -> cb.onEvent(name, args, null));
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (connected) {
                closed(e);
            }
        }
    }

    private void closed(Exception e) {
        connected = false;
        sender.shutdown();
        DisconnectCallback cb = disconnectCallback;
        if (cb != null) {
            handler.post(() -> cb.onDisconnect(e));
        }
    }

    /** The answer's body; an answer other than 200 throws, with the server's message. */
    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            String answer = text.toString("UTF-8");
            if (code != 200) {
                throw new IOException(code + " " + answer);
            }
            return answer;
        } finally {
            c.disconnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        sender.execute(() -> {
            try {
                request("DELETE", sessionUrl, null);
            } catch (IOException ignored) {
                // the session ends here either way
            }
        });
        closed(null);
    }

    public void emit(String name, JSONArray args) {
        if (!connected) {
            return;
        }
        String message;
        try {
            message = new JSONObject().put("name", name).put("args", args).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sender.execute(() -> {
            try {
                request("POST", sessionUrl, message);
            } catch (IOException e) {
                ErrorCallback cb = errorCallback;
                if (cb != null) {
                    handler.post(() -> cb.onError(e.getMessage()));
                }
            }
        });
    }

    public void setDisconnectCallback(DisconnectCallback callback) {
        disconnectCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /** The stand-in server sends only named events, never a plain JSON message. */
    public void setJSONCallback(JSONCallback callback) {
    }

    /** The stand-in server sends only named events, never a plain text message. */
    public void setStringCallback(StringCallback callback) {
    }

    public void addListener(String event, EventCallback callback) {
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(callback);
    }
}
