// Stand-in for the legacy code's REST server (com.obtato.pop.api.ApiConfig, 127.0.0.1:8490).
package stubserver;

import java.io.IOException;

final class LegacyServer {
    private LegacyServer() {
    }

    static void start() throws IOException {
    }
}
