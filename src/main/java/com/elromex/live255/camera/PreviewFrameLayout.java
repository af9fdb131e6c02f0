package com.elromex.live255.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elromex.live255.R;

/**
 * Frame of the camera preview that keeps a width/height aspect ratio, the largest such rectangle
 * that fits the space it is given. The ratio comes from setAspectRatio or from the numerator and
 * denominator attributes; without either the frame fills its space.
 */
public class PreviewFrameLayout extends FrameLayout {

    private double mAspectRatio = 0;

    public PreviewFrameLayout(Context context) {
        super(context);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preview);
        float numerator = a.getFloat(R.styleable.Preview_numerator, 0);
        float denominator = a.getFloat(R.styleable.Preview_denominator, 0);
        a.recycle();
        // Both attributes must be positive; otherwise the ratio stays 0 and the frame fills its
        // space.
        if (numerator > 0 && denominator > 0) {
            mAspectRatio = numerator / denominator;
        }
    }

    public void setAspectRatio(double ratio) {
        // Only the constructor can leave the ratio at 0.
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // A zero size is passed on unchanged.
        if (mAspectRatio > 0 && width > 0 && height > 0) {
            // Ratio 4/3 in 1920x1080 gives width 1440; in 1080x1920 it gives height 810. Adding
            // 0.5 rounds to the nearest pixel.
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio + 0.5);
            } else {
                height = (int) (width / mAspectRatio + 0.5);
            }
            // EXACTLY, so the children are measured to the fitted box.
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
