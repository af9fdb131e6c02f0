/*
 * Builds and fills chat rows that show a card message. getView reuses the given view only when its
 * root id matches the layout for the item's alignment; otherwise it inflates a left- or
 * right-aligned layout and keeps a Holder of its subviews as the tag. getView does not bind, so
 * the caller reads the Holder from the tag and passes it to bindView. bindView sets sender, time,
 * card title, detail and thumbnail, wires avatar, long-press and tap handlers through
 * ConversationAdapter and the delegate, and shows upload progress or failure.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.CardMessageItem;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

public class CardMessageRowAdapter {
	public static class Holder {
		NetworkImageView mAvatarView;
		TextView mScreenNameView;
		TextView mCreateTimeView;
		View mCreateTimeLayoutView;
		NetworkImageView mCardThumbnailView;
		TextView mCardTitleTextView;
		TextView mCardDetailTitleTextView;
		ProgressBar mUploadIndicator;
		ImageView mUploadFailedMarker;
		View mCustomView;
	}
	
	/**
	 * The layout is chosen by alignment, and its subviews are looked up once and stored in the
	 * view's tag.
	 */
	private static View newCardMessageItemView(CardMessageItem item, Context context) {
		View convertView = null;
		if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight) {
			convertView = LayoutInflater.from(context).inflate(R.layout.conversation_listview_cardmessage_rightalign_item, null);
		} else if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft) {
			convertView = LayoutInflater.from(context).inflate(R.layout.conversation_listview_cardmessage_leftalign_item, null);
		}
		Holder holder = new Holder();
		holder.mAvatarView = (NetworkImageView) convertView.findViewById(R.id.conversationAvatarImageView);
		holder.mScreenNameView = (TextView) convertView.findViewById(R.id.conversationScreenNameTextView);
		holder.mCreateTimeView = (TextView) convertView.findViewById(R.id.conversationMessageCreateTimeTextView);
		holder.mCreateTimeLayoutView = convertView.findViewById(R.id.creatTimeFramelayout);
		holder.mCardThumbnailView = (NetworkImageView) convertView.findViewById(R.id.conversationMessageThumbnailImageView);
		holder.mCardTitleTextView = (TextView) convertView.findViewById(R.id.conversationCardTitleTextView);
		holder.mCardDetailTitleTextView = (TextView) convertView.findViewById(R.id.conversationCardDetailTextView);
		holder.mCustomView = convertView.findViewById(R.id.conversationCustomView);
		holder.mUploadIndicator = (ProgressBar) convertView.findViewById(R.id.conversationUploadIndicator);
		holder.mUploadFailedMarker = (ImageView) convertView.findViewById(R.id.conversationUploadFailedMarker);
		convertView.setTag(holder);
		
		return convertView;
	}
	
	public static void bindView(Holder holder, final CardMessageItem item, final Context context, 
			final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
		// Name, avatar and upload views are null-checked because a layout may lack them and
		// findViewById then gave null; the other views are used without a check.
		if(holder.mScreenNameView != null)
		{
			holder.mScreenNameView.setText(item.getScreenName());
		}

		// The create date is passed in seconds: the millisecond value is divided by 1000, so 90500
		// ms becomes 90.
		holder.mCreateTimeView.setText(TimelineUtils.makeShortDisplayTime(context, item.getCreateDate().getTime()/1000));
		holder.mCreateTimeLayoutView.setVisibility(item.mHideCreateTime?View.GONE:View.VISIBLE);
		
		holder.mCardTitleTextView.setText(item.getCardTitle());
		holder.mCardDetailTitleTextView.setText(item.getCardDetail());
		
		TimelineUtils.setAvatarImageView(Integer.valueOf(item.getCardUId()), item.getThumbnailUrl(), holder.mCardThumbnailView);
		
		if (holder.mAvatarView != null) {
			ConversationAdapter.setAvatarViewListener(context, holder.mAvatarView, position, item, delegate);
		}
		ConversationAdapter.setCustomviewLongClickListener(context, holder.mCustomView, position, delegate);
		// A tap on the card body reports the row position to the delegate, if there is one.
		holder.mCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(delegate != null)
				{
					delegate.clickCardButton(position);
				}						
			}
		});
		
		if(holder.mUploadFailedMarker != null && holder.mUploadIndicator != null)
		{
			// Uploading shows the spinner, Failed shows the marker, and Normal shows neither;
			// INVISIBLE keeps their space. Any other state leaves visibility as the previous
			// binding set it.
			switch (item.mItemState) {
			case MessageState_Uploading:
				holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
				holder.mUploadIndicator.setVisibility(View.VISIBLE);
				break;
			case MessageState_Failed:
				holder.mUploadFailedMarker.setVisibility(View.VISIBLE);
				holder.mUploadIndicator.setVisibility(View.INVISIBLE);
				break;
			case MessageState_Normal:
				holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
				holder.mUploadIndicator.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}

	public static View getView(Context context, View convertView, CardMessageItem tItem) {
		View resultConverView = convertView;
        // Reuse needs the old view's root id to match the alignment. For example, a left-aligned
        // view handed in for a right-aligned item fails the check, and a fresh view is inflated.
        if(resultConverView == null || 
      (tItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight && convertView.getId()!=R.id.conversation_cardmessage_rightalign_id ) ||
      (tItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft && convertView.getId()!=R.id.conversation_cardmessage_leftalign_id)){
        	//不能重用时新建 View
        	resultConverView = newCardMessageItemView(tItem, context);;
        }
        return resultConverView;
	}
}
