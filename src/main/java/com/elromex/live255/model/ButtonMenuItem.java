/*
 * Holds the string, background drawable and text color resource ids for a menu button, plus its
 * click listener. Only the string id and the listener can be changed after construction.
 */
package com.elromex.live255.model;

import android.view.View;

public class ButtonMenuItem {
    int mStringResId;
    int mBgDrawableResId;
    int mTextColorResId;
    View.OnClickListener mClickListener;

    /**
     * The click listener stays null until setClickListener is called.
     */
    public ButtonMenuItem(int stringResId, int drawableResId, int colorResId) {
        mStringResId = stringResId;
        mBgDrawableResId = drawableResId;
        mTextColorResId = colorResId;
    }

    public int getStringResId() {
        return mStringResId;
    }

    public void setStringResId(int resId) {
        mStringResId = resId;
    }

    public int getBackgroundDrawableResId() {
        return mBgDrawableResId;
    }

    public int getTextColorResId() {
        return mTextColorResId;
    }

    public void setClickListener(View.OnClickListener clickListner) {
        mClickListener = clickListner;
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }
}
