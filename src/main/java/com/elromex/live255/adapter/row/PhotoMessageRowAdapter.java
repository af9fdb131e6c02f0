/*
 * Builds and fills conversation list rows for photo messages. getView keeps a recycled view only
 * when its root id matches the layout for the item's left or right alignment, and otherwise has
 * newPhotoMessageItemView inflate one and attach a Holder of its child views as the view's tag.
 * bindView expects that Holder and fills it: screen name, short creation time, a thumbnail sized
 * from the item and loaded through ConversationAdapter, avatar and custom-view listeners, and the
 * upload indicators. Every bind sets these views again, because a recycled row still shows the
 * previous message's state.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.PhotoMessageItem;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.NetworkImageView;

public class PhotoMessageRowAdapter {

	/**
	 * Caches the child views of one inflated row so binding skips repeated findViewById calls;
	 * bindView null-checks the avatar, screen name and upload views, so a layout may leave those
	 * out.
	 */
	public static class Holder {
		NetworkImageView	mAvatarView;

		TextView          	mScreenNameView;
		TextView			mCreateTimeView;
        View mCreateTimeLayoutView;


		NetworkImageView    mThumbnailView;
        View                mCustomView;

        ProgressBar         mUploadIndicator;
        ImageView           mUploadFailedMarker;
	}

    /**
     * Reuses convertView when it matches the item's alignment, otherwise inflates a new message view.
     */
	public static View getView(Context context, View convertView, PhotoMessageItem pItem) {
		View validateConvertView = convertView;
		// A new view is inflated when there is nothing to recycle or the recycled root id belongs
		// to the other alignment; e.g. a right-aligned item given a left-aligned row gets a fresh
		// right-aligned view, while an item with any other alignment keeps convertView unchanged.
		if (convertView == null || 
				(pItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight && convertView.getId() != R.id.conversation_photomessage_rightalign_id) ||
					(pItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft && convertView.getId() != R.id.conversation_photomessage_leftalign_id) ) {
			validateConvertView = newPhotoMessageItemView(pItem, context);
		}
		
		return validateConvertView;
	}
	
	/**
	 * Inflates a new photo message view for the item's alignment
	 */
	private static View newPhotoMessageItemView(PhotoMessageItem item, Context context) {
		// Only the Right and Left alignments select a layout, so the item must carry one of them
		// for the lookups below to have a view to search.
		View v = null;
		if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight) {
			v = LayoutInflater.from(context).inflate(R.layout.conversation_listview_photomessage_rightalign_item, null);
		} else if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft) {
			v = LayoutInflater.from(context).inflate(R.layout.conversation_listview_photomessage_leftalign_item, null);
		}
		
		Holder holder = new Holder();

		holder.mAvatarView = (NetworkImageView) v.findViewById(R.id.conversationAvatarImageView);
		holder.mScreenNameView = (TextView) v.findViewById(R.id.conversationScreenNameTextView);
		holder.mCreateTimeView = (TextView) v.findViewById(R.id.conversationMessageCreateTimeTextView);
        holder.mCreateTimeLayoutView = v.findViewById(R.id.creatTimeFramelayout);

		holder.mThumbnailView = (NetworkImageView) v.findViewById(R.id.conversationMessageThumbnailImageView);
        holder.mCustomView = v.findViewById(R.id.conversationCustomView);

        holder.mUploadIndicator = (ProgressBar) v.findViewById(R.id.conversationUploadIndicator);
        holder.mUploadFailedMarker = (ImageView) v.findViewById(R.id.conversationUploadFailedMarker);
		// The tag carries the Holder with the view through recycling, so the bindView caller can
		// reuse these lookups.
		v.setTag(holder);
		return v;
	}
    /**
     * Converts the item's thumbnail size through UIUtilities.getPixelValue, truncates to int, and
     * reassigns the params so the view lays out again; the cast requires the thumbnail's parent to
     * be a FrameLayout.
     */
    public static void resizeThumbnailImage(Holder holder, PhotoMessageItem item, Context context)
    {
        FrameLayout.LayoutParams imgViewParams = (FrameLayout.LayoutParams)holder.mThumbnailView.getLayoutParams() ;
        imgViewParams.width = (int)UIUtilities.getPixelValue(context, item.getThumbnailSize().x);
        imgViewParams.height = (int)UIUtilities.getPixelValue(context, item.getThumbnailSize().y);
        holder.mThumbnailView.setLayoutParams(imgViewParams);
    }
	
	/**
	 * Fills a row made by newPhotoMessageItemView; position and delegate are captured by the
	 * listeners set here, so each bind rewires them to the row's current message.
	 */
	public static void bindView(Holder holder, PhotoMessageItem item, Context context, final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
		if(holder.mScreenNameView != null) {
			holder.mScreenNameView.setText(item.getScreenName());
		}
		
		// getTime() is in milliseconds and the formatter receives whole seconds, e.g. 1,699,000 ms
		// becomes 1,699 after integer division.
		holder.mCreateTimeView.setText(TimelineUtils.makeShortDisplayTime(context, (item.getCreateDate().getTime()/1000)));
        // GONE also drops the time frame's space from the layout, and the visible case is set
        // explicitly because a recycled row may have hidden it.
        holder.mCreateTimeLayoutView.setVisibility(item.mHideCreateTime?View.GONE: View.VISIBLE);


        // Runs on every bind because a recycled view may still carry the previous photo's
        // dimensions.
        resizeThumbnailImage(holder, item, context);
        // Hands the view, URL, placeholder drawable and the item's PId and MId to
        // ConversationAdapter, which performs the load.
        ConversationAdapter.fetchThumbnailImage(context, item, item.getPId(), item.getMId(), holder.mThumbnailView, item.getThumbnailUrl(), R.drawable.timeline_photo_placeholder, false, 16);
		if(holder.mAvatarView != null) {
			ConversationAdapter.setAvatarViewListener(context,holder.mAvatarView,position,item, delegate);
		}

        // The long click goes through the shared ConversationAdapter helper, while the plain click
        // below is set here; both report the position captured at this bind.
        ConversationAdapter.setCustomviewLongClickListener(context, holder.mCustomView, position, delegate);
        holder.mCustomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // With no delegate the tap is ignored.
                if(delegate != null) {
                    delegate.clickPhotoButton(position);
                }
			}
		});

        // Only layouts with both upload views show state: Uploading shows the spinner, Failed
        // shows the marker, Normal hides both; any other state leaves both views as the last bind
        // set them, and INVISIBLE keeps their space.
        if(holder.mUploadFailedMarker != null && holder.mUploadIndicator != null) {
            switch (item.mItemState) {
                case MessageState_Uploading:
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.VISIBLE);
                    break;
                case MessageState_Normal:
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                    break;
                case MessageState_Failed:
                    holder.mUploadFailedMarker.setVisibility(View.VISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
	}
}
