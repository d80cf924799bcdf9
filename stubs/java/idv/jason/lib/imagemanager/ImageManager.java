// Stand-in for idv.jason.lib.imagemanager.ImageManager (the image-manager library): loads a local file, or a
// URL downloaded once into its download folder, scaled within the attribute's max size and turned by its
// rotation, into the attribute's ImageView with its scale types, on a worker thread when asked (and always
// for a download), then calls the attribute's callback. Decoded images stay in a memory cache.
package idv.jason.lib.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageManager {
    private static final String TAG = "ImageManager";
    private static ImageManager sInstance;

    public interface ImageDoneCallback {
        void imageDone(Object param, Bitmap bitmap, ImageView view);
    }

    private final File mDownloadDir;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /** The last image asked for each view, so a late load never covers a newer one. */
    private final Map<ImageView, String> mViewRequests = new WeakHashMap<ImageView, String>();

    private ImageManager(Context context) {
        mDownloadDir = new File(context.getFilesDir(), "image_download");
        mDownloadDir.mkdirs();
    }

    public static synchronized ImageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getDownloadPath() {
        return mDownloadDir.getAbsolutePath();
    }

    /** The file the image is read from: the local file itself, or where a URL is downloaded to. */
    public String getImagePath(String url, ImageAttribute attr) {
        if (LocalImage.isLocalImage(url)) {
            return url.substring(LocalImage.LOCAL_FILE_PREFIX.length());
        }
        return new File(mDownloadDir, hash(url)).getAbsolutePath();
    }

    /** The cache id of the image decoded for this attribute, or null while it is not in memory. */
    public String getImageId(String url, ImageAttribute attr) {
        String key = key(url, attr);
        return mCache.get(key) != null ? key : null;
    }

    public void clearCache() {
        mCache.evictAll();
    }

    /** Fetches the image on the calling thread; decodes it for the attribute only when decode is set. */
    public Bitmap getImageWithoutThread(String url, ImageAttribute attr, boolean decode) {
        File file = fetch(url);
        return decode && file != null ? decode(file, attr, key(url, attr)) : null;
    }

    public void getImage(final String url, final ImageAttribute attr) {
        final String key = key(url, attr);
        final ImageView view = attr.mView;
        if (view != null) {
            mViewRequests.put(view, key);
        }
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            apply(key, attr, cached);
            return;
        }
        if (view != null && attr.mDefaultResId != 0) {
            if (attr.mDefaultScaleType != null) {
                view.setScaleType(attr.mDefaultScaleType);
            }
            view.setImageResource(attr.mDefaultResId);
        }
        boolean downloaded = url != null && new File(getImagePath(url, attr)).exists();
        if (attr.mLoadFromThread || !downloaded) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    File file = fetch(url);
                    final Bitmap bitmap = file != null ? decode(file, attr, key) : null;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            apply(key, attr, bitmap);
                        }
                    });
                }
            });
        } else {
            apply(key, attr, decode(new File(getImagePath(url, attr)), attr, key));
        }
    }

    private void apply(String key, ImageAttribute attr, Bitmap bitmap) {
        ImageView view = attr.mView;
        if (view != null) {
            if (!key.equals(mViewRequests.get(view))) {
                return;
            }
            if (bitmap != null) {
                if (attr.mDoneScaleType != null) {
                    view.setScaleType(attr.mDoneScaleType);
                }
                view.setImageBitmap(bitmap);
                if (attr.mApplyWithAnimation) {
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(300);
                    view.startAnimation(fadeIn);
                }
            } else if (attr.mFailResId != 0) {
                if (attr.mFailScaleType != null) {
                    view.setScaleType(attr.mFailScaleType);
                }
                view.setImageResource(attr.mFailResId);
            }
        }
        if (bitmap != null && attr.mCallback != null) {
            attr.mCallback.imageDone(attr.mParam, bitmap, view);
        }
    }

    /** The local file of the image, downloading a URL first if it is not in the download folder yet. */
    private File fetch(String url) {
        if (url == null) {
            return null;
        }
        File file = new File(getImagePath(url, null));
        if (file.exists() || !InternetImage.isInternetPath(url)) {
            return file.exists() ? file : null;
        }
        File part = new File(mDownloadDir, file.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            part.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decode(File file, ImageAttribute attr, String key) {
        int maxWidth = attr != null ? attr.mMaxWidth : 0;
        int maxHeight = attr != null ? attr.mMaxHeight : 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = ImageUtil.calculateInSampleSize(options, 0, maxWidth, maxHeight);
        if (attr != null && !attr.mHighQuality) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + file, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        float scale = 1f;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = (float) maxWidth / bitmap.getWidth();
        }
        if (maxHeight > 0 && bitmap.getHeight() * scale > maxHeight) {
            scale = (float) maxHeight / bitmap.getHeight();
        }
        int rotation = attr != null ? attr.mRotation : 0;
        if (scale < 1f || rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        mCache.put(key, bitmap);
        return bitmap;
    }

    private static String key(String url, ImageAttribute attr) {
        return attr == null ? url : url + "#" + attr.mMaxWidth + "x" + attr.mMaxHeight + "r" + attr.mRotation
                + (attr.mHighQuality ? "" : "l");
    }

    private static String hash(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
