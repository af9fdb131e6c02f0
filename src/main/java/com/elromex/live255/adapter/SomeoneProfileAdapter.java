/*
 * A list adapter for a profile screen that shows a mixed list of menu items as three row kinds:
 * plain text, button and profile header. getItemViewType picks the kind from the item's class.
 * newView creates a row through the matching static row adapter, and bindView fills it using the
 * Holder that row adapter keeps in the view's tag. So the row returned by newView must already
 * carry that tag before bindView casts it. Header rows also get mDelegate, which callers assign
 * directly on the public field.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elromex.live255.adapter.row.ProfileHeaderRowAdapter;
import com.elromex.live255.adapter.row.SimpleButtonRowAdapter;
import com.elromex.live255.adapter.row.SimpleTextRowAdapter;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.ProfileHeaderMenuItem;
import com.elromex.live255.model.SimpleMenuItem;

import java.util.Collection;

public class SomeoneProfileAdapter extends EnhancedArrayAdapter {

    /**
     * These values double as ListView view types, so they must stay within 0 to getViewTypeCount()
     * - 1.
     */
    private static final int VIEW_TYPE_SIMPLE_TEXT = 0;
    private static final int VIEW_TYPE_SIMPLE_BUTTON = 1;
    private static final int VIEW_TYPE_SIMPLE_PROFILEHEADER = 2;

    public SomeoneProfileAdapter(Context context) {
        super(context);
    }

    /**
     * Appends every element to the base class's backing list and then notifies the list, so
     * visible rows refresh with the new items.
     */
    public void addItems(Collection<?> object) {
        mObjects.addAll(object);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a brand-new row through newView rather than
        // recycling one.
        View v = newView(mContext, position, parent);
        bindView(v, mContext, position);
        return v;
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_SIMPLE_TEXT:
                SimpleTextRowAdapter.Holder holder1 = (SimpleTextRowAdapter.Holder)v.getTag();
                SimpleTextRowAdapter.bindView(v, holder1, (SimpleMenuItem)getItem(position), false);
                break;
            case VIEW_TYPE_SIMPLE_BUTTON:
                SimpleButtonRowAdapter.Holder holder2 = (SimpleButtonRowAdapter.Holder)v.getTag();
                SimpleButtonRowAdapter.bindView(v, holder2, (ButtonMenuItem)getItem(position));
                break;
            case VIEW_TYPE_SIMPLE_PROFILEHEADER:
                ProfileHeaderRowAdapter.Holder holder3 = (ProfileHeaderRowAdapter.Holder)v.getTag();
                // mDelegate is passed as it stands, so it is null here unless a caller has
                // assigned it before the list is drawn.
                ProfileHeaderRowAdapter.bindView(v, holder3, (ProfileHeaderMenuItem)getItem(position), false, mDelegate);
                break;
            default:
                SimpleButtonRowAdapter.Holder holder4 = (SimpleButtonRowAdapter.Holder)v.getTag();
                SimpleButtonRowAdapter.bindView(v, holder4, (ButtonMenuItem)getItem(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither a ButtonMenuItem nor a ProfileHeaderMenuItem counts as text, so
        // such items must be SimpleMenuItem for the casts in newView and bindView.
        int viewType = VIEW_TYPE_SIMPLE_TEXT;
        Object item = getItem(position);
        if (item instanceof ButtonMenuItem) {
            viewType = VIEW_TYPE_SIMPLE_BUTTON;
        } else if(item instanceof ProfileHeaderMenuItem) {
            viewType = VIEW_TYPE_SIMPLE_PROFILEHEADER;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three view type constants above, since ListView keeps one recycle pool
        // per type.
        return 3;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_SIMPLE_TEXT:
                // Text rows choose their layout from the item's position type, for example a top
                // item gets the top view. An unrecognised position type returns null.
                SimpleMenuItem sitem = (SimpleMenuItem)getItem(position);
                // position types: 0 top, 1 center, 2 bottom, 3 standalone
                switch(sitem.getPositionType()) {
                    case SimpleMenuItem.ITEM_POSITION_TYPE_TOP:
                        return SimpleTextRowAdapter.newTopView(context);
                    case SimpleMenuItem.ITEM_POSITION_TYPE_STANDALONE:
                        return SimpleTextRowAdapter.newStandaloneView(context);
                    case SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM:
                        return SimpleTextRowAdapter.newBottomView(context);
                    case SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE:
                        return SimpleTextRowAdapter.newView(context);
                    default:
                        return null;
                }
            case VIEW_TYPE_SIMPLE_BUTTON:
                return SimpleButtonRowAdapter.newView(context);
            case VIEW_TYPE_SIMPLE_PROFILEHEADER:
                return ProfileHeaderRowAdapter.newView(context);

            default:
                break;
        }
        return null;
    }

    /**
     * Lets the profile header row report avatar taps to the owning screen.
     */
    public interface SomeoneProfileAdapterDelegate {
        void clickAvatarImageView(ImageView avatarView);
    }

    /**
     * Read on each header bind, so setting it later affects only rows bound afterwards.
     */
    public SomeoneProfileAdapterDelegate mDelegate;
}
