// Stand-in for the socket.io client's Acknowledge (com.koushikdutta.async.http.socketio, koush's android socket.io
// client); no caller acknowledges a message.
package com.koushikdutta.async.http.socketio;

public interface Acknowledge {
}
