// Stand-in for the socket.io client's EventCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

import org.json.JSONArray;

public interface EventCallback {
    void onEvent(String event, JSONArray arguments, Acknowledge acknowledge);
}
