/*
 * Runs a camera capture screen that crops, rotates and saves shots as JPEG files and hands their
 * paths to the host activity. getFragment stores the target size, single-shot flag and output
 * directory as arguments, which onCreate reads back or takes from saved state. onResume opens the
 * camera and adds a new CameraPreview plus the shared overlay. onPause stops and releases the
 * camera, and onStart and onStop bind and unbind a media scanner. A shutter tap calls takePicture,
 * whose JPEG callback starts TakePictureTask. That task decodes the crop region, rotates it, saves
 * it, records the path in mPaths and decodes a thumbnail that onPostExecute shows; tapping the
 * thumbnail passes all recorded paths to TakeShotListener.
 */
package com.obtato.pop.ui.fragment;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.ui.widget.CameraOverlay;
import com.obtato.pop.ui.widget.CameraPreview;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TakeShotFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = TakeShotFragment.class.getSimpleName();

    /**
     * Number of region-decode attempts in decodePicture, where each retry follows an
     * OutOfMemoryError.
     */
    private static final int MAX_RETRY = 3;
    /**
     * In single mode each new shot deletes and replaces the previous file, so mPaths holds at most
     * one path.
     */
    private boolean mSingle;

    /**
     * Argument and saved-state key for the directory in which savePicture creates its files.
     */
    public static final String OUTPUT_PATH = "output_path";

    /**
     * target width in pixel
     */
    private int mTargetWidth;

    /**
     * target height in pixel
     */
    private int mTargetHeight;

    private FrameLayout mPreviewLayout;
    private ImageView mPreviewShot;
    private ImageView mShotButton;
    private TakeShotListener mListener;

    private CameraPreview mPreview;
    private CameraOverlay mOverlay;
    private Camera mCamera;
    /**
     * True from the shutter tap until the task's onPostExecute or the next onResume. onClick
     * ignores taps meanwhile.
     */
    private boolean mTakingPhoto;
    private View mShotAnimationView;
    private ValueAnimator mColorAnimation;
    private TextView mPhotoCount;
    /**
     * Saved file paths in shot order. TakePictureTask writes them on a background thread and the
     * UI thread reads them, so both sides lock on the list itself. The list is recreated empty
     * with each new view.
     */
    private ArrayList<String> mPaths;
    private View mContainerPreview;
    private MediaScannerConnection mMediaScannerConnection;
    private String mOutputPath;


    /**
     * The values are stored under the same keys that onSaveInstanceState writes, so onCreate reads
     * either bundle the same way.
     */
    public static TakeShotFragment getFragment(int twidth, int theight, boolean single, String outputPath) {
        Bundle data = new Bundle();
        data.putBoolean("data_single_image", single);
        data.putInt("data_target_width", twidth);
        data.putInt("data_target_height", theight);
        data.putString(OUTPUT_PATH, outputPath);
        TakeShotFragment f = new TakeShotFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data;
        // After a restore the saved state carries the values; on first creation the factory
        // arguments do.
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }
        mSingle = data.getBoolean("data_single_image");
        mTargetHeight = data.getInt("data_target_height");
        mTargetWidth = data.getInt("data_target_width");
        mOutputPath = data.getString(OUTPUT_PATH);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View ret;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Without a camera, the activity is finished and no view is returned. mPreviewLayout then
        // stays null, so onResume returns early.
        if (!checkCameraHardware()) {
            Log.e(TAG, "no camera found.");
            getActivity().finish();
            ret = null;
        } else {
            mPaths = new ArrayList<String>();

            ret = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_take_shot, container, false);

            if (mSingle) {
                ret.findViewById(R.id.multiple_shot_hint).setVisibility(View.GONE);
            }

            mShotAnimationView = ret.findViewById(R.id.shot_animation);
            mShotAnimationView.setVisibility(View.GONE);
            initShotAnimation();
            mPreviewLayout = (FrameLayout) ret.findViewById(R.id.preview_layout);
            mPreviewShot = (ImageView) ret.findViewById(R.id.image_preview);
            mPreviewShot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the paths under the lock so a save in progress cannot change the list
                    // during the copy. With no shots yet, the tap does nothing.
                    synchronized (mPaths) {
                        if (mPaths.size() > 0) {
                            mListener.onShotDone(mPaths.toArray(new String[mPaths.size()]));
                        }
                    }
                }
            });
            mPhotoCount = (TextView) ret.findViewById(R.id.text_count);
            mPhotoCount.setText(Integer.toString(mPaths.size()));

            // The overlay is built once per view and re-added to the preview layout on every
            // resume.
            mOverlay = new CameraOverlay(getActivity(), mTargetWidth, mTargetHeight);
            mOverlay.setOffset((int) getResources().getDimension(R.dimen.image_frame_bottom_margin));
            mShotButton = (ImageView) ret.findViewById(R.id.take_shot);
            mShotButton.setOnClickListener(this);

            mContainerPreview = ret.findViewById(R.id.container_preview);

        }
        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (TakeShotListener) activity;
        } catch (ClassCastException ce) {
            Log.e(TAG, "activity not implement necessary listener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPreviewLayout == null) {
            return;
        }
        // Clears the preview and overlay added by the previous resume before new ones are added.
        mPreviewLayout.removeAllViews();
        mCamera = getCamera();
        // If Camera.open fails, the layout stays empty and mCamera stays null, which both onClick
        // and onPause check.
        if (mCamera == null) {
            return;
        }
        mPreview = new CameraPreview(getActivity(), mTargetWidth, mTargetHeight);
        mPreviewLayout.addView(mPreview);
        mPreviewLayout.addView(mOverlay);
        mPreview.setCamera(mCamera);
        mPreview.attach();
        // A picture requested before the pause never arrives once the camera was released.
        mTakingPhoto = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The preview is detached and unbound before the camera is stopped and released.
            // Nulling mCamera blocks shutter taps until onResume opens the camera again.
            mPreview.detach();
            mPreview.setCamera(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data_target_height", mTargetHeight);
        outState.putInt("data_target_width", mTargetWidth);
        outState.putString(OUTPUT_PATH, mOutputPath);
        outState.putBoolean("data_single_image", mSingle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new scanner connection is made on each start and disconnected in onStop.
        // TakePictureTask uses it to register each saved file.
        mMediaScannerConnection = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.w(TAG, "onScanCompleted path:" + path + ",uri:" + uri);
            }

            @Override
            public void onMediaScannerConnected() {
                Log.w(TAG, "onMediaScannerConnected");
            }
        });
        mMediaScannerConnection.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaScannerConnection != null) {
            mMediaScannerConnection.disconnect();
        }
    }

    public interface TakeShotListener {
        public void onShotDone(String[] paths);
    }

    private boolean checkCameraHardware() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Opens the default camera with Camera.open. Any exception is logged and null is returned.
     */
    private Camera getCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.e(TAG, "open camera exception:" + e);
        }

        return c;
    }

    private void doTakePicture() {
        // Set before takePicture and cleared in onPostExecute or when the camera is reopened, so
        // onClick ignores taps until the saved picture is shown.
        mTakingPhoto = true;
        // Only the JPEG callback is given, and its byte array is the compressed picture passed to
        // TakePictureTask.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(TAG, "PictureCallback::onPictureTaken data.length:" + data.length);
                TakePictureTask task = new TakePictureTask(data);
                task.execute();

                // The flash plays while the task runs. The preview is restarted because the camera
                // stops it after takePicture. The shutter stays unclickable until onPostExecute.
                mColorAnimation.start();
                mCamera.startPreview();
                mShotButton.setClickable(false);
            }
        });
    }

    private void initShotAnimation() {
        // Fades the view from opaque white to fully transparent over 300 ms, showing it only while
        // the animation runs.
        Integer colorFrom = Color.argb(255, 255, 255, 255);
        Integer colorTo = Color.argb(0, 0, 0, 0);
        mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom,colorTo);
        mColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mShotAnimationView.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        mColorAnimation.setDuration(300);
        mColorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mShotAnimationView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mShotAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Runs decode, crop, rotate and save off the UI thread. Returns a reduced thumbnail, or null
     * when decoding or saving fails.
     */
    private class TakePictureTask extends AsyncTask<Void, Void, Bitmap> {
        private byte[] mData;

        public TakePictureTask(byte[] data) {
            this.mData = data;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bmp = decodePicture(mData);
            if (bmp == null) {
                return null;
            }
            // decodePicture has already trimmed the preview margins; this turns the crop upright
            // for the current display rotation.
            bmp = rotatePicture(bmp, mTargetWidth, mTargetHeight);
            File saveFile = savePicture(bmp, mOutputPath);
            // recycle bitmap and bitmap data
            bmp.recycle();
            // A failed save leaves mPaths untouched, but onPostExecute still re-enables the
            // shutter.
            if (saveFile == null) {
                return null;
            }
            synchronized (mPaths) {
                // In single mode the previous file is deleted from disk before its path is
                // replaced.
                if (mSingle && mPaths.size() > 0) {
                    String oldOne = mPaths.get(0);
                    File oldFile = new File(oldOne);
                    oldFile.delete();
                    mPaths.remove(0);
                }
                mPaths.add(saveFile.toString());
            }
            // The new file is scanned so it is added to the media index.
            mMediaScannerConnection.scanFile(saveFile.toString(), "image/*");

            // Decodes the saved file at a quarter of each dimension in RGB_565, which uses two
            // bytes per pixel. For example, a 2000 by 1500 JPEG gives about 500 by 375.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.outWidth = (int) getResources().getDimension(R.dimen.camera_thumbnail_width);
            options.outHeight = (int) getResources().getDimension(R.dimen.camera_thumbnail_height);
            bmp = BitmapFactory.decodeFile(saveFile.toString(), options);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the previous thumbnail in place. The count, the shutter and
            // mTakingPhoto are updated either way.
            if (bitmap != null) {
                mPreviewShot.setImageBitmap(bitmap);
            }
            mShotButton.setClickable(true);
            mPhotoCount.setText(Integer.toString(mPaths.size()));

            mContainerPreview.setVisibility(View.VISIBLE);

            mTakingPhoto = false;
        }
    }

    /**
     * Decodes only the part of the JPEG inside the preview margins, retrying after running out of
     * memory, and returns null when every attempt fails.
     */
    private Bitmap decodePicture(byte[] data) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        // Get BitmapRegionDecoder to decode originalBitmap
        BitmapRegionDecoder decoder = null;
        try {
            // The decoder reads the camera's byte array directly; true lets it share that input.
            decoder = BitmapRegionDecoder.newInstance(
                    data, 0, data.length, true);
        } catch (IOException e) {
            Log.e(TAG, "CroppingTask BitmapRegionDecoder.newInstance exception:" + e);
        }

        // decode region bitmap according to our specified scale factor
        BitmapFactory.Options options = new BitmapFactory.Options();

        // treat the source as ldpi on low density screens, hdpi otherwise
        options.inDensity = getActivity().getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_HIGH ?
                DisplayMetrics.DENSITY_LOW : DisplayMetrics.DENSITY_HIGH;
        options.inTargetDensity = getActivity().getResources().getDisplayMetrics().densityDpi;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;

        options.inScaled = true;
        int width = decoder.getWidth();
        int height = decoder.getHeight();

        // The preview offsets give the margin to trim from each side of the picture.
        int facw = mPreview.getOffsetX();
        int fach = mPreview.getOffsetY();

        // adjust rectangle size according to different orientation
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Preview offsets are swapped for rotations 0 and 180 so the crop matches the camera's
        // sensor orientation.
        switch (display.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            // exchange facw and fach
            int tmp = facw;
            facw = fach;
            fach = tmp;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            break;
        }

        // Equal margins come off opposite edges. For a 3264 by 2448 picture with facw 300 and fach
        // 100, the rect is (300, 100, 2964, 2348), a 2664 by 2248 region.
        Rect cropRect = new Rect(facw, fach, width - facw, height - fach);
        Log.d(TAG, "rect:" + cropRect);
        Bitmap regionBmp = null;
        // The loop stops at the first success. An OutOfMemoryError on attempt i sets inSampleSize
        // to 2^i for the next attempt, so the first try uses the default, the second uses 1 and
        // the third uses 2.
        for (int i = 0; i < MAX_RETRY && regionBmp == null; i++) {
            try {
                regionBmp = decoder.decodeRegion(cropRect, options);
            } catch (OutOfMemoryError e) {
                options.inSampleSize = (int) Math.pow(2, i);
                Log.e(TAG, "can not decode region bitmap", e);
            }
        }
        decoder.recycle();
        if (regionBmp == null) {
            return null;
        }
        Log.d(TAG, "decode result w:" + regionBmp.getWidth() + ",h:" + regionBmp.getHeight());
        return regionBmp;
    }

    /**
     * Turns the cropped picture upright for the display rotation. The target width and height are
     * only logged.
     */
    private Bitmap rotatePicture(Bitmap picture, int targetWidth, int targetHeight) {
        Log.d(TAG, "rotatePicture target w:" + targetWidth + ",h:" + targetHeight
                + ", input w:" + picture.getWidth() + ",h:" + picture.getHeight());

        Matrix matrix = new Matrix();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotations 0, 90, 180 and 270 map to 90, 0, 270 and 180 degrees. For example, a 2000 by
        // 1500 picture taken in ROTATION_0 comes out 1500 by 2000.
        int degrees = 0;
        switch (display.getRotation()) {
        case Surface.ROTATION_0: degrees = 90;
            break;
        case Surface.ROTATION_90: degrees = 0;
            break;
        case Surface.ROTATION_180: degrees = 270;

            break;
        case Surface.ROTATION_270: degrees = 180;
            break;
        }
        Log.d(TAG, "degree: " + degrees);
        // With no rotation, the input bitmap itself is returned; otherwise a filtered, rotated
        // copy is returned.
        if (degrees != 0) {
            matrix.postRotate(degrees);
            Bitmap decodeResult = Bitmap.createBitmap(picture,
                    0, 0, picture.getWidth(), picture.getHeight(),
                    matrix, true);
            Log.w(TAG, "rotatePicture result w:" + decodeResult.getWidth() + ",h:" + decodeResult.getHeight());
            picture = decodeResult;
        }

        return picture;
    }

    /**
     * Saves the bitmap as a JPEG with a random name under the given directory.
     *
     * @return the written file, or null if it could not be created
     */
    private File savePicture(Bitmap source, String path) {
        File f;
        Log.d(TAG, "savePicture");
        FileOutputStream fos;
        try{
            // If the directory is missing or not writable, the stream throws FileNotFoundException
            // and null is returned.
            f = new File(path, StringUtils.genUUID());
            fos = new FileOutputStream(f);
            // Quality 100 is the highest JPEG quality.
            source.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // A failed close is only logged, and the file is still returned.
            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "savePicture close exception:" + e);
            }
        }catch(FileNotFoundException e){
            Log.e(TAG, "savePicture FileOutputStream exception:" + e);
            e.printStackTrace();
            f = null;
        }

        return f;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.take_shot:
            // Taps are ignored while a picture is being processed or when no camera is open, such
            // as while paused or after Camera.open failed.
            if (!mTakingPhoto && mCamera != null) {
                doTakePicture();
            }
            break;
        }
    }
}
