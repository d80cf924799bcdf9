// Stand-in for the socket.io client's ConnectCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

public interface ConnectCallback {
    void onConnectCompleted(Exception ex, SocketIOClient client);
}
