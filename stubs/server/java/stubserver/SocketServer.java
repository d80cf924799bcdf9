// Stand-in for the legacy code's socket.io host (com.obtato.pop.api.ApiConfig.SOCKETIO_PATH, 127.0.0.1:8491).
package stubserver;

import java.io.IOException;
import java.util.Map;

final class SocketServer {
    private SocketServer() {
    }

    static void start() throws IOException {
    }

    /** Sends an event to every connection in a project's room (the project's server id). */
    static void emit(String projectId, String event, Map<String, Object> payload) {
    }
}
