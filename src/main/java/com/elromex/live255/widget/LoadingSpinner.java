/*
 * Builds one looping AnimationDrawable in init and sets it as the image. updateAnimation starts it
 * when the view's own visibility is VISIBLE and stops it otherwise. It runs on attach and after
 * each setVisibility call, and detaching stops the animation, so it turns only while the view is
 * attached and visible.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elromex.live255.R;

/**
 * Busy indicator: the eight spinner frames at 100 ms each, running while the view is shown.
 */
public class LoadingSpinner extends ImageView {

    private static final int[] FRAMES = {
            R.drawable.spinner_frame01, R.drawable.spinner_frame02, R.drawable.spinner_frame03,
            R.drawable.spinner_frame04, R.drawable.spinner_frame05, R.drawable.spinner_frame06,
            R.drawable.spinner_frame07, R.drawable.spinner_frame08 };

    private AnimationDrawable mAnimation;

    public LoadingSpinner(Context context) {
        super(context);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mAnimation = new AnimationDrawable();
        // With eight frames at 100 ms each, one loop takes 800 ms.
        for (int frame : FRAMES) {
            mAnimation.addFrame(getResources().getDrawable(frame), 100);
        }
        // Not one-shot: after the last frame the animation begins again at the first.
        mAnimation.setOneShot(false);
        setImageDrawable(mAnimation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before detaching so the frames do not keep changing off screen; a later attach
        // restarts them through onAttachedToWindow if the view is still visible.
        mAnimation.stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // setVisibility can run from the super constructor, before init.
        if (mAnimation == null) {
            return;
        }
        // getVisibility reads only this view's own flag, so a hidden parent does not stop the
        // animation by itself.
        if (getVisibility() == VISIBLE) {
            mAnimation.start();
        } else {
            mAnimation.stop();
        }
    }
}
