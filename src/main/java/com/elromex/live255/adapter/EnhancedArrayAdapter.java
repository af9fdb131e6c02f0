package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters that keep their items in mObjects and build rows in two steps:
 * newView creates a row (and its holder tag), bindView fills it for a position.
 */
public abstract class EnhancedArrayAdapter extends BaseAdapter {

    protected Context mContext;
    protected List<Object> mObjects = new ArrayList<Object>();

    public EnhancedArrayAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed.
        return position;
    }

    /**
     * Reuses convertView when given; the list only hands back views of the same view type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // newView must set the tag that bindView reads.
            view = newView(mContext, position, parent);
        }
        // Runs for new and recycled rows alike, so bindView has to set every field a previous item
        // may have left.
        bindView(view, mContext, position);
        return view;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent);

    protected abstract void bindView(View v, Context context, int position);
}
