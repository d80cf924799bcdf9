// Stand-in for the outside services the app calls: stock images (127.0.0.1:8483), the tutorial video API (:8484),
// avatars (:8485), the printable sketch book (:8486) and the image CDN (:8487).
package stubserver;

import java.io.IOException;

final class OutsideServices {
    private OutsideServices() {
    }

    static void start() throws IOException {
    }
}
