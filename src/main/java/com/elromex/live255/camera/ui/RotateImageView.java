package com.elromex.live255.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Camera control icon that turns against the device orientation so it stays upright.
 */
public class RotateImageView extends ImageView implements Rotatable {

    private static final long ANIMATION_DURATION_MS = 300;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * degree is the device orientation (any multiple of 90, possibly above 360); the icon is
     * turned by -degree, the short way round when animated.
     */
    @Override
    public void setOrientation(int degree, boolean animation) {
        // Brought into 0..359 first: 450 gives -90, and -90 gives -270.
        float target = -(((degree % 360) + 360) % 360);
        float current = getRotation();
        // diff lies in -180..179, so going from 0 to -270 turns +90.
        float diff = ((target - current) % 360 + 540) % 360 - 180;
        // A running animation is stopped so it does not keep heading for an old target.
        animate().cancel();
        if (animation) {
            animate().rotation(current + diff).setDuration(ANIMATION_DURATION_MS).start();
        } else {
            setRotation(current + diff);
        }
    }
}
