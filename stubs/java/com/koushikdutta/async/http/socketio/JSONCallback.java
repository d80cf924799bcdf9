// Stand-in for the socket.io client's JSONCallback (com.koushikdutta.async.http.socketio, koush's android socket.io client).
package com.koushikdutta.async.http.socketio;

import org.json.JSONObject;

public interface JSONCallback {
    void onJSON(JSONObject json, Acknowledge acknowledge);
}
