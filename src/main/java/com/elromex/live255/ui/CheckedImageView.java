/*
 * Keeps one boolean and feeds it into the view's drawable state. setChecked and toggle change the
 * flag and ask for a drawable-state refresh, and onCreateDrawableState then adds state_checked
 * while the flag is set.
 */
package com.elromex.live255.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.elromex.live255.R;

/**
 * ImageView with a checked state (attribute "checked"); a state-list drawable shows it.
 */
public class CheckedImageView extends ImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;

    public CheckedImageView(Context context) {
        super(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageView);
        // The XML value goes through setChecked, so a true value refreshes the drawable state; a
        // missing attribute leaves the view unchecked.
        setChecked(a.getBoolean(R.styleable.CheckableImageView_checked, false));
        a.recycle();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes, so setting the same value again does no redraw work.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
