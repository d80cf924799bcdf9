// Stand-in for the socket.io client's DisconnectCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

public interface DisconnectCallback {
    void onDisconnect(Exception e);
}
