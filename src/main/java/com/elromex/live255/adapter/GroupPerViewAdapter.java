/*
 * Feeds a grid of group members followed by function buttons, joining two lists into one position
 * range. Positions below the member count map to member items and the rest map to function items,
 * and getItemViewType picks the type from the item's class. getView inflates through the per-type
 * helper only when convertView is null and always rebinds. Clicks are reported to the shared
 * ClickGroupPerViewListener.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class GroupPerViewAdapter extends BaseAdapter {
    
    /**
     * Both lists are the caller's own instances, assigned directly, so the caller's changes show
     * up after notifyDataSetChanged.
     */
    private ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem> mNormalButtonItemList;
    private ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem> mFuncButtonItemList;
    private Context mContext;
    private ClickGroupPerViewListener mListener;
    public static final int TYPE_NORMAL_BUTTON = 0;
    public static final int TYPE_FUNC_BUTTON = 1;
    
    /**
     * Callbacks for the grid. Member callbacks carry the combined position, which equals the
     * member index because members come first.
     */
    public interface ClickGroupPerViewListener {
        public  void clickMarkDeleteView(int position);
        public void clickNormalBuddyView(int position);
        public void clickFuncAddBuddyView();
        public void clickFuncDeleteBuddyView();
    }
    
    
    public GroupPerViewAdapter(Context context, ClickGroupPerViewListener listener,
            ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem> normalButtonItemList,
            ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem> funcButtonItemList
            ) 
    {
        mContext = context;
        mListener = listener;
        mNormalButtonItemList = normalButtonItemList;
        mFuncButtonItemList = funcButtonItemList;
        
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
        if (view == null) {
            view = newView(mContext, position, parent);
        }
        bindView(view, mContext, position);
        return view;
    }
	
	/**
	 * The helpers get null as convertView, so each call inflates a fresh view of the right type.
	 */
	private View newView(Context context, int position, ViewGroup parent) {
	    View view = null;
	    final Object object = getItem(position);
	    switch (getItemViewType(position)) {
	    case TYPE_NORMAL_BUTTON:
	        view = GroupPerNormalAdapter.getView(mContext, null,(GroupPerNormalAdapter.GroupPerViewNormalItem) object);
	        break;
	    case TYPE_FUNC_BUTTON:
	        view = GroupPerFuncAdapter.getView(mContext, null,(GroupPerFuncAdapter.GroupPerViewFuncItem) object);
	        break;
	    default:
	        break;
	    }
	    
	    return view;
	}
	
	 private void bindView(View v, Context context, final int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_NORMAL_BUTTON:
                GroupPerNormalAdapter.Holder normalButtonHolder = (GroupPerNormalAdapter.Holder) v.getTag();
                final GroupPerNormalAdapter.GroupPerViewNormalItem normalButtonItem = mNormalButtonItemList.get(position);
                GroupPerNormalAdapter.bindView(normalButtonHolder, normalButtonItem, mContext, mListener, position);
                break;

            case TYPE_FUNC_BUTTON:
                GroupPerFuncAdapter.Holder funcButtonHolder = (GroupPerFuncAdapter.Holder) v.getTag();
                // Function items follow the members, so with 3 members, position 5 maps to
                // function index 2.
                final GroupPerFuncAdapter.GroupPerViewFuncItem funcButtonItem = mFuncButtonItemList.get(position-mNormalButtonItemList.size());
                GroupPerFuncAdapter.bindView(funcButtonHolder, funcButtonItem, mContext, mListener);
            default:
                break;
            
        }
    }
    public int getCount() {
        
        // Members first, then function buttons.
        return mFuncButtonItemList.size()+mNormalButtonItemList.size();
    }

	public Object getItem(int position) {
		// Positions 0 to member count minus one return members, and later positions index into the
		// function list. A position at or past getCount throws from ArrayList.get.
		Object object = position < mNormalButtonItemList.size() ? mNormalButtonItemList.get(position) : mFuncButtonItemList.get(position - mNormalButtonItemList.size());
         
         return object;
    }

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Must cover the two codes, 0 and 1, that getItemViewType returns.
	 */
	public int getViewTypeCount() {
            return 2;
    }
    
    public int getItemViewType(int position) {
        final Object object = getItem(position);
        return object instanceof GroupPerNormalAdapter.GroupPerViewNormalItem ? TYPE_NORMAL_BUTTON : TYPE_FUNC_BUTTON;
        
    }
}
