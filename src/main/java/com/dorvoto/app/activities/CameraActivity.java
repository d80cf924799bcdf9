/*
 * Captures photos with the back camera inside a crop frame built from the DeviceFrame and
 * Orientation in the intent, and returns them as a CropableFileSet. If the screen orientation does
 * not match, onCreate only requests the right one, builds nothing and leaves created false, so
 * onResume and onPause skip the camera. Otherwise onResume opens the camera and onPause releases
 * it. Each capture flashes the overlay and disables the take button. onPictureTaken then maps the
 * crop frame into preview coordinates and hands the bytes to a retained fragment, whose background
 * task writes the file before onPictureProcessed appends the item.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.toolbox.CameraDecorator;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StorageUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.CameraPreview;
import com.dorvoto.ui.widgets.CameraPreviewWrapper;
import com.dorvoto.ui.widgets.CropFrameView;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.CropableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity implements Camera.PictureCallback, Camera.ShutterCallback,
        View.OnClickListener, View.OnLayoutChangeListener, CameraDecorator.OnCameraFailedListener {

    /**
     * True only when onCreate built the UI; it guards camera and view use in
     * releaseCameraAndPreview and onResume.
     */
    private boolean created;
    private ImageView buttonAccept;
    private ImageView buttonCancel;
    private CameraDecorator camera;
    private CameraPreview cameraPreview;
    private CropFrameView cropFrame;
    private DeviceFrame deviceFrame;
    private Orientation orientation;
    private View takenWrapper;
    private ImageView buttonClick;
    private View flashOverlay;
    private TextView numberIndicator;
    private ViewFader helpPillFader;
    private CropableImageView lastTaken;
    /**
     * Current flash animator, or null once it has ended.
     */
    private ObjectAnimator flashAnim;
    /**
     * Captured items; saved and restored under result-map and returned as croppable-items.
     */
    private CropableFileSet cropableFileSet;
    /**
     * Item currently shown in the thumbnail, so updateView does not reload and re-animate the same
     * item on every layout pass.
     */
    private CropableFileSet.Item lastCropable;
    private CameraPreviewWrapper previewWrapper;

    /**
     * Does work only once the UI exists. The preview is given a null camera before the camera is
     * released and the field cleared, so a later open starts from nothing.
     */
    private void releaseCameraAndPreview() {
        if (created) {
            cameraPreview.setCamera(null);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Example: a device in portrait with LANDSCAPE requested returns true. Square or undefined
     * configurations return false and keep the current layout.
     */
    private boolean requiresOrientationChange(Orientation orientation) {
        int currentOrientation = getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return orientation != Orientation.LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
                return orientation != Orientation.PORTRAIT;
            default:
                return false;
        }
    }

    /**
     * Grows the thumbnail from a quarter of its size to full size over 100 ms, each time a new
     * bitmap is shown.
     */
    private void runLastTakenScaleUpAnimation() {
        ValueAnimator anim = ValueAnimator.ofFloat(0.25f, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                lastTaken.setScaleY(value);
                lastTaken.setScaleX(value);
            }
        });
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
    }

    /**
     * Releases any previous camera first. A thrown exception calls onFailed, which hides the take
     * button and preview, and returns false. A null from Camera.open also returns false but leaves
     * the views visible.
     */
    private boolean safeCameraOpen(int cameraId) {
        boolean succeeded = false;
        try {
            releaseCameraAndPreview();
            Camera cam = Camera.open(cameraId);
            if (cam != null) {
                camera = new CameraDecorator(this, cam, cameraId);
                camera.setOnCameraFailedListener(this);
                succeeded = true;
            }
        } catch (Exception e) {
            onFailed(e);
            e.printStackTrace();
        }
        return succeeded;
    }

    /**
     * With at least one item it shows the accept button, the count and the thumbnail wrapper. With
     * none it hides accept, which keeps its space because it is INVISIBLE rather than GONE.
     */
    private void updateView(CropableFileSet result) {
        if (result.size() > 0) {
            helpPillFader.showWithFade(false);
            buttonAccept.setVisibility(View.VISIBLE);
            CropableFileSet.Item item = result.getLast();
            numberIndicator.setText(String.valueOf(result.size()));
            takenWrapper.setVisibility(View.VISIBLE);
            // The thumbnail loads only once the view has a non-zero size, which is why
            // onLayoutChange calls back in. The lastCropable check stops the same item from
            // loading twice.
            if (lastTaken.getWidth() != 0 && lastTaken.getHeight() != 0 && lastCropable != item) {
                lastCropable = item;
                lastTaken.setCroppable(item, new CropableImageView.OnBitmapShownListener() {
                    @Override
                    public void onBitmapChanged() {
                        runLastTakenScaleUpAnimation();
                    }
                });
            }
        } else {
            buttonAccept.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_button:
                startFlashAnimation(flashOverlay);
                buttonClick.setEnabled(false);
                // The button stays disabled until onPictureProcessed or until the camera is
                // reopened on resume, so only one capture is normally in progress at a time.
                camera.takePicture(this, null, this);
                break;

            // Accept is visible only when there is at least one item, so the result normally holds
            // one or more captures.
            case R.id.accept:
                Intent data = new Intent();
                data.putExtra("croppable-items", cropableFileSet);
                setResult(RESULT_OK, data);
                finish();
                break;

            // Cancel returns no data.
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        deviceFrame = (DeviceFrame) intent.getSerializableExtra("crop-frame");
        orientation = (Orientation) intent.getSerializableExtra("crop-orientation");

        // On a mismatch only the other orientation is requested here, and all the view setup below
        // is skipped.
        if (requiresOrientationChange(orientation)) {
            setRequestedOrientation(orientation == Orientation.LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // SCREEN_ORIENTATION_LOCKED exists from API 18 on; it fixes the current orientation,
            // which already matches, while capturing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            created = true;

            setContentView(R.layout.activity_camera);
            // Restores items captured before the activity was recreated; a bundle without the key
            // falls back to an empty set below.
            cropableFileSet = savedInstanceState == null ? new CropableFileSet() : (CropableFileSet) savedInstanceState
                    .getParcelable("result-map");

            if (cropableFileSet == null) {
                cropableFileSet = new CropableFileSet();
            }

            cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
            cameraPreview.setKeepScreenOn(true);

            flashOverlay = findViewById(R.id.flashAnim);

            previewWrapper = (CameraPreviewWrapper) findViewById(R.id.camera_preview_wrapper);
            numberIndicator = (TextView) findViewById(R.id.num_captures);
            takenWrapper = findViewById(R.id.last_taken_wrapper);

            buttonClick = (ImageView) findViewById(R.id.take_button);
            buttonClick.setOnClickListener(this);

            cropFrame = (CropFrameView) findViewById(R.id.frame_view);
            cropFrame.setFrame(deviceFrame, orientation);

            lastTaken = (CropableImageView) findViewById(R.id.last_taken);
            // Layout changes of the thumbnail trigger updateView, since the thumbnail can only
            // load once it has a size.
            lastTaken.addOnLayoutChangeListener(this);
            helpPillFader = new ViewFader(findViewById(R.id.help_pill), View.VISIBLE, View.INVISIBLE);

            buttonAccept = (ImageView) findViewById(R.id.accept);
            buttonAccept.setOnClickListener(this);

            buttonCancel = (ImageView) findViewById(R.id.cancel);
            buttonCancel.setOnClickListener(this);

            // Shows the restored state at once; the thumbnail follows when the layout gives it a
            // size.
            updateView(cropableFileSet);
        }
    }

    @Override
    public void onFailed(Exception e) {
        buttonClick.setVisibility(View.INVISIBLE);
        cameraPreview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        if (view == lastTaken) {
            updateView(cropableFileSet);
        }
    }

    @Override
    protected void onPause() {
        // The camera is freed before super.onPause; onResume reopens it.
        releaseCameraAndPreview();
        super.onPause();
    }

    public void onPictureProcessed(CropableFileSet.Item item) {
        // A null item, which comes from a failed write, adds nothing but still refreshes the view
        // and re-enables the take button.
        if (item != null) {
            cropableFileSet.add(item);
        }
        updateView(cropableFileSet);
        buttonClick.setEnabled(true);
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The preview is restarted before the processing is handed off.
        cameraPreview.restartPreview();

        RetainedCaptureFragment fragment = new RetainedCaptureFragment();
        // Scale from view pixels to camera surface pixels. Example: a surface 1920 wide in a
        // 960-pixel-wide view gives scaleX 2.
        float scaleX = (float) this.camera.getSurfaceSize().width / cameraPreview.getWidth();
        float scaleY = (float) this.camera.getSurfaceSize().height / cameraPreview.getHeight();
        float[] cropPoints = cropFrame.mapCropPointsToView(cameraPreview, this.camera.getDisplayRotation(), scaleX, scaleY);
        // Passes the decorator field rather than the Camera parameter, so the picture and preview
        // sizes come from CameraDecorator.
        fragment.capture(this, getSupportFragmentManager(), deviceFrame, orientation, bytes, cropPoints, this.camera);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when onCreate only requested an orientation. Re-enabling the button also clears
        // a disabled state left by a capture that was still in progress at the pause.
        if (created && safeCameraOpen(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            previewWrapper.connectCamera(camera);
            cameraPreview.setCamera(camera);
            buttonClick.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putParcelable("result-map", cropableFileSet);
    }

    @Override
    public void onShutter() {
    }

    public void startFlashAnimation(View flashOverlay) {
        // A flash that is still running is cancelled first. Animator.cancel also fires
        // onAnimationEnd, which resets the overlay and clears the field before the new animator is
        // assigned. The overlay fades from 0.8 to 0 alpha over 500 ms.
        if (flashAnim != null && flashAnim.isRunning()) {
            flashAnim.cancel();
        }
        flashAnim = ObjectAnimator.ofFloat(flashOverlay, "alpha", 0.8f, 0f);
        flashAnim.setDuration(500);
        flashAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is left invisible at zero alpha after each flash; onAnimationStart
                // shows it again.
                flashOverlay.setAlpha(0f);
                flashOverlay.setVisibility(View.INVISIBLE);
                flashAnim.removeAllListeners();
                flashAnim = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                flashOverlay.setVisibility(View.VISIBLE);
            }
        });
        flashAnim.start();
    }

    /**
     * Retained so the background write survives recreation; onAttach points activity at the
     * current host, where onPostExecute delivers the item.
     */
    public static class RetainedCaptureFragment extends Fragment {

        private CameraActivity activity;
        private AsyncTask<Void, Void, CropableFileSet.Item> captureTask;

        public RetainedCaptureFragment() {
            setRetainInstance(true);
        }

        /**
         * Adds itself as a headless fragment tagged capture-frag. cropParams holds x,y pairs in
         * preview coordinates and is rewritten in place into fractions of the scaled picture.
         */
        public void capture(final Context context, FragmentManager fm, final DeviceFrame frame,
                            final Orientation orientation, final byte[] data, final float[] cropParams, final CameraDecorator camera) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, "capture-frag");
            ft.commit();

            // Sizes are read here, on the calling thread, before the background task starts.
            final Camera.Size sizePicture = camera.getPictureSize();
            final Camera.Size sizePreview = camera.getPreviewSize();

            captureTask = new AsyncTask<Void, Void, CropableFileSet.Item>() {

                @Override
                protected CropableFileSet.Item doInBackground(Void... params) {
                    CropableFileSet.Item result = null;
                    // The bytes go to a fresh file from StorageUtil; a write failure lands in the
                    // outer catch and yields a null item.
                    File file = StorageUtil.createCameraPictureFile(context);

                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(data, 0, data.length);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        try {
                            ExifInterface xif = new ExifInterface(file.getAbsolutePath());
                            xif.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                            xif.saveAttributes();
                        } catch (IOException e) {
                            // resetting the orientation tag is best-effort
                        }

                        float previewWidth = sizePreview.width;
                        float previewHeight = sizePreview.height;
                        float width = sizePicture.width;
                        float height = sizePicture.height;
                        float outWidth;
                        float outHeight;

                        // Scales the picture to cover the preview. Example: preview 1280x720,
                        // picture 1600x1200; 1.33 is below 1.78, so outWidth is 1280 and outHeight
                        // is 1280/1600*1200 = 960.
                        if ((width / height) < (previewWidth / previewHeight)) {
                            outWidth = previewWidth;
                            outHeight = (previewWidth / width) * height;
                        } else {
                            outHeight = previewHeight;
                            outWidth = (previewHeight / height) * width;
                        }

                        // normalise the crop points to the picture size
                        for (int i = 0; i < cropParams.length; i += 2) {
                            // Half the overflow is added before dividing, because the preview
                            // shows the centre of the scaled picture. Continuing the example, y 0
                            // becomes (0 + 120) / 960 = 0.125. The array length must be even,
                            // since index i + 1 is read.
                            cropParams[i] = (cropParams[i] + ((outWidth - previewWidth) / 2)) / outWidth;
                            cropParams[i + 1] = (cropParams[i + 1] + ((outHeight - previewHeight) / 2)) / outHeight;
                        }

                        result = new CropableFileSet.Item(frame, orientation, Uri.fromFile(file), cropParams);
                    } catch (Exception e) {
                        // Any other failure is only logged and result stays null.
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(CropableFileSet.Item item) {
                    // activity is the one set by the latest onAttach.
                    activity.onPictureProcessed(item);
                }

            };
            captureTask.execute();
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            // The cast requires the host to be a CameraActivity.
            this.activity = (CameraActivity) activity;
        }

    }

}
