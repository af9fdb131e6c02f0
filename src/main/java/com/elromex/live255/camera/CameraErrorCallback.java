/*
 * Turns each camera error callback into one error-level log line with the numeric code, tagged
 * with this class's simple name; the camera argument goes unused.
 */
package com.elromex.live255.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Logs errors reported by the camera service.
 */
public class CameraErrorCallback implements Camera.ErrorCallback {
    private static final String TAG = CameraErrorCallback.class.getSimpleName();

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Got camera error callback. error=" + error);
    }
}
