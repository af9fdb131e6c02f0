/*
 * Builds and binds the grid cells for the add and delete function buttons of a group member grid.
 * getView inflates a cell only when no recycled view is given, and stores a Holder with the cell's
 * image and clickable area in the view's tag. bindView later reads that Holder, sends clicks to a
 * GroupPerViewAdapter.ClickGroupPerViewListener according to the button type, sets and sizes the
 * icon, and hides the whole cell while editing.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elromex.live255.R;
import com.elromex.live255.widget.NetworkImageView;

public class GroupPerFuncAdapter {
    /**
     * Describes one function cell: its button type, which is compared with the FuncButtonType
     * codes on click, the drawable it shows, and whether the grid is in edit mode, which hides the
     * cell.
     */
    public static class GroupPerViewFuncItem {
       private int mResourceId;
       private int mButtonType;
       private Boolean mIsEdting;
       
       public GroupPerViewFuncItem(int buttonType, Boolean isEdting, int resourceId) {
           this.mButtonType=buttonType;
           mIsEdting=isEdting;
           mResourceId=resourceId;
       }
        public int getResourceId() {
        return mResourceId;
    }
       public void setButtonType(int i) {
           this.mButtonType = i;
       }
       public int getButtonType() {
           return mButtonType;
       }
       public void setEditAble(Boolean isEdit) {
           mIsEdting = isEdit;
       }
       public Boolean getEditAble() {
           return mIsEdting;
       }
    }
    /**
     * View references found once at inflation and kept in the cell's tag, so each rebind reuses
     * them instead of looking them up again.
     */
    public static class Holder {
        NetworkImageView mImageView;
        View mCustomView;
    }
    
    /**
     * Button type codes; with any other value a click on the cell does nothing.
     */
    public static class FuncButtonType {
        public static final int BUTTON_TYPE_ADD = 999;
        public static final int BUTTON_TYPE_DELETE = 1000;
    }
    
    /**
     * A non-null convertView is returned unchanged, and only null causes inflation; bindView must
     * still follow so the item's state is shown.
     */
    public static View getView(Context context, View convertView, GroupPerFuncAdapter.GroupPerViewFuncItem item) {
        
        View view = convertView;
        if (view == null) {
            view = newGroupPerFuncView(context,item);
        }
        return view;
    }
    
    /**
     * Sizes the icon to about a quarter of the screen width. For a 1080-pixel screen, (1080-20)/4
     * = 265, which gives 245 wide by 250 high. The 30-pixel top padding is twice the normal cell's
     * 15.
     */
    private static void resizeLayout(NetworkImageView imageView, Context context) {
        WindowManager win = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = win.getDefaultDisplay().getWidth(); 
        
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = (screenWidth - 20) / 4 - 20;
        lp.height = (screenWidth - 20) / 4 - 15;
        imageView.setLayoutParams(lp);
        imageView.setPadding(10, 30, 10, 0);
    }
    /**
     * Expects a Holder made by newGroupPerFuncView, which is read from the view's tag.
     */
    public static void bindView(Holder holder, GroupPerViewFuncItem item, Context context, final GroupPerViewAdapter.ClickGroupPerViewListener delegate) {
        if (holder.mCustomView != null) {
            holder.mCustomView.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View view) {
                    // The type is read when the click happens, not at bind time, so a later
                    // setButtonType changes what this same listener does.
                    if (item.getButtonType() == FuncButtonType.BUTTON_TYPE_ADD) {
                        delegate.clickFuncAddBuddyView();
                    }
                    else if (item.getButtonType() == FuncButtonType.BUTTON_TYPE_DELETE) {
                        delegate.clickFuncDeleteBuddyView();
                    }
                    
                }
            });
            
            
        }
        
        if (holder.mImageView != null) {
            holder.mImageView.setImageResource(item.getResourceId());
            resizeLayout(holder.mImageView,context);
        }
        // In edit mode both the click area and the icon are hidden, so the cell shows nothing.
        if (item.getEditAble() == true) {
            holder.mCustomView.setVisibility(View.GONE);
            holder.mImageView.setVisibility(View.GONE);
        }
        else {
            holder.mCustomView.setVisibility(View.VISIBLE);
            holder.mImageView.setVisibility(View.VISIBLE);
        }
    }
    
    private static View newGroupPerFuncView(Context context, GroupPerViewFuncItem item) {
        
        LayoutInflater li = LayoutInflater.from(context);
        View groupPerFuncView = li.inflate(R.layout.group_per_view_func,null);
        
        Holder holder = new Holder();
        holder.mCustomView = groupPerFuncView.findViewById(R.id.group_component_func_view);
        holder.mImageView = (NetworkImageView) groupPerFuncView.findViewById(R.id.group_func_imageView);
        // GroupPerViewAdapter casts this tag back to a Holder when it binds the cell.
        groupPerFuncView.setTag(holder);
        return groupPerFuncView;
    }
}
