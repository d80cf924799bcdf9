/*
 * Ties a CameraDecorator's preview to this surface's lifecycle: the preview starts only once a
 * camera is set and the surface exists, from whichever of setCamera or surfaceCreated comes
 * second.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvoto.toolbox.CameraDecorator;

/**
 * The surface the camera preview runs on while a camera is set and the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private CameraDecorator camera;
    private boolean surfaceReady;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(CameraDecorator camera) {
        // The old camera's preview is stopped, but that camera is not released here.
        if (this.camera != null) {
            this.camera.stopPreview();
        }
        this.camera = camera;
        restartPreview();
    }

    /**
     * Starts the preview again, e.g. after a picture was taken.
     */
    public void restartPreview() {
        if (camera != null && surfaceReady) {
            camera.startPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        restartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stopped before restarting because the surface's size or format changed under the running
        // preview.
        if (camera != null) {
            camera.stopPreview();
        }
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so restartPreview does nothing until surfaceCreated runs again.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
