/*
 * Lets the user frame and crop a batch of local images, each to one fixed target size, and saves
 * every checked image as a JPEG at that size. A strip of thumbnails picks which image the single
 * PhotoView shows, and one check box marks it for output. The ViewHolder list is indexed like
 * mImages, and the PhotoView's tag holds the index of the image on screen. The first global layout
 * of the mask view fixes the mask rectangle and loads the first image. When the done button is
 * pressed, a background task maps each image's on-screen rectangle back to file pixels, then
 * decodes, rotates, scales and writes it, and hands the successful items to the hosting activity.
 */
package com.obtato.pop.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.popapp.data.CropImageItem;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.widget.MaskView;
import com.obtato.pop.ui.widget.SquareImageView;
import com.obtato.pop.ui.widget.photoview.PhotoView;
import com.obtato.pop.ui.widget.photoview.PhotoViewAttacher;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.ViewUtils;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;
import idv.jason.lib.imagemanager.ImageUtil;
import idv.jason.lib.imagemanager.LocalImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The fragment is its own check box listener, so toggling the single check mark always applies to
 * whichever image index is stored in the PhotoView's tag.
 */
public class CropImageFragment extends FragmentBase implements CompoundButton.OnCheckedChangeListener {
    public final static String TAG = CropImageFragment.class.getSimpleName();

    public static final String DATA_CROP_IMAGE_ITEMS = "crop_image_items";
    /**
     * Kept as given so it can be written back in onSaveInstanceState. mImages is built from it in
     * the same order, and mHolders follows that order too.
     */
    private String[] mPaths;
    private ArrayList<CropImageItem> mImages;
    /**
     * Target output size in pixels. Every saved crop is scaled to exactly mWidth by mHeight, and
     * the mask's aspect ratio is derived from it.
     */
    private int mHeight;
    private int mWidth;
    private PhotoView mPhotoView;
    private MaskView mMaskView;
    /**
     * Crop frame in mask view coordinates. It stays empty until the first global layout sets it,
     * so earlier scale calculations give zero.
     */
    private RectF mMaskRect;
    private ArrayList<ViewHolder> mHolders;
    private ImageManager mImageManager;
    private ImageAttribute mDefaultAttribute;
    private TextView mCheckText;
    /**
     * Number of holders whose placeholder is visible. It drives the count label and whether the
     * done button is enabled.
     */
    private int mCheckCount;
    private View mDone;
    private CheckBox mChecked;
    private Point mDisplaySize;
    private CropImageListener mListener;
    /**
     * One native holder is reused for every image in turn on the cropping thread. Each image is
     * stored, transformed and taken back out before the next one starts.
     */
    private JniBitmapHolder mBitmapHolder = new JniBitmapHolder();
    /**
     * Bottom margin in pixels, subtracted from the mask's top and bottom so the frame sits higher
     * than the exact centre.
     */
    private int mMaskOffset = 0;
    private View mDummy;
    private ViewTreeObserver mViewTreeObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state replaces the arguments when present. Both use the same three keys written by
        // getInstance and onSaveInstanceState.
        Bundle data = getArguments();
        if(savedInstanceState != null) {
            data = savedInstanceState;
        }

        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
        mPaths = data.getStringArray(DATA_CROP_IMAGE_ITEMS);
        mWidth = data.getInt("data_target_width");
        mHeight = data.getInt("data_target_height");
        mMaskOffset = (int) getResources().getDimension(R.dimen.image_frame_bottom_margin);

        mHolders = new ArrayList<ViewHolder>();
        mImages = new ArrayList<CropImageItem>();
        for(String image: mPaths) {
            CropImageItem item = new CropImageItem(image, true);
            // Each item gets a fresh random file name in the image manager's download folder.
            // After a recreation the names are generated again.
            item.toPath = mImageManager.getDownloadPath() + "/" + StringUtils.genUUID() + ".jpg";
            mImages.add(item);
        }
        mMaskRect = new RectF();

