/*
 * Adds one row type, 7, for GridViewMenuItem items to SimplePreferenceAdapter;
 * GroupGridViewAdapter builds and binds those rows, and every other item goes to the superclass.
 * getItemByTag finds a SimpleMenuItem by its tag.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.SimpleMenuItem;

public class SingleGroupInfoAdapter extends SimplePreferenceAdapter {

    private static final int VIEW_TYPE_GRID = 7;

    public SingleGroupInfoAdapter(Context context) {
        super(context);
    }

    /**
     * Unlike a method that also refreshes the list, this only appends, so the list updates on the
     * next notifyDataSetChanged.
     */
    public void addItem(Object item) {
        mObjects.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused whatever it holds, since the list passes back only views of the
        // same view type.
        View view = convertView;
        if (view == null) {
            view = newView(mContext, position, parent);
        }

        bindView(view, mContext, position);
        return view;
    }

    @Override
    protected void bindView(View v, Context context,
                            int position) {
        if (getItemViewType(position) == VIEW_TYPE_GRID) {
            GroupGridViewAdapter.Holder holder = (GroupGridViewAdapter.Holder) v.getTag();
            GroupGridViewAdapter.bindView(v, holder, (GridViewMenuItem) getItem(position));
        } else {
            super.bindView(v, context, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object menuItem = getItem(position);
        return menuItem instanceof GridViewMenuItem ? VIEW_TYPE_GRID : super.getItemViewType(position);
    }

    /**
     * 8 keeps grid type 7 within the range 0 to count − 1.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        View view = null;
        if (getItemViewType(position) == VIEW_TYPE_GRID) {
            view = GroupGridViewAdapter.newView(context, getItem(position));
        } else {
            view = super.newView(context, position, parent);
        }

        return view;
    }

    /**
     * Linear scan returning the first SimpleMenuItem with this tag, or null if none has it.
     */
    public SimpleMenuItem getItemByTag(int tag) {
        SimpleMenuItem result = null;
        for (Object object : mObjects) {
            if (object instanceof SimpleMenuItem) {
                SimpleMenuItem item = (SimpleMenuItem) object;
                if (item.getTag() == tag) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }
}
