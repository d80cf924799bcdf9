/*
 * Wraps an opened camera for one view. The constructor sets the preview's display orientation and
 * records the camera's current preview and picture sizes; updateSizesForView then picks sizes to
 * match a view's shape and writes them back. surfaceSize keeps the preview size turned to the
 * display for layout. A RuntimeException from a camera call goes to the OnCameraFailedListener,
 * when one is set, instead of propagating; release must come last, since it frees the camera every
 * other method uses.
 */
package com.dorvoto.toolbox;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Wraps an opened camera: turns its preview to the display's rotation, picks the preview and
 * picture sizes that fit a view, and reports failures to a listener.
 */
public class CameraDecorator {

    public interface OnCameraFailedListener {
        void onFailed(Exception e);
    }

    private final Activity activity;
    private final Camera camera;
    private final int cameraId;
    private OnCameraFailedListener onCameraFailedListener;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private Camera.Size surfaceSize;

    public CameraDecorator(Activity activity, Camera camera, int cameraId) {
        this.activity = activity;
        this.camera = camera;
        this.cameraId = cameraId;
        camera.setDisplayOrientation(getDisplayRotation());
        Camera.Parameters params = camera.getParameters();
        previewSize = params.getPreviewSize();
        pictureSize = params.getPictureSize();
        surfaceSize = toSurface(previewSize);
    }

    public void setOnCameraFailedListener(OnCameraFailedListener listener) {
        this.onCameraFailedListener = listener;
    }

    /**
     * Degrees the camera image is turned to show upright on the display.
     */
    public int getDisplayRotation() {
        // Fills in the sensor's facing and mounting angle for this camera id; the display rotation
        // is then subtracted for a back camera, or added and mirrored for a front one. E.g. a back
        // camera at 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90; a front camera
        // at 270 on a display at ROTATION_90 gives (360 - (270 + 90) % 360) % 360 = 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Picks the preview size closest in shape to a view of w x h (the largest of those), and the
     * largest picture size of that shape. Returns true when the sizes changed.
     */
    public boolean updateSizesForView(int w, int h) {
        try {
            int rotation = getDisplayRotation();
            // Camera sizes are in the sensor's orientation, so on a turned display the view's
            // sides swap: a 1080 x 1920 view at rotation 90 asks for 1920 / 1080 ≈ 1.78.
            float ratio = (rotation == 90 || rotation == 270) ? (float) h / w : (float) w / h;
            Camera.Parameters params = camera.getParameters();
            Camera.Size preview = closest(params.getSupportedPreviewSizes(), ratio);
            if (preview == null) return false;
            // The picture is matched to the chosen preview's shape rather than the view's, so
            // photo and preview get the nearest shapes the camera offers to each other.
            Camera.Size picture = closest(params.getSupportedPictureSizes(),
                    (float) preview.width / preview.height);
            // A null picture (no supported list) keeps the old picture size and on its own never
            // counts as a change.
            boolean changed = !preview.equals(previewSize) || (picture != null && !picture.equals(pictureSize));
            if (changed) {
                params.setPreviewSize(preview.width, preview.height);
                if (picture != null) params.setPictureSize(picture.width, picture.height);
                camera.setParameters(params);
                previewSize = preview;
                if (picture != null) pictureSize = picture;
                surfaceSize = toSurface(preview);
            }
            return changed;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Ratios within 0.01 of the best so far count as equal and the larger area wins, while
     * bestDiff keeps the smallest difference seen. E.g. for 1.78, 1280 x 720 then 1920 x 1080
     * (both ≈1.778) ends on 1920 x 1080. A null or empty list gives null.
     */
    private static Camera.Size closest(List<Camera.Size> sizes, float ratio) {
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size s : sizes) {
            float diff = Math.abs((float) s.width / s.height - ratio);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    private Camera.Size toSurface(Camera.Size preview) {
        if (preview == null) return null;
        int rotation = getDisplayRotation();
        // At 90 or 270 the sides swap, so a 1920 x 1080 preview becomes a 1080 x 1920 surface.
        return (rotation == 90 || rotation == 270)
                ? camera.new Size(preview.height, preview.width)
                : camera.new Size(preview.width, preview.height);
    }

    /** The preview size turned to the display. */
    public Camera.Size getSurfaceSize() {
        return surfaceSize;
    }

    public Camera.Size getPictureSize() {
        return pictureSize;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    public void stopPreview() {
        try {
            // Throws when no preview is running; that case is expected and dropped, so release and
            // CameraPreview may call this at any time.
            camera.stopPreview();
        } catch (RuntimeException e) {
            // not previewing
        }
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            camera.takePicture(shutter, raw, jpeg);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    public void release() {
        stopPreview();
        camera.release();
    }

    private void fail(Exception e) {
        if (onCameraFailedListener != null) {
            onCameraFailedListener.onFailed(e);
        }
    }
}
