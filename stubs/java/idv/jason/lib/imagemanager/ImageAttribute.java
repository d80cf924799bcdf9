// Stand-in for idv.jason.lib.imagemanager.ImageAttribute (the image-manager library): how one image is
// loaded into its ImageView.
package idv.jason.lib.imagemanager;

import android.widget.ImageView;

public class ImageAttribute {
    final ImageView mView;
    int mMaxWidth;
    int mMaxHeight;
    int mRotation;
    boolean mLoadFromThread;
    boolean mApplyWithAnimation;
    boolean mHighQuality = true;
    int mDefaultResId;
    int mFailResId;
    ImageView.ScaleType mDoneScaleType;
    ImageView.ScaleType mDefaultScaleType;
    ImageView.ScaleType mFailScaleType;

    /** Called on the main thread once the image is in the view. */
    public ImageManager.ImageDoneCallback mCallback;
    /** Handed back to mCallback as is. */
    public Object mParam;

    public ImageAttribute() {
        this(null);
    }

    public ImageAttribute(ImageView view) {
        mView = view;
    }

    /** The decoded image fits within this size before it is rotated; 0 sets no bound. */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /** Degrees the image is turned clockwise. */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void setLoadFromThread(boolean loadFromThread) {
        mLoadFromThread = loadFromThread;
    }

    public void setApplyWithAnimation(boolean applyWithAnimation) {
        mApplyWithAnimation = applyWithAnimation;
    }

    /** Off decodes with 16-bit colour, which halves the memory. */
    public void setHighQuality(boolean highQuality) {
        mHighQuality = highQuality;
    }

    public void setDefaultResId(int resId) {
        mDefaultResId = resId;
    }

    public void setFailResId(int resId) {
        mFailResId = resId;
    }

    public void setDoneScaleType(ImageView.ScaleType scaleType) {
        mDoneScaleType = scaleType;
    }

    public void setDefaultScaleType(ImageView.ScaleType scaleType) {
        mDefaultScaleType = scaleType;
    }

    public void setFailScaleType(ImageView.ScaleType scaleType) {
        mFailScaleType = scaleType;
    }
}