        // A zero target size is only logged, and creation carries on with it.
        if(mWidth == 0 || mHeight == 0) {
            Log.e(TAG, "can not crop with target size: " + mWidth + "," + mHeight);
        }
        mDefaultAttribute = new ImageAttribute();
        mDefaultAttribute.setMaxSize(mWidth, mHeight);
        // Screen size in pixels, used by the scale and crop calculations to model how an image
        // fills the display.
        mDisplaySize = ViewUtils.obtainDisplaySize(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_crop_image, container, false);
        mPhotoView = (PhotoView) root.findViewById(R.id.photo_view);
        // The matrix listener copies each new display rectangle into the holder of the image
        // currently shown. The crop task later reads that rectangle.
        mPhotoView.setOnMatrixChangeListener(mMatrixChangedListener);
        mMaskView = (MaskView) root.findViewById(R.id.mask_view);
        mDone = root.findViewById(R.id.done);
        mDone.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With nothing checked the button does nothing, so the task always starts with
                    // at least one selected holder.
                    if(mCheckCount > 0 ) {
                        new CroppingTask().execute();
                    }
                }
            }
        );
        mCheckText = (TextView) root.findViewById(R.id.text_count);
        mChecked = (CheckBox) root.findViewById(R.id.check_mark);
        mChecked.setOnCheckedChangeListener(this);

        // Builds the thumbnails and holders before the layout listener is added. The listener
        // reads mHolders.get(0), so the holders must exist by then.
        setupView(root);

        if(mMaskView != null) {
            mViewTreeObserver = mMaskView.getViewTreeObserver();
            if (mViewTreeObserver != null) {
                // The mask size is only known after layout, so the crop frame and the first image
                // wait for this callback.
                mViewTreeObserver.addOnGlobalLayoutListener(mMaskViewLayoutListener);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save arguments
        outState.putStringArray(DATA_CROP_IMAGE_ITEMS, mPaths);
        outState.putInt("data_target_height", mHeight);
        outState.putInt("data_target_width", mWidth);

    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the failure is only logged and
            // mListener stays null.
            mListener = (CropImageListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "activity not implement necessary interface");
        }
    }

    /**
     * Loads image position into the given view through the image manager off the main thread.
     * Thumbnails get no callback. The PhotoView gets mImageCallback plus a params object carrying
     * the position and an optional zoom target.
     */
    private void applyImage(ImageView image, int position, boolean thumbnail) {
        ImageAttribute attr = new ImageAttribute(image);
        attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
        attr.setLoadFromThread(true);
        if(thumbnail) {
            // Thumbnails are decoded at a quarter of the target size, for example 150x100 for a
            // 600x400 target. The main view uses half, 300x200.
            attr.setMaxSize(mWidth/4, mHeight/4);
        } else {
            attr.setMaxSize(mWidth/2, mHeight/2);
            attr.mCallback = mImageCallback;
            ImageCallbackParams params = new ImageCallbackParams();
            params.position = position;
            if(image instanceof PhotoView) {
                PhotoView pView = (PhotoView) image;
                //set minscale, never smaller then it.
                String path = mImages.get(position).fromPath;
                float scale = calculateMinScale(path);
                // Before the first layout mMaskRect is empty, so the scale is 0 and no minimum is
                // set. After layout the scale is the zoom at which the image just covers the mask.
                if(scale > 0.0f) {
                    pView.setMinScale(scale);
                    boolean meet = isMeetBound(path);
                    // The zoom target is passed only when the file is exactly the target size.
                    // Otherwise params.scale stays 1 and imageDone skips the zoom.
                    if(meet) {
                        Log.d(TAG, "applyImage set target =>" + scale);
                        params.scale = scale;
                    }
                }
            }
            attr.mParam = params;
        }

        attr.setLoadFromThread(true);
        attr.setApplyWithAnimation(true);
        mImageManager.getImage(LocalImage.LOCAL_FILE_PREFIX + mImages.get(position).fromPath, attr);
    }

    /**
     * Reads only the file's bounds, swaps width and height for a 90 or 270 degree EXIF rotation,
     * then requires exact equality with the target. For example, a 400x600 file rotated 90 degrees
     * matches a 600x400 target.
     */
    private boolean isMeetBound(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int originImageWidth;
        int originImageHeight;
        int rotateAngle = getFileExif(path);
        if(rotateAngle == 90 || rotateAngle == 270) {
            originImageWidth = options.outHeight;
            originImageHeight = options.outWidth;
        } else {
            originImageWidth = options.outWidth;
            originImageHeight = options.outHeight;
        }
        boolean result;

        result = originImageWidth == mWidth && originImageHeight == mHeight;

        Log.d(TAG, result + " : " + originImageWidth + " / " + originImageHeight + ":" + originImageWidth/(float) originImageHeight + " && " + mWidth + " / " + mHeight + ":" + mWidth/(float)mHeight);
        return result;
    }

    /**
     * Models the image as scaled by the larger of the two screen ratios, so it covers the display.
     * It then returns the larger of mask-to-image width and height ratios. Example: a 1080x1920
     * screen and a 4000x3000 image give ratios 0.27 and 0.64, so the image is 2560x1920. A 820x547
     * mask then gives 0.32 and 0.285, and the method returns 0.32.
     */
    private float calculateMinScale(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int originImageWidth;
        int originImageHeight;
        int rotateAngle = getFileExif(path);
        if(rotateAngle == 90 || rotateAngle == 270) {
            originImageWidth = options.outHeight;
            originImageHeight = options.outWidth;
        } else {
            originImageWidth = options.outWidth;
            originImageHeight = options.outHeight;
        }

        float minRatiao;

        float wRatio = mDisplaySize.x / (float) originImageWidth;
        float hRatio = mDisplaySize.y / (float) originImageHeight;

        float displayWidth;
        float displayHeight;

        //display rect of the image on screen, long dimension attached to screen, short side keep proportion
        if(wRatio > hRatio) {
            displayWidth = mDisplaySize.x;
            displayHeight = originImageHeight * wRatio;
        } else {
            displayHeight = mDisplaySize.y;
            displayWidth = originImageWidth * hRatio;
        }
        //calculate mywidth scale ratio
        wRatio = (float) mMaskRect.width()/displayWidth;
        //calculate myHeight scale ratio
        hRatio = (float) mMaskRect.height()/displayHeight;

        //max ratio
        minRatiao = wRatio > hRatio ? wRatio : hRatio;
        return minRatiao;
    }


    /**
     * Any orientation other than the three plain rotations, including the mirrored ones, maps to
     * 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }

    private ViewGroup setupView(View root) {
        LinearLayout thumbnailRoot = (LinearLayout) root.findViewById(R.id.container_thumbnail);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Every image starts checked, so the count starts at the number of images.
        mCheckCount = mImages.size();
        mCheckText.setText(Integer.toString(mCheckCount));
        for(int i = 0; i < mImages.size(); i ++) {
            // The root is passed only so the item gets matching layout params. Passing false
            // leaves the item unattached, and it is added to the strip on the next line.
            View imageRoot = inflater.inflate(R.layout.item_crop_item, (ViewGroup) root, false);
            SquareImageView image = (SquareImageView) imageRoot.findViewById(R.id.image);
            image.setupDependOnHeight(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailRoot.addView(imageRoot);

            ViewHolder holder = new ViewHolder();
            holder.isChecked = true;
            holder.displayRect = new RectF();
            holder.item = mImages.get(i);
            holder.placeHolder = imageRoot.findViewById(R.id.placeholder);
            holder.mask = imageRoot.findViewById(R.id.mask);
            // The tag is the thumbnail's index into mHolders and mImages, which the click listener
            // reads back.
            image.setTag(i);
            image.setOnClickListener(mThumbnailClickListener);
            mHolders.add(holder);

            applyImage(image, i, true);

        }

        //use a dummy for the last thumbnail for done btn
        mDummy = new View(getActivity());
        // Measures the done button with no width limit and a height of at most 80 pixels. The
        // trailing dummy view gets that width, so the strip ends with a gap the size of the
        // button.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.AT_MOST);
        mDone.measure(widthSpec, heightSpec);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (mDone.getMeasuredWidth (),
                        ViewGroup.LayoutParams.MATCH_PARENT);

        mDummy.setLayoutParams(params);
        thumbnailRoot.addView(mDummy);

        return thumbnailRoot;
    }


    //callback when changed check
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mPhotoView != null) {
            Log.d(TAG, "current Scale:" + mPhotoView.getScale());
            mPhotoView.invalidate();

            // The PhotoView's tag is the index of the image on screen. The checked state is stored
            // on that image's holder.
            int position = (Integer) mPhotoView.getTag();
            ViewHolder holder = mHolders.get(position);
            if(holder != null) {
                // Placeholder visibility records whether the image was already counted. Setting
                // the check box to the state it already has, as the thumbnail listener does on
                // every switch, therefore leaves the count unchanged.
                holder.isChecked = isChecked;
                //select an unselected
                if(isChecked && holder.placeHolder.getVisibility() == View.GONE) {
                    holder.placeHolder.setVisibility(View.VISIBLE);
                    mCheckCount ++;
                    mCheckText.setText(Integer.toString(mCheckCount));
                    selectAnimation(holder.placeHolder);
                    // Going from zero to one selection shows the label and enables done again. The
                    // branch below reverses this when the count reaches zero.
                    if(mCheckCount == 1) {
                        mCheckText.setVisibility(View.VISIBLE);
                        mDone.setEnabled(true);
                    }
                } else if (!isChecked && holder.placeHolder.getVisibility() == View.VISIBLE) {
                    holder.placeHolder.setVisibility(View.GONE);
                    mCheckCount --;
                    mCheckText.setText(Integer.toString(mCheckCount));
                    selectAnimation(holder.placeHolder);
                    if(mCheckCount == 0) {
                        mCheckText.setVisibility(View.INVISIBLE);
                        mDone.setEnabled(false);
                    }
                }
            }
        }
    }

    private void selectAnimation(final View target) {
        // Fades the placeholder background from opaque white to transparent over 300 ms as a short
        // flash on each toggle.
        Integer colorFrom = Color.argb(255, 255, 255, 255);
        Integer colorTo = Color.argb(0, 0, 0, 0);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                target.setBackgroundColor((Integer)animator.getAnimatedValue());
            }

        });
        colorAnimation.setDuration(300);
        colorAnimation.start();
    }

    private View.OnClickListener mThumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //avoid dummy tab
            if(mDummy == view) {
                return;
            }
            // pos is the image on screen and position is the tapped thumbnail. Tapping the one
            // already shown just flips the check box, and the change goes through
            // onCheckedChanged.
            Integer pos = (Integer) mPhotoView.getTag();
            Integer position = (Integer) view.getTag();
            ViewHolder holder = mHolders.get(position);
            if(pos == position) {
                if(holder.isChecked){
                    mChecked.setChecked(false);
                }
                else {
                    mChecked.setChecked(true);
                }
            } else {
                // Before switching, the previous image's matrices and display rectangle are stored
                // in its holder. Its thumbnail mask is shown again.
                ViewHolder last = mHolders.get(pos);
                last.mask.setVisibility(View.VISIBLE);
                //save display status for last selected image
                last.baseMatrix = mPhotoView.getBaseMatrix();
                last.supplMatrix = mPhotoView.getSupplMatrix();
                last.displayRect.set(mPhotoView.getDisplayRect());
                // The tag is updated before loading so that imageDone and the matrix listener
                // attribute results to the new position.
                mPhotoView.setTag(position);
                //clear the matrix memory
                mPhotoView.setupImageMatrix(new Matrix(), new Matrix(), true);
                // Fresh identity matrices reset the view before the new image loads. imageDone
                // then either records the new matrices or restores the ones saved earlier.
                applyImage(mPhotoView, position, false);

                // The shown image's thumbnail has its mask hidden. The check box is then synced to
                // that holder's state.
                holder.mask.setVisibility(View.INVISIBLE);
                if(holder.isChecked){
                    mChecked.setChecked(true);
                }
                else {
                    mChecked.setChecked(false);
                }
            }
        }
    };

    /**
     * Guards the one-time setup below, since the listener can fire more than once before it is
     * removed.
     */
    private boolean mOffsetSet = false;
    private ViewTreeObserver.OnGlobalLayoutListener mMaskViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout () {
            if (mMaskView == null) {
                Log.w(TAG, "onGlobalLayout maskView == null");
                return;
            }
            Log.d(TAG,"global change");
            int maskWidth;
            int maskHeight;

            int viewWidth = mMaskView.getWidth();
            int viewHeight = mMaskView.getHeight();

            // The mask takes 76% of the view, then one side shrinks to the target's aspect ratio.
            // Example: a 1000x1600 view and a 600x400 target give 760x1216. The width ratio 1.267
            // is below the height ratio 3.04, so the height becomes 506.
            maskWidth = (int)(viewWidth * 0.76f);
            maskHeight = (int)(viewHeight * 0.76f);

            //calculate best size
            float wRatio = (float) maskWidth/mWidth;
            float hRatio = (float) maskHeight/mHeight;
            if (wRatio < hRatio) {
                maskHeight = (int) (mHeight * wRatio);
            } else {
                maskWidth = (int) (mWidth * hRatio);
            }

            // The frame is centred and then shifted up by mMaskOffset. With the example above, l
            // is 120, r is 880, t is 547 minus the offset and b is 1053 minus the offset.
            int l = (viewWidth - maskWidth)/2;
            //offset the mask with bottom margin, in case of overlay from bottom thumb nail
            int t = (viewHeight - maskHeight)/2 - mMaskOffset;
            int r = (viewWidth + maskWidth)/2;
            int b = (viewHeight + maskHeight)/2 - mMaskOffset;
            mMaskView.setRect(l, t, r, b);
            // The same rectangle is kept in mMaskRect for the scale and crop calculations.
            mMaskRect.set(l, t, r, b);
            if (!mOffsetSet) {
                mOffsetSet = true;
                // Passes the mask's insets from each view edge to the PhotoView. The right and
                // bottom values are negative distances.
                mPhotoView.offsetPhotoBoundary(l, t, -(viewWidth - r), -(viewHeight - b));
                mPhotoView.invalidate();
                //set minscale
                String path = mImages.get(0).fromPath;
                // This needs mMaskRect, which was set just above. That is why the first image's
                // minimum scale is computed here and not in applyImage.
                float scale = calculateMinScale(path);
                mPhotoView.setMinScale(scale);
                boolean meet = isMeetBound(path);
                if(meet) {
                    Log.d(TAG, "onece minscale=>" + scale);
                    mPhotoView.zoomTo(scale, 0, 0);
                }
                //not dispatch again
                if( android.os.Build.VERSION.SDK_INT >= 19) {
                    // API 19 added removeOnGlobalLayoutListener. Older versions use the deprecated
                    // name. Both calls are skipped when the observer is no longer alive.
                    mViewTreeObserver = mMaskView.getViewTreeObserver();
                    if (mViewTreeObserver.isAlive()) {
                        mViewTreeObserver.removeOnGlobalLayoutListener(mMaskViewLayoutListener);
                    }
                } else {
                    if (mViewTreeObserver.isAlive()) {
                        mViewTreeObserver.removeGlobalOnLayoutListener(mMaskViewLayoutListener);
                    }
                }

                ViewHolder holder = mHolders.get(0);
                // The first image becomes the current one, and its main view load begins only
                // after the mask and boundary exist.
                mPhotoView.setTag(0);
                holder.mask.setVisibility(View.INVISIBLE);
                //start apply default image
                applyImage(mPhotoView, 0, false);
            }
        }
    };

    private PhotoViewAttacher.OnMatrixChangedListener mMatrixChangedListener = new PhotoViewAttacher.OnMatrixChangedListener() {
        @Override
        public void onMatrixChanged(RectF rect) {
            // The rectangle always goes to the holder at the tag's position, so that holder's
            // displayRect follows every pan and zoom of the current image.
            Integer pos = (Integer) mPhotoView.getTag();
            ViewHolder holder = mHolders.get(pos);
            holder.displayRect.set(rect);
        }
    };

    /**
     * Per-load data handed to the image manager and returned in imageDone. scale stays 1 unless a
     * zoom target applies.
     */
    private class ImageCallbackParams {
        public float scale = 1;
        public int position = 0;
    }

    private ImageManager.ImageDoneCallback mImageCallback = new ImageManager.ImageDoneCallback() {
        @Override
        public void imageDone(Object param, Bitmap bitmap, ImageView view) {
            // The position travels with the request because the user may switch images before a
            // load finishes.
            ImageCallbackParams params = (ImageCallbackParams) param;
            Integer pos = (Integer) mPhotoView.getTag();
            int position = params.position;
            Log.d(TAG, "image done");
            // A result for an image that is no longer shown is ignored.
            if(position == pos) {
                ViewHolder holder = mHolders.get(position);
                // On the first load of a position no matrices are saved yet, so the PhotoView's
                // own are recorded. On later loads the matrices saved when the user switched away
                // are restored.
                if (holder.baseMatrix == null || holder.supplMatrix == null) { // first apply generate mode
                    holder.baseMatrix = mPhotoView.getBaseMatrix();
                    holder.supplMatrix = mPhotoView.getSupplMatrix();
                    if (view != null && params.scale != 1.0f) {
                        Log.d(TAG, "get image done, zoom to ->" + params.scale);
                        PhotoView pView = (PhotoView) view;
                        pView.zoomTo(params.scale, 0, 0);
                    }
                } else {
                    mPhotoView.setupImageMatrix(holder.baseMatrix, holder.supplMatrix, false);
                }
            }
        }
    };

    /**
     * Per-image UI and crop state. The matrices are null until the image has been shown once.
     * displayRect starts empty and stays empty for images never shown in the main view.
     */
    private class ViewHolder {
        public CropImageItem item;
        public View placeHolder;
        public View mask;
        public boolean isChecked;
        public Matrix baseMatrix;
        public Matrix supplMatrix;
        public RectF displayRect;
    }

    /**
     * Builds the fragment with the paths and target size as arguments, using the keys that
     * onCreate reads.
     */
    public static CropImageFragment getInstance(String[] selectedItems, int width, int height) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle data = new Bundle();
        data.putStringArray(DATA_CROP_IMAGE_ITEMS, selectedItems);
        data.putInt("data_target_width", width);
        data.putInt("data_target_height", height);
        fragment.setArguments(data);
        return fragment;
    }


    /**
     * Crops every checked image one after another on a background thread, then reports the items
     * that succeeded.
     */
    private class CroppingTask extends AsyncTask<Void, Integer, ArrayList<CropImageItem>> {
        /**
         * Reused for each image. getCropRect overwrites it before each decode.
         */
        private final Rect cropRect = new Rect();
        private ProgressDialogFragment mProgress;
        /**
         * Number of checked items, compared in onPostExecute with the number that succeeded.
         */
        private int selectedCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = ProgressDialogFragment.getInstance(false);
            mProgress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Log.d(TAG, "cancel");
                            // When cancelled, AsyncTask runs onCancelled instead of onPostExecute,
                            // so cropDone is not called.
                            CroppingTask.this.cancel(true);
                        }
                    }
            );

            mProgress.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
            // Empties the image manager's cache before full-resolution decoding begins.
            mImageManager.clearCache();
        }

        @Override
        protected ArrayList<CropImageItem> doInBackground(Void... voids) {

            int position;

            //collect selected items with their holder positions
            ArrayList<CropImageItem> selected = new ArrayList<CropImageItem>();
            ArrayList<Integer> holderPositions = new ArrayList<>();
            // holderPositions keeps each selected item's index into mHolders, because handleImage
            // needs the holder's display rectangle, not just the item.
            for (position = 0; position < mHolders.size(); position ++) {
                ViewHolder holder = mHolders.get(position);
                if(holder.isChecked) {
                    selected.add(holder.item);
                    holderPositions.add(position);
                }
            }
            selectedCount = selected.size();

            position = 0;
            ArrayList<Integer> errorList = new ArrayList<>();

            for (CropImageItem item : selected) {
                try {
                    handleImage(holderPositions.get(position), item);
                } catch (IOException e) {
                e.printStackTrace();
                    // Failures are recorded by their index in the selected list. An
                    // OutOfMemoryError is caught here as well, so one bad image does not stop the
                    // rest.
                    errorList.add(position);
                } catch (OutOfMemoryError e) {
                    errorList.add(position);
                }

                position ++;
            }

            ArrayList<CropImageItem> res;
            // Example: with three selected items and a failure at index 1, the result holds items
            // 0 and 2.
            if(errorList.size() > 0) {
                Log.e(TAG, "fail to crop image");
                res = new ArrayList<CropImageItem>();
                for(int i = 0; i < selected.size(); i++) {
                    // errorList holds positions in the selected list, so it is checked against
                    // the same list.
                    if(!errorList.contains(i)){
                        res.add(selected.get(i));
                    }
                }
            } else {
                res = selected;
            }

            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<CropImageItem> item) {
            if(mProgress != null) {
                // Dismissing with state loss allowed means the call still runs after the activity
                // has saved its state.
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }

            // A shorter result than the selected list means at least one image failed,
            // and the user gets a toast. The listener is still called with the items that worked.
            if(item.size() != selectedCount) {
                Toast.makeText(getActivity(), R.string.import_mockup_fail, Toast.LENGTH_SHORT).show();
            }

            // The listener is called even when some images failed, with only the successful items.
            mListener.cropDone(item);
        }

        //for target
        private RectF calculateDisplayViewMatrix(float width, float height) {
            // Places an image of the given size on the screen, scaled by the larger ratio and
            // centred. Example: a 600x400 image on a 1080x1920 screen uses height 1920 and width
            // 2880, so left is -900 and right is 1980.
            RectF displayMatrix = new RectF();
            float wRatio = mDisplaySize.x/width;
            float hRatio = mDisplaySize.y/height;
            //displayMatrix stands for display rect after crop, long dimension attached to screen, short side keep proportion
            if(wRatio > hRatio) {
                float displayWidth = mDisplaySize.x;
                float displayHeight = displayWidth * (height/width);
                displayMatrix.left = 0;
                displayMatrix.right = displayWidth;
                displayMatrix.top = mDisplaySize.y/2 - displayHeight/2;
                displayMatrix.bottom = mDisplaySize.y/2 + displayHeight/2;
            } else {
                float displayHeight = mDisplaySize.y;
                float displayWidth = displayHeight * (width/height);
                displayMatrix.left = mDisplaySize.x/2 - displayWidth/2;
                displayMatrix.right = mDisplaySize.x/2 + displayWidth/2;
                displayMatrix.top = 0;
                displayMatrix.bottom = displayHeight;
            }
            return displayMatrix;
        }
        /**
         * Converts the mask from screen coordinates into pixel coordinates of the image file, as
         * seen upright. It then maps that rectangle onto the file's stored pixel grid, which is
         * what BitmapRegionDecoder reads.
         */
        private void getCropRect(int rotationAngles, int imageWidth, int imageHeight, RectF displayMatrix, Rect result) {
            float displayWidth = displayMatrix.width();
            float displayHeight = displayMatrix.height();
            // The width and height are swapped so the screen-to-pixel scaling uses upright
            // dimensions.
            if(rotationAngles == 90 || rotationAngles == 270) {
                float temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = (int) temp;
            }
            //in viewer started the displayMatrix can be nan.
            if((displayWidth == 0 && displayHeight == 0) || Float.isNaN(displayWidth) || Float.isNaN(displayHeight)) {
                //got original size, just return
                if(imageWidth == mWidth && imageHeight == mHeight) {
                    // An image never shown in the main view has an empty rectangle. If it is
                    // already the target size, the whole image is the crop.
                    result.set(0,0,mWidth, mHeight);
                    return;
                }
                // Otherwise the image is assumed centred at the covering scale, as
                // calculateMinScale models it.
                displayMatrix = calculateDisplayViewMatrix(imageWidth, imageHeight);
                displayWidth = displayMatrix.width();
                displayHeight = displayMatrix.height();
            }
            // Each edge is the mask's offset from the image's on-screen edge, as a fraction of its
            // on-screen size, times the pixel size. Example: mask left 120, image left -900, width
            // 2880, 600 pixels give round(212.5) = 213.
            int l = Math.round(((mMaskRect.left - displayMatrix.left)/displayWidth) * imageWidth);
            int t = Math.round(((mMaskRect.top - displayMatrix.top)/displayHeight) * imageHeight);
            int r = Math.round(((mMaskRect.right - displayMatrix.left)/displayWidth) * imageWidth);
            int b = Math.round(((mMaskRect.bottom - displayMatrix.top)/displayHeight) * imageHeight);

            //correct by rotate
            switch (rotationAngles) {
                // For 90 degrees the upright top becomes the stored left, and the upright right
                // edge, measured back from the upright width, becomes the stored top. The 180 and
                // 270 cases mirror or rotate the same way, and any other angle leaves the
                // rectangle unchanged.
                case 90:
                    int tempL, tempT, tempR, tempB;
                    tempL=l; tempT=t; tempR=r; tempB=b;
                    l=tempT;
                    t=imageWidth - tempR;
                    r=tempB;
                    b=imageWidth - tempL;
                    break;
                case 180:
                    tempL=l; tempT=t; tempR=r; tempB=b;
                    l=imageWidth - tempR;
                    t=imageHeight - tempB;
                    r=imageWidth -tempL;
                    b=imageHeight - tempT;
                    break;
                case 270:
                    tempL=l; tempT=t; tempR=r; tempB=b;
                    l=imageHeight - tempB;
                    t=tempL;
                    r=imageHeight - tempT;
                    b=tempR;
                    break;
            }
            result.set(l, t, r, b);
        }

        /**
         * Produces one output file: it reads the bounds and EXIF angle, works out the crop
         * rectangle, decodes only that region, and applies the rotation. It then scales to the
         * target size and writes a JPEG at quality 80 to item.toPath. Errors propagate to
         * doInBackground.
         */
        private boolean handleImage(int position, CropImageItem item) throws IOException, OutOfMemoryError{
            ViewHolder holder = mHolders.get(position);
            Uri srcBmp = Uri.fromFile(new File(item.fromPath));
            String outPath = item.toPath;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds are decoded here, so outWidth and outHeight hold the file's full
            // size. The crop rectangle is computed in that full-size space.
            BitmapFactory.decodeFile(srcBmp.getPath(), options);
            options.inJustDecodeBounds = false;
            //apply correct rotate image angle
            int rotateAngle = getFileExif(srcBmp.getPath());

            // The sample size comes from the screen size and the rotation, before getCropRect is
            // called.
            Point displaySize = ViewUtils.obtainDisplaySize(getActivity());
            //must inSample, or OOM
            options.inSampleSize = ImageUtil.calculateInSampleSize(options, rotateAngle, displaySize.x,
                displaySize.y);
            //keep in the loop since inscaled will change after set.
            getCropRect(rotateAngle, options.outWidth, options.outHeight, holder.displayRect, cropRect);

            Bitmap bitmap;
            BitmapRegionDecoder decoder;
            try {
                // Passing true lets the decoder share the input.
                decoder = BitmapRegionDecoder.newInstance(srcBmp.getPath(), true);
            } catch (IOException e) {
                Log.e(TAG, "CroppingTask BitmapRegionDecoder.newInstance exception:" + e);
                // Rethrowing marks the item as an error, so it is left out of the result list.
                throw e;
            }

            // The source density is 120 on screens below 240 dpi and 240 otherwise. The target
            // density is the device's own.
            int iBitmapDpi = getActivity().getResources().getDisplayMetrics().densityDpi < 240?
                    120:240;
            options.inDensity = iBitmapDpi;
            options.inTargetDensity = getActivity().getResources().getDisplayMetrics().densityDpi;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inTempStorage = new byte[16*1024];
            options.inPurgeable = true;
            options.inInputShareable = true;
            //scale the region dimension to inputdensity
            options.inScaled = true;

            Log.d(TAG, "sample:" + options.inSampleSize + " width,height=" + options.outWidth + "," + options.outHeight
             + " rect:" + cropRect.toString());


            try {
                // The region is given in full-size file coordinates, and the options' sample size
                // applies to the decoded result. The decoder is released even if decoding throws.
                bitmap = decoder.decodeRegion(cropRect, options);
            } finally {
                decoder.recycle();
            }
            // In the native holder, 90 degrees turns clockwise and 270 counter-clockwise. Both
            // branches then scale to exactly mWidth by mHeight and take the bitmap back out,
            // freeing the native copy.
            mBitmapHolder.storeBitmap(bitmap);
            Bitmap scaledBitmap;
            if(rotateAngle == 90 || rotateAngle == 270) {
                if(rotateAngle == 90) {
                    mBitmapHolder.rotateBitmapCw90();
                } else {
                    mBitmapHolder.rotateBitmapCcw90();
                }
                mBitmapHolder.scaleBitmap(mWidth, mHeight, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
                scaledBitmap = mBitmapHolder.getBitmapAndFree();
            } else {
                mBitmapHolder.scaleBitmap(mWidth, mHeight, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
                scaledBitmap = mBitmapHolder.getBitmapAndFree();
            }
            // The decoded region is no longer needed once its pixels have been copied into the
            // native holder.
            bitmap.recycle();
            FileOutputStream fos = new FileOutputStream(new File(outPath));
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            scaledBitmap.recycle();

            return true;
        }
    }

    /**
     * Returns 0 when the file has no orientation tag or cannot be read. The IOException is only
     * printed.
     */
    private static int getFileExif(String path) {
        int rotateAngle = 0;
        try {
            ExifInterface exifReader = new ExifInterface(path);
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                .ORIENTATION_NORMAL);
            rotateAngle = exifToDegrees(orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotateAngle;
    }

    /**
     * Implemented by the hosting activity. onAttach looks it up, and cropDone receives the
     * successfully written items with their output paths in toPath.
     */
    public interface CropImageListener {
        void cropDone(ArrayList<CropImageItem> res);
    }
}
