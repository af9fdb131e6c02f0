/*
 * Lists a conversation's participant settings as a mix of a member grid, switch rows and title
 * rows, all drawn from one object list held by EnhancedArrayAdapter. getItemViewType picks the row
 * type from the item's class, and anything that is neither a GridViewMenuItem nor a
 * SimpleSwitchMenuItem is treated as a title. newView builds a row through the matching row helper
 * only when no recycled view is given. bindView fills the row every time and passes switch changes
 * to mDelegate with the row position.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elromex.live255.adapter.row.SimpleSwitchRowAdapter;
import com.elromex.live255.adapter.row.SimpleTextRowAdapter;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;

import java.util.Collection;

public class ManagerConversationParticipantAdapter extends EnhancedArrayAdapter {
    private static final int VIEW_TYPE_GRIDVIEW = 0;
    private static final int VIEW_TYPE_SWITCH_VIEW = 1;
    private static final int VIEW_TYPE_TITLE_VIEW = 2;
    
    /**
     * Receives switch toggles from the switch rows; bindView passes it to SimpleSwitchRowAdapter
     * along with the row position.
     */
    public SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate mDelegate;
    
    public ManagerConversationParticipantAdapter(Context context, SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate delegate) {
        super(context); 
        this.mDelegate = delegate;
    }
    
    /**
     * Items of any type may be added, and each item's class decides which row type it is shown
     * with.
     */
    public void addItems(Collection<?> objects) {
        
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(mContext, position, parent);
        }
        bindView(view, mContext, position);
        return view;
    }
    
    @Override
    protected void bindView(View v, Context context, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
        case VIEW_TYPE_GRIDVIEW:
            GroupGridViewAdapter.Holder gridViewHolder = (GroupGridViewAdapter.Holder) v.getTag();
            GridViewMenuItem gridViewItem = (GridViewMenuItem) getItem(position);
            GroupGridViewAdapter.bindView(v, gridViewHolder, gridViewItem);
            break;
        case VIEW_TYPE_SWITCH_VIEW:
            SimpleSwitchRowAdapter.Holder switchViewHolder = (SimpleSwitchRowAdapter.Holder) v.getTag();
            SimpleSwitchMenuItem switchViewItem = (SimpleSwitchMenuItem) getItem(position);
            SimpleSwitchRowAdapter.bindView(v, switchViewHolder, switchViewItem, false, mDelegate, position);
            break;
        case VIEW_TYPE_TITLE_VIEW:
            SimpleTextRowAdapter.Holder titleViewHolder = (SimpleTextRowAdapter.Holder) v.getTag();
        SimpleMenuItem titleViewitem = (SimpleMenuItem) getItem(position);
        SimpleTextRowAdapter.bindView(v, titleViewHolder, titleViewitem, false);
        default:
            break;
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        final Object object = getItem(position);
        // Title is the fallback type, so title rows are expected to hold SimpleMenuItem objects,
        // as the cast in bindView requires.
        return object instanceof GridViewMenuItem ? VIEW_TYPE_GRIDVIEW : (object instanceof SimpleSwitchMenuItem ? VIEW_TYPE_SWITCH_VIEW : VIEW_TYPE_TITLE_VIEW);
        
    }
    
    @Override
    public int getViewTypeCount() {
        // Three, matching the codes 0 to 2 declared above.
        return 3;
    }
    
    protected View newView(Context context, int position, ViewGroup parent) {
        
        View view = null;
        
        switch (getItemViewType(position)) {
            case VIEW_TYPE_GRIDVIEW:
                view = GroupGridViewAdapter.newView(context, getItem(position));
                break;
            case VIEW_TYPE_SWITCH_VIEW:
                Object object = getItem(position);
                if (object instanceof SimpleSwitchMenuItem) {
                    SimpleSwitchMenuItem switchMenuItem = (SimpleSwitchMenuItem) object;
                    // The item's position type decides which switch row layout is inflated.
                    view = SimpleSwitchRowAdapter.newView(context, switchMenuItem.getPositionType());
                }
                break;
            case VIEW_TYPE_TITLE_VIEW:
                // Title rows use SimpleTextRowAdapter's bottom view layout.
                view = SimpleTextRowAdapter.newBottomView(context);
            default:
                break;
        }
        return view;
        
    }
}
