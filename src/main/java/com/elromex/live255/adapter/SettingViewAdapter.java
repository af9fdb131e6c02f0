/*
 * Settings-style list over a mixed list of menu objects held by EnhancedArrayAdapter.
 * getItemViewType classifies each item by its class. newView builds the matching row through a
 * static row helper, and bindView fills it using the Holder that helper stored in the view's tag.
 * getView builds and binds a fresh view on every call, so a view always pairs with its own item's
 * type. The avatar delegate and the dialog flag are passed to image-text rows, and the switch
 * delegate to switch rows.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elromex.live255.adapter.row.CompositeImageTextRowAdapter;
import com.elromex.live255.adapter.row.SimpleButtonRowAdapter;
import com.elromex.live255.adapter.row.SimpleHeaderRowAdapter;
import com.elromex.live255.adapter.row.SimpleSwitchRowAdapter;
import com.elromex.live255.adapter.row.SimpleTextRowAdapter;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.GroupingHeader;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;

import java.util.Collection;

public class SettingViewAdapter extends EnhancedArrayAdapter
{
    /**
     * Passed to CompositeImageTextRowAdapter.bindView for the avatar image on image-text rows.
     */
    public interface UserProfileAdapterDelegate
    {
        public void clickAvatarImageView(ImageView avatarImageView);
    }

    private UserProfileAdapterDelegate mDelegate;
    /**
     * Type ids 0–4, which match getViewTypeCount's 5.
     */
    private static final int VIEW_TYPE_SIMPLE_TEXT   = 1;       // SimpleMenuItem

    private static final int VIEW_TYPE_HEADER        = 0;  // GroupingHeader
    private static final int VIEW_TYPE_COMPOSITE_IMAGE_TEXT   = 2;  // ImageTextMenuItem
    private static final int VIEW_TYPE_SIMPLE_BUTTON = 3;  // ButtonMenuItem

    private static final int VIEW_TYPE_SIMPLE_SWITCH = 4;  // SimpleSwitchMenuItem

    /**
     * Passed to the simple text and image-text row binders; switch rows always receive false
     * instead.
     */
    private boolean mShowDialogView = false;

    public SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate mSwitchRowAdapterDelegate;

    public SettingViewAdapter(Context context)
    {
        super(context);
    }

    public void setUserProfileAdapterDelegate(UserProfileAdapterDelegate delegate)
    {
    	mDelegate = delegate;
   	}
    
    public void setSimpleSwitchRowAdapterDelegate(SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate delegate)
    {
        mSwitchRowAdapterDelegate = delegate;
    }

    /**
     * Appends in the collection's order and refreshes the list at once.
     */
    public void addItems(Collection<?> items)
    {
        mObjects.addAll(items);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored, so every row is inflated anew and never carries a Holder left
        // over from another type.
        View view = newView(mContext, position, parent);
        bindView(view, mContext, position);

        return view;
    }

    protected void bindView(View v, Context context, int position)
    {
        // Each branch casts the tag to the Holder that the matching newView helper is expected to
        // have set, so the type from newView and bindView must agree.
        final int type = getItemViewType(position);

        switch (type)
        {
            case VIEW_TYPE_HEADER:
            {
                SimpleHeaderRowAdapter.Holder holder = (SimpleHeaderRowAdapter.Holder) v.getTag();

                SimpleHeaderRowAdapter.bindView(holder, (GroupingHeader) getItem(position));
                break;
            }

            case VIEW_TYPE_SIMPLE_BUTTON:
            {
                SimpleButtonRowAdapter.Holder holder = (SimpleButtonRowAdapter.Holder)v.getTag();
                SimpleButtonRowAdapter.bindView(v, holder, (ButtonMenuItem)getItem(position));
                break;
            }

            case VIEW_TYPE_COMPOSITE_IMAGE_TEXT:
            {
                CompositeImageTextRowAdapter.Holder holder = (CompositeImageTextRowAdapter.Holder)v.getTag();
                CompositeImageTextRowAdapter.bindView(v, holder, (ImageTextMenuItem)getItem(position), mShowDialogView, mDelegate);
                break;
            }

            case VIEW_TYPE_SIMPLE_SWITCH:
            {
                SimpleSwitchRowAdapter.Holder holder = (SimpleSwitchRowAdapter.Holder)v.getTag();
                SimpleSwitchRowAdapter.bindView(v, holder, (SimpleSwitchMenuItem)getItem(position), false, mSwitchRowAdapterDelegate, position);
                break;
            }

            // Covers VIEW_TYPE_SIMPLE_TEXT, so the item here is cast to SimpleMenuItem.
            default:
            {
                SimpleTextRowAdapter.Holder holder = (SimpleTextRowAdapter.Holder) v.getTag();

                SimpleTextRowAdapter.bindView(v, holder, (SimpleMenuItem) getItem(position), mShowDialogView);
                break;
            }
        }
    }

    public int getItemViewType(int position)
    {
        final Object item = getItem(position);

        // Checks run in this order and the first match wins; any object of none of these classes
        // counts as simple text.
        return item instanceof GroupingHeader ? VIEW_TYPE_HEADER :
               item instanceof ImageTextMenuItem ? VIEW_TYPE_COMPOSITE_IMAGE_TEXT :
               item instanceof ButtonMenuItem ? VIEW_TYPE_SIMPLE_BUTTON :
               item instanceof SimpleSwitchMenuItem ? VIEW_TYPE_SIMPLE_SWITCH :
               VIEW_TYPE_SIMPLE_TEXT;
    }

    public int getViewTypeCount()
    {
        return 5;
    }

    protected View newView(Context context, int position, ViewGroup parent)
    {
        View view = null;

        switch (getItemViewType(position))
        {
            case VIEW_TYPE_SIMPLE_TEXT:
                SimpleMenuItem sitem = (SimpleMenuItem)getItem(position);
                // Selects a row layout by the item's place in its group; a value matching none of
                // the four constants leaves view null.
                int positionType = sitem.getPositionType();
                // 0: top, 1: center, 2: bottom, 3: standalone
                switch(positionType) {
                    case SimpleMenuItem.ITEM_POSITION_TYPE_TOP:
                        view = SimpleTextRowAdapter.newTopView(context);
                        break;
                    case SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE:
                        view = SimpleTextRowAdapter.newView(context);
                        break;
                    case SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM:
                        view = SimpleTextRowAdapter.newBottomView(context);
                        break;
                    case SimpleMenuItem.ITEM_POSITION_TYPE_STANDALONE:
                        view = SimpleTextRowAdapter.newStandaloneView(context);
                        break;
                }
                break;

            case VIEW_TYPE_HEADER:
                view = SimpleHeaderRowAdapter.newView(context);
                break;

            case VIEW_TYPE_SIMPLE_BUTTON:
                view = SimpleButtonRowAdapter.newView(context);
                break;

            case VIEW_TYPE_COMPOSITE_IMAGE_TEXT:
                view = CompositeImageTextRowAdapter.newView(context);
                break;

            case VIEW_TYPE_SIMPLE_SWITCH:
                // Every position type builds the same switch row.
                view = SimpleSwitchRowAdapter.newView(context, 4);
                break;
        }

        return view;
    }
    
    /**
     * Only affects rows bound later; it does not call notifyDataSetChanged.
     */
    public void showDialogView(boolean value) {
        mShowDialogView = value;
    }
}
