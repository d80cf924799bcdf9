// Stand-in for idv.jason.lib.imagemanager.InternetImage (the image-manager library): http and https image
// addresses.
package idv.jason.lib.imagemanager;

public class InternetImage {
    public static boolean isInternetPath(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }
}
