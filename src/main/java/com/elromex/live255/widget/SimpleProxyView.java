package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Root of a tab-bar button. TabWidget installs its own click listener on every indicator view, so
 * listeners added here run on each click before that one; they see the tab selection as it was
 * before the click.
 */
public class SimpleProxyView extends FrameLayout {

    private final ArrayList<View.OnClickListener> mAdditionalListeners = new ArrayList<View.OnClickListener>();

    public SimpleProxyView(Context context) {
        super(context);
    }

    public SimpleProxyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAdditionalOnClickListeners(View.OnClickListener listener) {
        mAdditionalListeners.add(listener);
        // A clickable view turns a tap into performClick, which is the only place the extra
        // listeners run.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Iterating over a copy lets a listener add another listener during the click without a
        // ConcurrentModificationException.
        for (View.OnClickListener listener : new ArrayList<View.OnClickListener>(mAdditionalListeners)) {
            listener.onClick(this);
        }
        // The click counts as handled when any extra listener ran, even if the view has no
        // listener of its own.
        return super.performClick() || !mAdditionalListeners.isEmpty();
    }
}
