/*
 * Maps each menu item to one of seven row layouts and leaves creating and filling rows to the row
 * helper classes. getItemViewType is the single place that picks the type. newView builds a row
 * whose tag holds that helper's holder, and bindView casts the tag back, so both rely on the same
 * type for a position. Items are appended through addItems, and the list redraws at once.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elromex.live255.adapter.row.CompositeImageTextRowAdapter;
import com.elromex.live255.adapter.row.SimpleButtonRowAdapter;
import com.elromex.live255.adapter.row.SimpleHeaderRowAdapter;
import com.elromex.live255.adapter.row.SimpleTextRowAdapter;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.GroupingHeader;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.SimpleMenuItem;

import java.util.Collection;

/**
 * Settings-style list. Text rows get one view type per group position (top, middle, bottom,
 * standalone) because each position has its own background, so recycled rows always fit.
 * Subclasses may add view types from 7 up.
 */
public class SimplePreferenceAdapter extends EnhancedArrayAdapter {

    private static final int VIEW_TYPE_HEADER = 0;              // GroupingHeader
    private static final int VIEW_TYPE_TEXT_TOP = 1;            // SimpleMenuItem, position type 0
    private static final int VIEW_TYPE_TEXT_MIDDLE = 2;         // position type 1
    private static final int VIEW_TYPE_TEXT_BOTTOM = 3;         // position type 2
    private static final int VIEW_TYPE_TEXT_STANDALONE = 4;     // position type 3
    private static final int VIEW_TYPE_BUTTON = 5;              // ButtonMenuItem
    private static final int VIEW_TYPE_IMAGE_TEXT = 6;          // ImageTextMenuItem

    public SimplePreferenceAdapter(Context context) {
        super(context);
    }

    public void addItems(Collection<?> items) {
        // Appends in the order given, with no deduplication, and each call triggers one
        // notifyDataSetChanged.
        mObjects.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * ImageTextMenuItem is tested before SimpleMenuItem, which it extends.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof GroupingHeader) {
            return VIEW_TYPE_HEADER;
        } else if (item instanceof ButtonMenuItem) {
            return VIEW_TYPE_BUTTON;
        } else if (item instanceof ImageTextMenuItem) {
            return VIEW_TYPE_IMAGE_TEXT;
        }
        // Any item that is none of the three classes above is cast to SimpleMenuItem, so only
        // these four kinds of item can be shown. A position type other than top, middle or bottom
        // falls through to standalone.
        switch (((SimpleMenuItem) item).getPositionType()) {
            case SimpleMenuItem.ITEM_POSITION_TYPE_TOP:
                return VIEW_TYPE_TEXT_TOP;
            case SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE:
                return VIEW_TYPE_TEXT_MIDDLE;
            case SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM:
                return VIEW_TYPE_TEXT_BOTTOM;
            default:
                return VIEW_TYPE_TEXT_STANDALONE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle bin per type, so every type returned above (0 to 6) must be
        // below this count. A subclass that adds types must raise it.
        return 7;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                return SimpleHeaderRowAdapter.newView(context);
            case VIEW_TYPE_TEXT_TOP:
                return SimpleTextRowAdapter.newTopView(context);
            case VIEW_TYPE_TEXT_MIDDLE:
                return SimpleTextRowAdapter.newView(context);
            case VIEW_TYPE_TEXT_BOTTOM:
                return SimpleTextRowAdapter.newBottomView(context);
            case VIEW_TYPE_BUTTON:
                return SimpleButtonRowAdapter.newView(context);
            case VIEW_TYPE_IMAGE_TEXT:
                return CompositeImageTextRowAdapter.newView(context);
            default:
                // Reached for VIEW_TYPE_TEXT_STANDALONE, the only type not listed.
                return SimpleTextRowAdapter.newStandaloneView(context);
        }
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        Object item = getItem(position);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                // Each cast relies on newView having built this view for the same type. The list
                // only hands a recycled view to a position of its own type.
                SimpleHeaderRowAdapter.bindView((SimpleHeaderRowAdapter.Holder) v.getTag(), (GroupingHeader) item);
                break;
            case VIEW_TYPE_BUTTON:
                SimpleButtonRowAdapter.bindView(v, (SimpleButtonRowAdapter.Holder) v.getTag(), (ButtonMenuItem) item);
                break;
            case VIEW_TYPE_IMAGE_TEXT:
                CompositeImageTextRowAdapter.bindView(v, (CompositeImageTextRowAdapter.Holder) v.getTag(),
                        (ImageTextMenuItem) item, false, null);
                break;
            // Covers all four text types. Every SimpleTextRowAdapter row, whatever its group
            // position, is bound through the same holder cast and call.
            default:
                SimpleTextRowAdapter.bindView(v, (SimpleTextRowAdapter.Holder) v.getTag(), (SimpleMenuItem) item, false);
                break;
        }
    }
}
