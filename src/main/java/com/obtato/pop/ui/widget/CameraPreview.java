/*
 * Shows a camera preview on a SurfaceView and sizes it to fill its container. The caller supplies
 * a camera with setCamera and calls attach so surface callbacks reach this view. When the surface
 * is created, the view picks a picture size near the target, then resizes and shifts itself so it
 * covers the container at the picture's aspect ratio. Only after that does it bind the camera and
 * start the preview. The shift is kept as offsets for other code to read, and a tap sets an
 * auto-focus area at the touch point.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtato.pop.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Offsets between preview surface and screen
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    /**
     * Values are in picture pixels, not screen pixels, because setupProperSize divides the
     * on-screen shift by the scale factor; each sizing run sets at most one of the two.
     */
    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }


    private Camera mCamera = null;
    private SurfaceHolder holder;

    /**
     * Desired picture dimensions for choosePictureSize; either order works, since only long and
     * short sides are compared. Only the three-argument constructor sets these and the holder.
     */
    private int targetWidth;
    private int targetHeight;

    /**
     * Constructor, simply delegates to the parent
     */
    public CameraPreview(Context context) {
        super(context);
    }

    /**
     * Constructor, delegates to parent
     * Retrieves a reference to this instance's SurfaceHolder and
     * sets its type to SURFACE_TYPE_PUSH_BUFFERS
     */
    public CameraPreview(Context context, int targetWidth, int targetHeight) {
        super(context);
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    /** Component Lifecycle **/

    public void attach() {
        // Callbacks arrive only after this call, and surfaceCreated reads the camera, so setCamera
        // should come first.
        holder.addCallback(this);
    }

    public void detach() {
        holder.removeCallback(this);
    }


    /** Camera Settings **/

    public void setCamera(Camera c) {
        mCamera = c;
    }


    /** SurfaceHolder.Callback **/

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Without a camera nothing is bound here; surfaceChanged binds and starts a preview once a
        // camera is present, but it does no sizing.
        if (mCamera == null) {
            Log.e(TAG, "camera is null");
        } else try {
            // Sizing runs first because it reads the view's current width and height and sets the
            // picture parameters before the preview starts.
            setupProperSize();
            mCamera.setPreviewDisplay(holder);
            setCameraDisplayOrientation(mCamera);
            mCamera.startPreview();
        } catch (IOException exception) {
            Log.e(TAG, "Camera::setPreviewDisplay exception:" + exception);
        }
    }

    private void submitFocusAreaRect(android.graphics.Rect touchSize) {
        Camera.Parameters cameraParameters = mCamera.getParameters();

        // Devices that support no focus areas get no focus request at all.
        if (cameraParameters.getMaxNumFocusAreas() == 0) {
            return;
        }

        // Convert touch area to camera area
        Rect focusArea = new Rect();
        // Camera areas span -1000 to 1000 across the view. With integer math, a left of 540 in a
        // 1080-wide view maps to 540*2000/1080-1000 = 0, and 0 maps to -1000.
        focusArea.set(touchSize.left * 2000 / getWidth() - 1000, touchSize.top * 2000 / getHeight() - 1000,
                touchSize.right * 2000 / getWidth() - 1000, touchSize.bottom * 2000 / getHeight() - 1000);

        ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // A single area with the maximum weight of 1000.
        focusAreas.add(new Camera.Area(focusArea, 1000));

        // Set touch area as focus area
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        cameraParameters.setFocusAreas(focusAreas);
        // If the parameters are rejected, the failure is logged and autofocus still runs with the
        // previous parameters.
        try {
            mCamera.setParameters(cameraParameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "can not focus at area" + focusArea);
        }
        mCamera.autoFocus(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only lifting the finger triggers focusing. Returning true for every event keeps the
        // whole gesture, including ACTION_UP, coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            float x = event.getX();
            float y = event.getY();
            float touchMajor = event.getTouchMajor();
            float touchMinor = event.getTouchMinor();

            Log.d(TAG, "raw: " + x + " " + y + " " + touchMajor + " " + touchMinor);

            // A touchMajor by touchMinor box centered on the touch point, clipped to the view so
            // the mapped area stays within -1000..1000.
            android.graphics.Rect touchRect = new android.graphics.Rect(
                    (int) (x - touchMajor / 2),
                    (int) (y - touchMinor / 2),
                    (int) (x + touchMajor / 2),
                    (int) (y + touchMinor / 2));
            if (touchRect.left < 0) touchRect.left = 0;
            if (touchRect.top < 0) touchRect.top = 0;
            if (touchRect.right > getWidth()) touchRect.right = getWidth();
            if (touchRect.bottom > getHeight()) touchRect.bottom = getHeight();

            Log.d(TAG, "rect:" + touchRect.toString());
            CameraPreview.this.submitFocusAreaRect(touchRect);
        }
        return true;
    }


    private void setCameraDisplayOrientation(Camera camera) {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degree = 0;
        // Maps display rotation to preview rotation: ROTATION_0 turns the preview 90 degrees,
        // ROTATION_90 leaves it at 0, 180 gives 270, and 270 gives 180; any other value keeps 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        Log.d(TAG, "rotation:" + rotation);
        Log.d(TAG, "degree:" + degree);
        camera.setDisplayOrientation(degree);
    }

    private void setupProperSize() {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        // Holds the chosen picture size; it is applied as the picture size and then reshaped below
        // into the view's layout size.
        Camera.Size previewSize = choosePictureSize(pictureSizes, targetWidth, targetHeight);
        Log.d(TAG, "choose picture size w:" + previewSize.width + ",h:" + previewSize.height);
        params.setPictureSize(previewSize.width, previewSize.height);
        mCamera.setParameters(params);

        int currentWidth = getWidth();
        int currentHeight = getHeight();
        float currentRatio = (float) currentWidth / (float) currentHeight;


        // exchange picture size 'w' with 'h', when orientation is different
        if ((currentHeight > currentWidth && previewSize.height < previewSize.width) ||
                (currentHeight < currentWidth && previewSize.height > previewSize.width)) {
            int t = previewSize.width;
            previewSize.width = previewSize.height;
            previewSize.height = t;
        }

        /**  modify width and height to keep the same ratio **/
        float neededRatio = (float) previewSize.width / (float) previewSize.height;


        // Scales to cover: the larger ratio makes one side match exactly and the other overflow,
        // and the view shifts back by half the overflow to stay centered. For a 1080x1920 view and
        // 4000x3000 swapped to 3000x4000, wRatio is 0.36 and hRatio 0.48, so the width becomes
        // 1440, the view moves 180 left, and mOffsetX is 180/0.48 = 375. Equal ratios leave size
        // and offsets unchanged.
        if (currentRatio != neededRatio) {
            float wRatio = (float) currentWidth / previewSize.width;
            float hRatio = (float) currentHeight / previewSize.height;
            if (wRatio > hRatio) {
                previewSize.width = (int) currentWidth;
                previewSize.height = (int) (previewSize.height * wRatio);

                // The subtraction and halving are integer, so an odd overflow is truncated before
                // it becomes a float.
                float actualOffsetY = (previewSize.height - currentHeight) / 2;
                setY(-actualOffsetY);
                mOffsetY = (int) (actualOffsetY / wRatio);
            } else {
                previewSize.height = (int) currentHeight;
                previewSize.width = (int) (previewSize.width * hRatio);

                float actualOffsetX = (previewSize.width - currentWidth) / 2;
                setX(-actualOffsetX);
                mOffsetX = (int) (actualOffsetX / hRatio);
            }

            // The new size is applied as FrameLayout parameters and reaches onMeasure at the next
            // layout pass.
            setLayoutParams(new FrameLayout.LayoutParams(previewSize.width, previewSize.height));
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged format:" + format + ",width:" + w + ",height:" + h);
        // Restarts the preview on the new surface. Failures from stopPreview are swallowed so that
        // rebinding and restarting still run.
        if (holder.getSurface() != null && mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException exception) {
                Log.e(TAG, "Camera::setPreviewDisplay exception:" + exception);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Unbinds the surface and the preview callback but neither stops nor releases the camera,
        // which stays with whoever supplied it.
        try {
            mCamera.setPreviewDisplay(null);
            mCamera.setPreviewCallback(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the size the parent's measure spec allows, or the suggested minimum when the spec
        // is unspecified; the size chosen in setupProperSize arrives here through the layout
        // params.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    /**
     * Choose the smallest picture size whose long side is not shorter than the target's,
     * preferring the closest short side; otherwise fall back to a smaller size.
     */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        Log.w(TAG, "choosePictureSize target w:" + targetWidth + ",h:" + targetHeight);
        Camera.Size result = null;
        // Comparison ignores orientation: the sides of the target and of each size are sorted into
        // long and short.
        int targetLongSide = targetWidth >= targetHeight ? targetWidth : targetHeight;
        int targetShortSide = targetWidth >= targetHeight ? targetHeight : targetWidth;
        int minLongSideDiff = Integer.MAX_VALUE;
        int minShortDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            Log.d(TAG, "considering size w:" + size.width + ",h:" + size.height);
            int pictureLongSide = size.width >= size.height ? size.width : size.height;
            int pictureShortSide = size.width >= size.height ? size.height : size.width;
            int pictureLongSideDiff = pictureLongSide - targetLongSide;
            int pictureShortDiff = pictureShortSide - targetShortSide;
            Log.d(TAG, "    pic  long:" + pictureLongSide + "\tshort:" + pictureShortSide);
            Log.d(TAG, "    diff long:" + pictureLongSideDiff + "\tshort:" + pictureShortDiff);
            Log.d(TAG, "min diff long:" + minLongSideDiff + "\tshort:" + minShortDiff);
            // A size shorter than the target on its long side is a fallback. The first one is
            // taken if nothing is chosen yet. A later one replaces the choice only while the
            // current long-side difference is at most 0 and the new short side is at least the
            // target's and closer.
            if (pictureLongSideDiff < 0) {  // pic less than target
                if (result == null) {
                    result = size;
                    minLongSideDiff = pictureLongSideDiff;
                    minShortDiff = pictureShortDiff;
                    Log.w(TAG, "temp choose:" + result.width + "," + result.height);
                } else if (minLongSideDiff <= 0 && pictureShortDiff >= 0 && pictureShortDiff < minShortDiff) {  // choose smaller long, bigger short
                    result = size;
                    minLongSideDiff = pictureLongSideDiff;
                    minShortDiff = pictureShortDiff;
                    Log.w(TAG, "temp choose:" + result.width + "," + result.height);
                }
            } else {  // pic bigger than target
                // A size at least as long as the target beats any shorter choice and any longer
                // one; on equal long sides, the closer non-negative short side wins. For target
                // 1920x1080 with 4000x3000, 2048x1536 and 1280x720: 4000x3000 is taken (diff
                // 2080), 2048x1536 replaces it (diff 128), and 1280x720 (diff -640) is ignored.
                if (minLongSideDiff < 0 || pictureLongSideDiff < minLongSideDiff) {
                    result = size;
                    minLongSideDiff = pictureLongSideDiff;
                    minShortDiff = pictureShortDiff;
                    Log.w(TAG, "temp choose:" + result.width + "," + result.height);
                } else if (pictureLongSideDiff == minLongSideDiff) {  // choose smaller short
                    if (pictureShortDiff >= 0 && pictureShortDiff < minShortDiff) {
                        result = size;
                        minShortDiff = pictureShortDiff;
                        Log.w(TAG, "temp choose:" + result.width + "," + result.height);
                    }
                }
            }
        }
        // An empty list leaves the result null.
        if (result == null) {
            if (!sizes.isEmpty()) {
                result = sizes.get(0);
            }
        }
        return result;
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The result is only logged; the focus mode and area set by a tap stay in place.
        Log.d(TAG, "focus " + success);
    }

}
