// Stand-in for the socket.io client's SocketIOClient (com.koushikdutta.async.http.socketio, koush's android
// socket.io client). There is no socket server: connect hands its callback an exception on the given
// handler and makes no client, so nothing else here is ever reached with a connection.
package com.koushikdutta.async.http.socketio;

import android.os.Handler;

import org.json.JSONArray;

import java.io.IOException;

public class SocketIOClient {
    private SocketIOClient() {
    }

    public static void connect(final String uri, final ConnectCallback callback, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectCompleted(new IOException("no socket.io server for " + uri), null);
            }
        });
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public void emit(String name, JSONArray args) {
    }

    public void setDisconnectCallback(DisconnectCallback callback) {
    }

    public void setErrorCallback(ErrorCallback callback) {
    }

    public void setJSONCallback(JSONCallback callback) {
    }

    public void setStringCallback(StringCallback callback) {
    }

    public void addListener(String event, EventCallback callback) {
    }
}
