// Stand-in for idv.jason.lib.imagemanager.LocalImage (the image-manager library): the "file://" paths of
// images on this device.
package idv.jason.lib.imagemanager;

public class LocalImage {
    public static final String LOCAL_FILE_PREFIX = "file://";

    public static boolean isLocalImage(String path) {
        return path != null && path.startsWith(LOCAL_FILE_PREFIX);
    }
}
