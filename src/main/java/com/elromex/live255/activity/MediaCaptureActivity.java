/*
 * Shows a camera screen: it sets a 32-bit window format with dithering, initializes screen
 * brightness and places a CameraFragment in the preview container. While resumed it keeps the
 * screen on, and it stops a log listener, started in onCreate, when paused. Back presses first go
 * to the attached fragment if it implements ActivityKeyEventDelegate, then to the default
 * handling.
 */
package com.elromex.live255.activity;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.elromex.live255.R;
import com.elromex.live255.camera.CameraUtil;
import com.elromex.live255.fragment.CameraFragment;
import com.elromex.live255.utils.LogListenerUtils;

public class MediaCaptureActivity extends FragmentActivity {
    private ActivityKeyEventDelegate mKeyEventDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        CameraUtil.initializeScreenBrightness(getWindow(), getContentResolver());

        setContentView(R.layout.activity_capture);

        Fragment previewFragment = getSupportFragmentManager().findFragmentById(
                R.id.layout_container_preview);
        // After recreation the fragment manager restores the existing fragment, so a new
        // CameraFragment is added only when the container is empty, avoiding two previews.
        if (previewFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.layout_container_preview, new CameraFragment());
            ft.commit();
        }
        LogListenerUtils.launchLogListener();
    }

    @Override
    protected void onPause() {
        // Clears the keep-screen-on flag that onResume sets.
        resetScreenOn();
        LogListenerUtils.stopLogListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // The last attached fragment that implements ActivityKeyEventDelegate becomes the
        // delegate; any other fragment only prints the cast failure and leaves the previous
        // delegate in place.
        try {
            mKeyEventDelegate = (ActivityKeyEventDelegate) fragment;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (null != mKeyEventDelegate) {
            try {
                mKeyEventDelegate.onBackPressed();
            } catch (IllegalStateException e) {
                // drop the delegate once it fails so later calls skip it
                mKeyEventDelegate = null;
            }
        }

        // Runs whether the delegate handled the press, threw, or is absent, so back always reaches
        // the default handling too.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void resetScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
