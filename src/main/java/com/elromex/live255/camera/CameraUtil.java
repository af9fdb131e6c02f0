package com.elromex.live255.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.elromex.live255.R;

/**
 * Camera helpers: opening through CameraHolder, error dialogs and orientation arithmetic.
 */
public class CameraUtil {

    /**
     * Window brightness used on the capture screen when the system brightness is manual.
     */
    private static final float CAMERA_SCREEN_BRIGHTNESS = 0.7f;

    /**
     * Degrees past a 45-degree boundary before the rounded orientation changes, so the UI does
     * not flip back and forth near the boundary.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private CameraUtil() {
    }

    /**
     * Refuses before touching the camera when a device policy disables it; with no policy service
     * the check is skipped. A kept camera may be handed back.
     */
    public static Camera openCamera(Activity activity, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        return CameraHolder.instance().open(cameraId);
    }

    /**
     * Shows the message; OK finishes the activity.
     */
    public static void showErrorAndFinish(final Activity activity, int msgId) {
        // No dialog is shown for an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        // Not cancelable, so OK, which finishes the activity, is the only way out.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(msgId)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showError(Activity activity, int msgId) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(msgId)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Rotation of the screen from its natural orientation, in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The value for Camera.setDisplayOrientation that shows the preview upright on a screen
     * rotated by degrees; the front camera's preview is mirrored.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: sensor 270 on an unrotated screen gives result 270, and 90 is
            // returned.
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        // Back camera: sensor 90 and screen 0 give 90; screen 270 gives (90 - 270 + 360) % 360 =
        // 180. The +360 keeps the result non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds a device orientation from OrientationEventListener to 0, 90, 180 or 270, keeping
     * orientationHistory until the device has turned clearly past the boundary.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        // With no history, as on the first reading, the rounded value is always taken.
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Distance the short way round: 350 against 0 is 10, not 350.
            dist = Math.min(dist, 360 - dist);
            // From history 0, a reading of 49 keeps 0 and 50 moves on.
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            // Nearest multiple of 90, with 315 and above wrapping to 0: 330 gives 375 / 90 * 90 =
            // 360, so 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * With manual system brightness the capture window is brightened so the preview can be seen;
     * automatic brightness is left alone.
     */
    public static void initializeScreenBrightness(Window win, ContentResolver resolver) {
        // A missing setting is taken as manual.
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            WindowManager.LayoutParams params = win.getAttributes();
            params.screenBrightness = CAMERA_SCREEN_BRIGHTNESS;
            win.setAttributes(params);
        }
    }
}
