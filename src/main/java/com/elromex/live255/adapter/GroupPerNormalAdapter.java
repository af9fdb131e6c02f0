/*
 * Builds and binds the member cells of a group grid; each cell shows a contact's avatar, screen
 * name and delete mark. A cell is inflated once, with a Holder in its tag. bindView fills the cell
 * from a GroupPerViewNormalItem and passes clicks on the cell and on the delete mark to the
 * ClickGroupPerViewListener, together with the row position. Avatars come from a cache when one is
 * present. Otherwise a default avatar chosen from the numeric contact id is shown while
 * TimelineUtils loads the image, and the loaded bitmap is applied only if the view still holds the
 * same URL.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

public class GroupPerNormalAdapter {
    /**
     * Data for one member cell; mIsEdit decides whether the delete mark is shown.
     */
    public static class GroupPerViewNormalItem {
        
        private String mAvartar;
        private String mScreenName;
        private String mContactId;
        private Boolean mIsEdit;
        
        public GroupPerViewNormalItem(
                String AvartarImage, String ScreenName, String ContactId, Boolean isEdit)
        {
            this.mAvartar = AvartarImage;
            this.mScreenName = ScreenName;
            this.mContactId = ContactId;
            this.mIsEdit = isEdit;
        }
        public String getAvartar() {
            return this.mAvartar;
        }
        public void setAvartar(String url) {
            mAvartar = url;
        }
        
        public String getScreenName() {
            return this.mScreenName;
        }
        public void setScreenName(String screenName) {
            mScreenName = screenName;
        }
        
        public String getContactId() {
            return this.mContactId;
        }
        public void setContactId(String contactId) {
            mContactId = contactId;
        }
        public void setEditAble(Boolean isEdit) {
            this.mIsEdit = isEdit;
        }
        public Boolean getEditAble() {
            return this.mIsEdit;
        }
    }
    
    /**
     * View references found at inflation and kept in the cell's tag, so each rebind reuses them.
     */
    public static class Holder {
        NetworkImageView mImageView;
        TextView mScreenNameView;
        ImageButton mMarkDeleteView;
        View mCustomView;
    }
    
    /**
     * A non-null convertView is returned as it is; only null causes a new view to be inflated.
     */
    public static View getView(Context context, View convertView, GroupPerNormalAdapter.GroupPerViewNormalItem item) {
        
        View view = convertView;
        if (view == null) {
            view = newGroupPerNormalView(context, item);
        }
        return view;
    }
    
    private static View newGroupPerNormalView(Context context, GroupPerViewNormalItem item) {
       
        LayoutInflater li = LayoutInflater.from(context);
        View groupPerNormalView = li.inflate(R.layout.group_person_info_button, null);
        Holder holder = new Holder();
        holder.mCustomView = groupPerNormalView.findViewById(R.id.group_per_normal_view);
        holder.mImageView = (NetworkImageView) groupPerNormalView.findViewById(R.id.buddyImageView);
        holder.mMarkDeleteView = (ImageButton) groupPerNormalView.findViewById(R.id.deleteButton);
        holder.mScreenNameView = (TextView) groupPerNormalView.findViewById(R.id.screenName);
        groupPerNormalView.setTag(holder);
        return groupPerNormalView;
    }
    
    /**
     * Listeners are set again on every bind and capture positon as given, so a click reports the
     * position from the latest bind of this view.
     */
    public static void bindView(Holder holder, GroupPerViewNormalItem item, Context context, final GroupPerViewAdapter.ClickGroupPerViewListener delegate,final int positon) {
        if (holder.mScreenNameView != null) {
            holder.mScreenNameView.setText(item.getScreenName());
        }
        if (holder.mImageView != null) {
            // The avatar is drawn at the same quarter-width size that resizeLayout then applies to
            // the view.
            fetchAvartarImage(context, item.getContactId(), item.getAvartar(), holder.mImageView);
            resizeLayout(holder.mImageView, context);
        }
        if (holder.mMarkDeleteView != null) {
            holder.mMarkDeleteView.setImageResource(R.drawable.mark_will_delete_button);
            holder.mMarkDeleteView.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View view) {
                    delegate.clickMarkDeleteView(positon);
                    
                }
            });
            // The delete mark is shown only while the item is in edit mode.
            if (item.getEditAble() == false) {
                holder.mMarkDeleteView.setVisibility(View.GONE);
            }else {
                holder.mMarkDeleteView.setVisibility(View.VISIBLE);
            }

        }
        if (holder.mCustomView != null) {
            holder.mCustomView.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View arg0) {
                    delegate.clickNormalBuddyView(positon);
                    
                }
            });
        }
        
    }
    
    /**
     * Sizing matches the function cells, but with 15 pixels of top padding. For a 720-pixel
     * screen, (720-20)/4 = 175, which gives 155 wide by 160 high.
     */
    private static void resizeLayout(NetworkImageView imageView, Context context) {
        WindowManager win = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = win.getDefaultDisplay().getWidth(); 
        
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = (screenWidth - 20) / 4 - 20;
        lp.height = (screenWidth - 20) / 4 - 15;
        imageView.setLayoutParams(lp);
        imageView.setPadding(10, 15, 10, 0);
    }
    /**
     * Puts an avatar into the view at the cell's size, with corners rounded at radius 14 in each
     * case.
     */
    private static void fetchAvartarImage(final Context context, String id, final String imageUrl, final NetworkImageView imageView) {
        final String uid = id;
        // The URL is stored on the view first, so the asynchronous callback below can tell whether
        // the view has since been bound to another contact.
        imageView.setImageUrl(imageUrl); 
        WindowManager win = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = win.getDefaultDisplay().getWidth(); 
        final int width = (screenWidth - 20) / 4 - 20;
        final int height = (screenWidth - 20) / 4 - 15;
        
        // A cached bitmap is used directly, and no network load is started.
        Bitmap avatarImage = TimelineUtils.cachedAvatar(imageUrl, uid);
        if (avatarImage != null) {
        imageView.setImageBitmap(
                ImageUtil.getRoundedBitmap(ImageUtil.createScaleBitmap(width, height,
                        avatarImage), 14f));
        } 
        else {
            // The contact id must parse as an integer here, or Integer.valueOf throws
            // NumberFormatException.
            Bitmap defaultAvatarBitmap = ImageUtil.getDefaultAvatar(Integer
                    .valueOf(uid));
         // Change the size of the default avatar
            Bitmap tempBitmap = ImageUtil.createScaleBitmap(width, height, defaultAvatarBitmap);
            
            imageView.setImageBitmap(
                    ImageUtil.getRoundedBitmap(tempBitmap, 14f));
            // Starts loading the real avatar; the default avatar stays visible until it arrives.
            TimelineUtils.loadAvatarImage(imageUrl, uid, new TimelineUtils.NetImageHandler() {

                public void onSuccess(Bitmap bitmap) {
                    // Skip if the view has been rebound to another avatar meanwhile
                    if (imageUrl.equals(imageView.getImageUrl())) {
                        imageView.setImageBitmap(
                                ImageUtil.getRoundedBitmap(ImageUtil.createScaleBitmap(width, height, bitmap), 14f));
                    }
                }


                // On failure nothing is changed, so the default avatar drawn above remains.
                public void onFailure(int errorCode) {
                   
                }
            });
        }
    }
}
