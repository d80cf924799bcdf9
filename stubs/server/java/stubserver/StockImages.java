// Stand-in for the canvas's stock-image providers (127.0.0.1:8483; UnsplashProvider, IconFinderProvider,
// RandomUserProvider): each one's listing, search and page calls answered in the form its parser reads, over a set of
// solid-colour images made here (each with a name and tags), and the images themselves at the sizes the answers name.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StockImages {
    private static final String[] HUES = {"red", "orange", "yellow", "green", "teal", "blue", "purple", "pink"};
    private static final float[] HUE_ANGLES = {0, 30, 55, 120, 175, 220, 275, 330};
    private static final String[] SHADES = {"pale", "light", "plain", "deep", "dark"};
    private static final float[][] SHADE_SB = {{0.25f, 1f}, {0.5f, 1f}, {0.85f, 0.9f}, {0.9f, 0.65f}, {0.8f, 0.35f}};
    /** IconFinder's raster sizes, smallest first. */
    private static final int[] ICON_SIZES = {16, 32, 64, 128, 256, 512};
    private static final Pattern IMAGE = Pattern.compile("/images/([a-z]+-[a-z]+)/(\\d{1,4})x(\\d{1,4})\\.png");
    private static final Gson GSON = new Gson();
    /** Every image, in listing order: a shade of a hue, landscape and portrait in turn. */
    private static final List<Image> IMAGES = new ArrayList<>();

    static {
        for (int h = 0; h < HUES.length; h++) {
            for (int s = 0; s < SHADES.length; s++) {
                Image image = new Image();
                image.id = SHADES[s] + "-" + HUES[h];
                image.rgb = Color.HSBtoRGB(HUE_ANGLES[h] / 360f, SHADE_SB[s][0], SHADE_SB[s][1]) & 0xffffff;
                boolean landscape = IMAGES.size() % 2 == 0;
                image.width = landscape ? 1200 : 800;
                image.height = landscape ? 800 : 1200;
                image.tags = Arrays.asList(HUES[h], SHADES[s], h < 3 || h == 7 ? "warm" : "cool",
                        landscape ? "landscape" : "portrait");
                IMAGES.add(image);
            }
        }
    }

    private StockImages() {
    }

    static void start() throws IOException {
        HttpServer server = StubServer.serve(8483);
        server.createContext("/unsplash/", StockImages::unsplash);
        server.createContext("/iconfinder/", StockImages::iconFinder);
        server.createContext("/randomuser/", StockImages::randomUser);
        server.createContext("/images/", StockImages::image);
    }

    /** One stock image: an id (its name with a dash), its colour, tags and full size. */
    private static final class Image {
        String id;
        int rgb;
        int width;
        int height;
        List<String> tags;

        String name() {
            return id.replace('-', ' ');
        }

        String url(HttpExchange ex, int w, int h) {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/" + id + "/" + w + "x" + h + ".png";
        }

        /** The URL of this image scaled to the given width, or at its own size when it is narrower. */
        String urlForWidth(HttpExchange ex, int w) {
            w = Math.min(w, width);
            return url(ex, w, Math.max(1, height * w / width));
        }
    }

    /** The images whose tags hold every word of the search; all of them for no search. */
    private static List<Image> search(String query) {
        List<Image> found = new ArrayList<>();
        for (Image image : IMAGES) {
            boolean all = true;
            for (String word : query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                all &= word.isEmpty() || image.tags.contains(word);
            }
            if (all) {
                found.add(image);
            }
        }
        return found;
    }

    private static <T> List<T> slice(List<T> list, int from, int count) {
        from = Math.max(0, Math.min(from, list.size()));
        return list.subList(from, Math.max(from, Math.min(list.size(), from + Math.max(0, count))));
    }

    private static int intParam(Map<String, String> params, String name, int otherwise) {
        String value = params.get(name);
        return value != null && value.matches("-?\\d{1,9}") ? Integer.parseInt(value) : otherwise;
    }

    /** GET /unsplash/photos (an array of photos) or /unsplash/search/photos?query= (total, total_pages, results). */
    private static void unsplash(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(ex.getRequestURI().getRawQuery());
        boolean isSearch = path.equals("/unsplash/search/photos");
        // No Authorization header is checked, whereas Unsplash rejects calls that carry no access
        // key.
        if (!isSearch && !path.equals("/unsplash/photos")) {
            OutsideServices.notFound(ex);
            return;
        }
        List<Image> found = search(isSearch ? params.getOrDefault("query", "") : null);
        // per_page has no upper bound here; Unsplash caps it at 30.
        int perPage = intParam(params, "per_page", 10);
        List<Map<String, Object>> photos = new ArrayList<>();
        for (Image image : slice(found, (intParam(params, "page", 1) - 1) * perPage, perPage)) {
            Map<String, Object> photo = new LinkedHashMap<>();
            photo.put("id", image.id);
            photo.put("width", image.width);
            photo.put("height", image.height);
            photo.put("color", String.format("#%06x", image.rgb));
            photo.put("description", image.name());
            // Only full, regular and thumb are given; Unsplash also returns raw and small URLs.
            photo.put("urls", Map.of("full", image.url(ex, image.width, image.height),
                    "regular", image.urlForWidth(ex, 1080), "thumb", image.urlForWidth(ex, 200)));
            photos.add(photo);
        }
        Object reply = photos;
        if (isSearch) {
            reply = Map.of("total", found.size(), "total_pages", (found.size() + perPage - 1) / Math.max(1, perPage),
                    "results", photos);
        }
        StubServer.sendJson(ex, 200, GSON, reply);
    }

    /** GET /iconfinder/icons/search?query=&count=&offset= : total_count and icons, each with its raster sizes. */
    private static void iconFinder(HttpExchange ex) throws IOException {
        // IconFinder needs an API key; none is checked here.
        if (!ex.getRequestURI().getPath().equals("/iconfinder/icons/search")) {
            OutsideServices.notFound(ex);
            return;
        }
        Map<String, String> params = StubServer.params(ex.getRequestURI().getRawQuery());
        List<Image> found = search(params.get("query"));
        List<Map<String, Object>> icons = new ArrayList<>();
        for (Image image : slice(found, intParam(params, "offset", 0), intParam(params, "count", 10))) {
            List<Map<String, Object>> sizes = new ArrayList<>();
            for (int size : ICON_SIZES) {
                sizes.add(Map.of("size", size, "size_width", size, "size_height", size,
                        "formats", List.of(Map.of("format", "png", "preview_url", image.url(ex, size, size)))));
            }
            Map<String, Object> icon = new LinkedHashMap<>();
            icon.put("icon_id", IMAGES.indexOf(image) + 1);
            icon.put("tags", image.tags);
            icon.put("is_premium", false);
            icon.put("raster_sizes", sizes);
            icons.add(icon);
        }
        StubServer.sendJson(ex, 200, GSON, Map.of("total_count", found.size(), "icons", icons));
    }

    /** GET /randomuser/api/?results=&page=&seed= : users (a name and a picture each) in an order the seed fixes. */
    private static void randomUser(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex.getRequestURI().getRawQuery());
        String seed = params.getOrDefault("seed", "");
        List<Image> users = new ArrayList<>(IMAGES);
        Collections.shuffle(users, new Random(seed.hashCode()));
        int count = intParam(params, "results", 1);
        int page = intParam(params, "page", 1);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Image image : slice(users, (page - 1) * count, count)) {
            // Each user has only a name (first and last, with no title) and a picture, whereas
            // randomuser also returns fields such as gender, email, location and login. The pool
            // holds just the 40 images (8 hues by 5 shades), so pages past it come back empty,
            // where randomuser makes as many users as are asked for, up to its limit.
            results.add(Map.of("name", Map.of("first", image.tags.get(1), "last", image.tags.get(0)),
                    "picture", Map.of("large", image.url(ex, 128, 128), "medium", image.url(ex, 72, 72),
                            "thumbnail", image.url(ex, 48, 48))));
        }
        StubServer.sendJson(ex, 200, GSON, Map.of("results", results,
                "info", Map.of("seed", seed, "results", results.size(), "page", page)));
    }

    /** GET /images/{id}/{w}x{h}.png : the image's colour at that size. */
    private static void image(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.getRequestURI().getPath());
        Image image = null;
        for (Image i : IMAGES) {
            if (m.matches() && i.id.equals(m.group(1))) {
                image = i;
            }
        }
        int w = image == null ? 0 : Integer.parseInt(m.group(2));
        int h = image == null ? 0 : Integer.parseInt(m.group(3));
        if (w < 1 || h < 1 || w > image.width || h > image.height) {
            OutsideServices.notFound(ex);
            return;
        }
        StubServer.send(ex, 200, "image/png", OutsideServices.png(image.rgb, w, h));
    }
}
