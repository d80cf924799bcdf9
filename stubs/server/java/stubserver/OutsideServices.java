// Stand-in for the outside services the app calls: stock images (127.0.0.1:8483, StockImages), the tutorial video
// API (:8484, Wistia's media JSON and files), avatars (:8485, Gravatar's /avatar/{md5}), the printable sketch book
// (:8486, the PDF HomeFreePadFragment downloads) and the image CDN (:8487, ImageCdn).
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class OutsideServices {
    /** The videos the video API holds, by id: the tutorial the app's wistia_tutorial_video names. */
    private static final Map<String, String> MEDIAS = Map.of("tutorial", "Making your first prototype");
    /** Each video's files: type, width, height (Wistia's asset list). */
    private static final Object[][] ASSETS = {
            {"OriginalFile", 1280, 720}, {"Mp4VideoFile", 960, 540}, {"Mp4VideoFile", 640, 360},
            {"IphoneVideoFile", 640, 360}};
    private static final Pattern MEDIA = Pattern.compile("/v1/+medias/([^/]+)\\.json");
    private static final Pattern DELIVERY = Pattern.compile("/deliveries/([^/]+)/(\\w+)-(\\d+)\\.mp4");
    private static final Pattern AVATAR = Pattern.compile("/avatar/([0-9a-fA-F]{32})");
    private static final Gson GSON = new Gson();
    private static byte[] sketchBook;

    private OutsideServices() {
    }

    static void start() throws IOException {
        StockImages.start();
        StubServer.serve(8484).createContext("/", OutsideServices::video);
        StubServer.serve(8485).createContext("/avatar/", OutsideServices::avatar);
        StubServer.serve(8486).createContext("/static/assets/devices.pdf", OutsideServices::sketchBook);
        ImageCdn.start();
    }

    /** A solid-colour PNG of this size. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void notFound(HttpExchange ex) throws IOException {
        StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A media's JSON with its assets (GET /v1/medias/{id}.json), or one asset's file (GET /deliveries/...). */
    private static void video(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher media = MEDIA.matcher(path);
        Matcher file = DELIVERY.matcher(path);
        // No credentials are checked here, though Wistia's data API needs an API token.
        if (media.matches() && MEDIAS.containsKey(media.group(1))) {
            String id = media.group(1);
            List<Map<String, Object>> assets = new ArrayList<>();
            for (Object[] a : ASSETS) {
                Map<String, Object> asset = new LinkedHashMap<>();
                asset.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/deliveries/" + id + "/"
                        + a[0] + "-" + a[1] + ".mp4");
                asset.put("width", a[1]);
                asset.put("height", a[2]);
                asset.put("fileSize", videoFile(MEDIAS.get(id), (Integer) a[1]).length);
                asset.put("contentType", "video/mp4");
                asset.put("type", a[0]);
                assets.add(asset);
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("hashed_id", id);
            reply.put("name", MEDIAS.get(id));
            reply.put("type", "Video");
            // The media carries only these four fields, while Wistia's media JSON also holds
            // others, such as duration and thumbnail.
            reply.put("assets", assets);
            StubServer.sendJson(ex, 200, GSON, reply);
        } else if (file.matches() && MEDIAS.containsKey(file.group(1)) && hasAsset(file.group(2), file.group(3))) {
            StubServer.send(ex, 200, "video/mp4", videoFile(MEDIAS.get(file.group(1)), Integer.parseInt(file.group(3))));
        } else {
            notFound(ex);
        }
    }

    private static boolean hasAsset(String type, String width) {
        for (Object[] a : ASSETS) {
            if (a[0].equals(type) && a[1].toString().equals(width)) {
                return true;
            }
        }
        return false;
    }

    /** A small MP4 file: its type box, then a data box holding the video's name and width. */
    private static byte[] videoFile(String name, int width) {
        byte[] data = (name + " " + width).getBytes(StandardCharsets.UTF_8);
        // Only an ftyp box and an mdat box are written, with no moov box or frames, so unlike
        // Wistia's files this is not a playable video.
        java.nio.ByteBuffer mp4 = java.nio.ByteBuffer.allocate(24 + 8 + data.length);
        mp4.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(8 + data.length).put("mdat".getBytes(StandardCharsets.US_ASCII)).put(data);
        return mp4.array();
    }

    /** An account's avatar (a colour taken from its hash) at the size asked for; 404 for a hash no account has. */
    private static void avatar(HttpExchange ex) throws IOException {
        Matcher m = AVATAR.matcher(ex.getRequestURI().getPath());
        String size = StubServer.params(ex.getRequestURI().getRawQuery()).getOrDefault("s", "80");
        // Gravatar answers a hash with no account with its default image unless the request asks
        // for d=404. This stub always answers 404 for such a hash, and it reads no option but s.
        if (!m.matches() || !AppServer.hasEmailMd5(m.group(1).toLowerCase()) || !size.matches("\\d{1,4}")) {
            notFound(ex);
            return;
        }
        int s = Math.max(1, Math.min(2048, Integer.parseInt(size)));
        StubServer.send(ex, 200, "image/png", png(Integer.parseInt(m.group(1).substring(0, 6), 16), s, s));
    }

    private static synchronized void sketchBook(HttpExchange ex) throws IOException {
        if (sketchBook == null) {
            sketchBook = sketchBookPdf();
        }
        StubServer.send(ex, 200, "application/pdf", sketchBook);
    }

    /** A one-page A4 PDF: a title and the outlines of a phone and a tablet to sketch screens in. */
    private static byte[] sketchBookPdf() {
        String page = "BT /F1 20 Tf 56 790 Td (Sketch book) Tj ET\n"
                + "56 380 180 360 re S\n126 395 40 12 re S\n276 380 260 360 re S\n";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + page.length() + " >>\nstream\n" + page + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
