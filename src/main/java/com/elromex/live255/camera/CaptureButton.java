/*
 * Image view that passes clicks to a registered listener. It can also show a looping two-frame
 * animation, built once in the constructor from two drawable resources with each frame shown for
 * 1000 ms. startAnimation and stopAnimation swap that same drawable in and out and start or stop
 * it.
 */
package com.elromex.live255.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elromex.live255.R;

public class CaptureButton extends ImageView {

    private OnCaptureButtonListener mListener;
    private AnimationDrawable mAnimationDrawable = null;
    
    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // init animation.
        initAnimationDrawable();
    }
    
    public interface OnCaptureButtonListener {
        public void onCaptureButtonClicked();
    }
    
    public void setOnCaptureButtonClickListener(OnCaptureButtonListener listener) {
        mListener = listener;
    }
    
    @Override
    public boolean performClick() {
        // A listener must be set through setOnCaptureButtonClickListener before the first click,
        // because it is called here without a check. It runs before the default click handling.
        mListener.onCaptureButtonClicked();
        return super.performClick();
    }
    
    public void startAnimation() {
        setImageDrawable(mAnimationDrawable);
        mAnimationDrawable.start();
    }
    
    public void stopAnimation() {
        // Clearing the image leaves the button blank after stopping, rather than frozen on
        // whichever frame was showing.
        setImageDrawable(null);
        mAnimationDrawable.stop();
    }
    
    private void initAnimationDrawable() {
        mAnimationDrawable = new AnimationDrawable();
        
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.camera_capture_buttonbar_animation1);
        BitmapDrawable b1 = new BitmapDrawable(bitmap1);
        
        mAnimationDrawable.addFrame(b1, 1000);
        
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.camera_capture_buttonbar_animation2);
        BitmapDrawable b2 = new BitmapDrawable(bitmap2);
        
        mAnimationDrawable.addFrame(b2, 1000);
        // Not one-shot, so the frames alternate 1, 2, 1, 2…, giving a two-second cycle until
        // stopAnimation is called.
        mAnimationDrawable.setOneShot(false);
    }
}
