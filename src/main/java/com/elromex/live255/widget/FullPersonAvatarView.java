/*
 * Shows a bitmap full screen as a window overlay that grows out of a given on-screen rectangle
 * and, on tap, shrinks back into that rectangle before removing itself. initImageView must run
 * first, because it stores the window manager and rectangle and builds the child image view that
 * showImageView and hideImageView use. showImageView adds this view to the window and scales the
 * image up. addOnClickListener wires a tap to hideImageView, which animates the image's layout
 * size and position back to the rectangle and removes the view after the same 200 ms.
 */
package com.elromex.live255.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FullPersonAvatarView extends LinearLayout {

    /**
     * Starting scale of the open animation, set in showImageView as the rectangle's width divided
     * by the display width.
     */
    private float mScaleX;
    private ImageView mImageView;
    private WindowManager mWindowManager;
    /**
     * Rectangle the image opens from and closes back into; both the open and the close animations
     * read it.
     */
    private ViewRect mViewRect;

    public FullPersonAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, 0, 0, 0);
    }

    public FullPersonAvatarView(Context context) {
        super(context);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Stores the window manager and rectangle, then adds one image view that fills this layout.
     * Calling it again would add a second image view while the fields point only at the newest
     * one.
     */
    public void initImageView(Context context, Bitmap bitmap, ViewRect viewRect) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mViewRect = viewRect;

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setPadding(0, 0, 0, 0);

        mImageView.setImageBitmap(bitmap);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // FIT_CENTER keeps the bitmap's aspect ratio inside the full-screen view.
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(mImageView);
    }

    public void showImageView(WindowManager.LayoutParams params) {
        setBackgroundColor(Color.BLACK);

        // Needs initImageView to have run; the params supply the window type and size.
        mWindowManager.addView(this, params);

        // For example, a 270-pixel-wide rectangle on a 1080-pixel display gives 0.25, so the image
        // starts at a quarter of its size. The same ratio is also used for the height, so the
        // start shape keeps the full view's aspect ratio, not the rectangle's.
        mScaleX = mViewRect.getWidth() / (float) mWindowManager.getDefaultDisplay().getWidth();

        AnimationSet animationSet = new AnimationSet(true);
        // The pivot is the rectangle's origin in absolute pixels, so the scaled-down image starts
        // anchored at that point and grows to full size.
        ScaleAnimation animationScale = new ScaleAnimation(mScaleX, 1, mScaleX, 1, Animation.ABSOLUTE, mViewRect.getOrignX(), Animation.ABSOLUTE, mViewRect.getOrignY());

        animationSet.addAnimation(animationScale);
        animationSet.setDuration(200);
        // Fill-after keeps the image at scale 1 when the 200 ms animation ends, instead of
        // snapping back to the start scale.
        animationSet.setFillAfter(true);

        mImageView.startAnimation(animationSet);
    }

    public void addOnClickListener() {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning off clicks first stops a second tap from starting another close
                // animation and posting another removal of a view that is already gone.
                setClickable(false);
                hideImageView();
            }
        });
    }

    private void hideImageView() {
        // Clearing the black backdrop at once leaves only the shrinking image over the content
        // below.
        setBackgroundColor(Color.TRANSPARENT);

        // Animates from the image's current laid-out size to the rectangle's size, cast to int. It
        // also moves the image by the offset from its current position to the rectangle's origin.
        ViewFrameAnimation animation = new ViewFrameAnimation(mImageView.getHeight(),
                (int) mViewRect.getHeight(), mImageView.getWidth(), (int) mViewRect.getWidth(),
                mViewRect.getOrignX() - mImageView.getX(), mViewRect.getOrignY() - mImageView.getY());
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        mImageView.startAnimation(animation);

        // The handler binds to the looper of the calling thread, which is the UI thread here
        // because this runs from onClick.
        Handler handler = new Handler();
        Runnable mRunnable = new Runnable() {

            @Override
            public void run() {
                removeFullAvartarView();
            }
        };
        // The 200 ms delay matches the animation's duration, so the view leaves the window as the
        // shrink finishes.
        handler.postDelayed(mRunnable, 200);
    }

    private void removeFullAvartarView() {
        mWindowManager.removeView(FullPersonAvatarView.this);
    }

    @SuppressLint("ViewConstructor")
    private final class ViewFrameAnimation extends Animation {

        private final int mStartHeight;
        private final int mDeltaHeight;
        private final int mStartWidth;
        private final int mDeltaWidth;
        private final float mDeltaX;
        private final float mDeltaY;

        public ViewFrameAnimation(int startHeight, int endHeight, int startWidth, int endWidth, float deltax, float deltay) {
            this.mStartHeight = startHeight;
            this.mDeltaHeight = endHeight - startHeight;
            this.mStartWidth = startWidth;
            this.mDeltaWidth = endWidth - startWidth;
            this.mDeltaX = deltax;
            this.mDeltaY = deltay;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            // Linear interpolation on the interpolated time: going from 1920 to 480, time 0.5
            // gives 1920 + (-1440 × 0.5) = 1200.
            lp.height = (int) (mStartHeight + (mDeltaHeight * interpolatedTime));
            lp.width = (int) (mStartWidth + (mDeltaWidth * interpolatedTime));

            // 设置显示Matrix以达到按照位移显示的目的
            Matrix matrix = t.getMatrix();
            matrix.preTranslate(0, 0);
            matrix.postTranslate((mDeltaX * interpolatedTime), (mDeltaY * interpolatedTime));

            // Setting the params back requests a new layout at this frame's size.
            mImageView.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework the bounds change while the animation runs, since the layout
            // params are rewritten on each frame.
            return true;
        }
    }

    /**
     * Immutable position and size, as floats, of the area the full-screen image opens from and
     * closes into.
     */
    public static class ViewRect {

        private float mOrignX;
        private float mOrignY;
        private float mWidht;
        private float mHeight;

        public ViewRect(float x, float y, float w, float h) {
            mOrignX = x;
            mOrignY = y;
            mWidht = w;
            mHeight = h;
        }

        public float getOrignX() {
            return mOrignX;
        }

        public float getOrignY() {
            return mOrignY;
        }

        public float getWidth() {
            return mWidht;
        }

        public float getHeight() {
            return mHeight;
        }
    }

}
