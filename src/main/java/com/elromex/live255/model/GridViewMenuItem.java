/*
 * Pairs a GroupPerViewAdapter with a touch listener for one grid menu entry; both are set in the
 * constructor and can be swapped through setters.
 */
package com.elromex.live255.model;

import android.view.View;

import com.elromex.live255.adapter.GroupPerViewAdapter;

public class GridViewMenuItem {
    private GroupPerViewAdapter mAdapter;

    public GroupPerViewAdapter getGroupPerViewAdapter() {
        return mAdapter;
    }

    public void setGroupPerViewAdapter(GroupPerViewAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Despite the accessor names, this holds a View.OnTouchListener, so it receives touch events
     * rather than clicks.
     */
    private View.OnTouchListener mOnClickListener;

    public View.OnTouchListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnTouchListener listener) {
        mOnClickListener = listener;
    }


    public GridViewMenuItem(View.OnTouchListener listener, GroupPerViewAdapter adapter) {
        mOnClickListener = listener;
        mAdapter = adapter;
    }
}
