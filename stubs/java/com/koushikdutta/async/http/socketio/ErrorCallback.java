// Stand-in for the socket.io client's ErrorCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

public interface ErrorCallback {
    void onError(String error);
}
