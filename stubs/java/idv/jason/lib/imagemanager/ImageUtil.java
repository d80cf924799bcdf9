// Stand-in for idv.jason.lib.imagemanager.ImageUtil (the image-manager library): decode sample sizes.
package idv.jason.lib.imagemanager;

import android.graphics.BitmapFactory;

public class ImageUtil {
    /**
     * The largest power of two that keeps the decoded image, turned by rotateAngle, at least
     * reqWidth x reqHeight. A size of 0 or less sets no bound on that side.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int rotateAngle, int reqWidth, int reqHeight) {
        boolean turned = rotateAngle % 180 != 0;
        int width = turned ? options.outHeight : options.outWidth;
        int height = turned ? options.outWidth : options.outHeight;
        int inSampleSize = 1;
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)
                && (reqWidth > 0 || reqHeight > 0)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
