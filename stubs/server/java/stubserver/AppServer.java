// Stand-in for the app's own servers: its REST API (127.0.0.1:8480, string resource marvel_live_server), the
// canvas store (:8481, easel_live_server) and the image-upload host (:8482, image_upload_live_url).
package stubserver;

import java.io.IOException;

final class AppServer {
    private AppServer() {
    }

    static void start() throws IOException {
    }

    /** Whether an account of this server has an e-mail whose MD5 (lower-case hex) this is; the avatar stand-in asks. */
    static boolean hasEmailMd5(String md5) {
        return false;
    }
}
