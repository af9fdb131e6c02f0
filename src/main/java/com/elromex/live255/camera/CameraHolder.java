package com.elromex.live255.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Owns the one open camera of the app. CameraUtil.openCamera opens through here and callers hand
 * the camera back with release(). After keep(), a release within KEEP_TIME_MS leaves the camera
 * open, so a restarted screen can reopen the same camera quickly; it is closed when the time is
 * up or when another camera is opened.
 */
public class CameraHolder {
    private static final String TAG = CameraHolder.class.getSimpleName();
    private static final long KEEP_TIME_MS = 3000;

    private static CameraHolder sHolder;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread after a kept release. The mInUse check under the lock stops it
     * closing a camera that open() handed out again after this task was posted.
     */
    private final Runnable mReleaseTask = new Runnable() {
        @Override
        public void run() {
            synchronized (CameraHolder.this) {
                if (!mInUse) {
                    closeCamera();
                }
            }
        }
    };

    private Camera mCameraDevice;
    private int mCameraId = -1;
    private boolean mInUse;
    private long mKeepBeforeTime;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private CameraHolder() {
    }

    /**
     * Opens the camera, or hands back the kept one when it is the same camera.
     */
    public synchronized Camera open(int cameraId) throws CameraHardwareException {
        // A pending delayed close must not fire on the camera about to be returned.
        mHandler.removeCallbacks(mReleaseTask);
        // Only one camera is held, so a kept camera with another id is closed first.
        if (mCameraDevice != null && mCameraId != cameraId) {
            closeCamera();
        }
        if (mCameraDevice == null) {
            try {
                mCameraDevice = Camera.open(cameraId);
                mCameraId = cameraId;
            } catch (RuntimeException e) {
                Log.e(TAG, "fail to connect Camera", e);
                throw new CameraHardwareException(e);
            }
        } else {
            try {
                // The kept camera is still open, so it is reconnected rather than opened again. A
                // failed reconnect closes it so the next open() starts fresh.
                mCameraDevice.reconnect();
            } catch (IOException e) {
                Log.e(TAG, "reconnect failed.");
                closeCamera();
                throw new CameraHardwareException(e);
            }
        }
        mInUse = true;
        // A keep() applies to one release only.
        mKeepBeforeTime = 0;
        return mCameraDevice;
    }

    public synchronized void release() {
        // Releasing when nothing is open does nothing.
        if (mCameraDevice == null) {
            return;
        }
        mInUse = false;
        long now = SystemClock.elapsedRealtime();
        if (now < mKeepBeforeTime) {
            mCameraDevice.stopPreview();
            // The delay is the rest of the keep window: keep() at 10000 ms and release at 11200 ms
            // close the camera at 13000, 1800 ms later.
            mHandler.postDelayed(mReleaseTask, mKeepBeforeTime - now);
            return;
        }
        closeCamera();
    }

    /**
     * The next release within KEEP_TIME_MS keeps the camera open.
     */
    public synchronized void keep() {
        mKeepBeforeTime = SystemClock.elapsedRealtime() + KEEP_TIME_MS;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public CameraInfo[] getCameraInfo() {
        CameraInfo[] info = new CameraInfo[getNumberOfCameras()];
        for (int i = 0; i < info.length; i++) {
            info[i] = new CameraInfo();
            Camera.getCameraInfo(i, info[i]);
        }
        return info;
    }

    /**
     * Id of the first back-facing camera, or -1 when there is none.
     */
    public int getBackCameraId() {
        return findCamera(CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Id of the first front-facing camera, or -1 when there is none.
     */
    public int getFrontCameraId() {
        return findCamera(CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Id of the camera open now, or -1.
     */
    public synchronized int getOpenCameraId() {
        return mCameraDevice == null ? -1 : mCameraId;
    }

    private int findCamera(int facing) {
        CameraInfo[] info = getCameraInfo();
        // The array index is the camera id that Camera.open takes.
        for (int i = 0; i < info.length; i++) {
            if (info[i].facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
            mCameraId = -1;
        }
        mInUse = false;
    }
}
