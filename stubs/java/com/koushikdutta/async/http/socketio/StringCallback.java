// Stand-in for the socket.io client's StringCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

public interface StringCallback {
    void onString(String string, Acknowledge acknowledge);
}
