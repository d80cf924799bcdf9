// Stand-in for the image CDN (Cloudinary, 127.0.0.1:8487, the app's string resource cloudinary_cname): answers the
// signed fetch URLs ImageUrlUtil builds, /{cloud}/image/fetch/s--{signature}--/{transformation}/{source}, with the
// source image fetched over loopback and scaled down within the transformation's width and height (c_limit) or within
// the size a named transformation (t_...) stands for.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ImageCdn {
    /** The app's cloudinary_api_secret, which signs its fetch URLs. */
    private static final String API_SECRET = "cloudinary-secret";
    /** The named transformations ImageUrlUtil asks for, and the width and height each one scales within. */
    private static final Map<String, int[]> NAMED = Map.of(
            "thumbnail_fill_320_568", new int[]{320, 568}, "thumbnail_landscape_fill", new int[]{568, 320});
    private static final Pattern FETCH = Pattern.compile("/[^/]+/image/fetch/s--([\\w-]{8})--/([^/]+)/(http.+)");

    private ImageCdn() {
    }

    static void start() throws IOException {
        StubServer.serve(8487).createContext("/", ImageCdn::fetch);
    }

    /** Cloudinary's URL signature: the first 8 characters of the URL-safe Base64 SHA-1 of the path and the secret. */
    private static String signature(String signed) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((signed + API_SECRET).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(sha1).substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fetch(HttpExchange ex) throws IOException {
        Matcher m = FETCH.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            OutsideServices.notFound(ex);
            return;
        }
        if (!m.group(1).equals(signature(m.group(2) + "/" + m.group(3)))) {
            StubServer.send(ex, 401, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.MAX_VALUE;
        int height = Integer.MAX_VALUE;
        for (String part : m.group(2).split(",")) {
            String value = part.substring(part.indexOf('_') + 1);
            if (part.matches("w_\\d+")) {
                width = Integer.parseInt(value);
            } else if (part.matches("h_\\d+")) {
                height = Integer.parseInt(value);
            } else if (part.startsWith("t_") && NAMED.containsKey(value)) {
                width = NAMED.get(value)[0];
                height = NAMED.get(value)[1];
            } else if (!part.equals("c_limit") && !part.matches("q_\\d+")) {
                StubServer.send(ex, 400, "text/plain", ("unknown transformation " + part).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String source = URLDecoder.decode(m.group(3).replace("+", "%2B"), StandardCharsets.UTF_8);
        BufferedImage image = null;
        boolean jpeg = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            if (source.startsWith("http://127.0.0.1:") && connection.getResponseCode() == 200) {
                jpeg = String.valueOf(connection.getContentType()).contains("jpeg");
                try (InputStream in = connection.getInputStream()) {
                    image = ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        } catch (IOException unreachable) {
            // answered as a source that can't be fetched
        }
        if (image == null) {
            OutsideServices.notFound(ex);
            return;
        }
        double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, jpeg ? "jpg" : "png", out);
        StubServer.send(ex, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }
}
