/*
 * A SurfaceView that runs a Camera's preview on its own surface. The holder callback keeps
 * mSurfaceReady true only between surfaceCreated and surfaceDestroyed, and the preview is started
 * only while it is true. surfaceCreated starts the preview, surfaceDestroyed stops it, and
 * setNewCamera swaps cameras by stopping the old preview before starting the new one. startPreview
 * first sets the display orientation from the activity's rotation and CameraHolder's open camera
 * id, then binds this surface and starts the camera.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elromex.live255.camera.CameraHolder;
import com.elromex.live255.camera.CameraUtil;

import java.io.IOException;

/**
 * Preview of the short-video camera in a conversation. The camera's preview runs on this surface
 * while the surface exists; setNewCamera(null) detaches the camera before it is released.
 */
public class SmallVideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = SmallVideoCameraPreview.class.getSimpleName();

    /**
     * The camera that previews here; null means nothing is shown and startPreview returns at once.
     */
    private Camera mCamera;
    private boolean mSurfaceReady;

    public SmallVideoCameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    public void setNewCamera(Camera camera) {
        // Passing the camera already held does nothing, so the running preview is not restarted.
        if (mCamera == camera) {
            return;
        }
        // The old camera is previewing only if the surface exists, so stopPreview is called only
        // then.
        if (mCamera != null && mSurfaceReady) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        // Without a surface, the new camera waits for surfaceCreated to start.
        if (mSurfaceReady) {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Called from surfaceCreated and setNewCamera, both only with the surface ready.
     */
    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            int cameraId = CameraHolder.instance().getOpenCameraId();
            // The orientation is set only with a non-negative camera id and an Activity context;
            // otherwise the camera keeps the orientation it already has.
            if (cameraId >= 0 && getContext() instanceof Activity) {
                mCamera.setDisplayOrientation(CameraUtil.getDisplayOrientation(
                        CameraUtil.getDisplayRotation((Activity) getContext()), cameraId));
            }
            // The display must be bound before startPreview, or the camera has no surface to draw
            // on.
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "startPreview failed", e);
        }
    }
}
