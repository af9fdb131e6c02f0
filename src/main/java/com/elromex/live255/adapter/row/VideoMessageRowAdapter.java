/*
 * Builds and fills conversation list rows for video messages. getView returns the recycled row
 * when its root id matches the item's left or right alignment; otherwise it inflates the matching
 * layout and stores a Holder of its child views as the row's tag. Callers then read that tag and
 * pass it to bindView. bindView sets the name, time, thumbnail size and image, click handlers,
 * duration, upload state and new-message marker from the item. When the item has no known
 * duration, bindView starts an asynchronous playlist request. Its callback writes the duration
 * back into the item, and into the label only while the row still shows that item.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.VideoMessageItem;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.M3u8DurationUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.NetworkImageView;

import org.json.JSONObject;

public class VideoMessageRowAdapter {
	
    final static String TAG = VideoMessageRowAdapter.class.getSimpleName();
    
    /**
     * Child views of one inflated row, cached in the row's tag so that rebinding skips
     * findViewById. The screen name, avatar, upload views and new-message indicator may be null
     * when a layout lacks them, and bindView checks each of those before use.
     */
    public static class Holder {
        NetworkImageView mAvatarView;
        TextView mScreenNameView;
        TextView mCreateTimeView;
        View mCreateTimeLayoutView;
        NetworkImageView mThumbnailView;
        TextView mDurationView;
        View mCustomView;
        ProgressBar mUploadIndicator;
        ImageView mUploadFailedMarker;
        View mNewMessageIndicatorView;
    }
    
    /**
     * Each alignment has its own layout, identified by the root view id, so a convert view is
     * reused only when its id matches. For example, a right-aligned item given a recycled
     * left-aligned row gets a fresh inflation. The view is returned unbound.
     */
    public static View getView(Context context, View convertView, VideoMessageItem vItem) {
    	View view = convertView;
        if (view == null
                || (vItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight && convertView.getId() != R.id.conversation_videomessage_rightalign_id)
                || (vItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft && convertView.getId() != R.id.conversation_videomessage_leftalign_id)
                ) {
        	view = newVideoMessageItemView(vItem,context);
        }
        
        return view;
    }
    
    private static View newVideoMessageItemView(VideoMessageItem item,Context context) {
    	View view = null;
        if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight) {
        	view = LayoutInflater.from(context).inflate(R.layout.conversation_listview_videomessage_rightalign_item, null);
        } else if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft) {
        	view = LayoutInflater.from(context).inflate(R.layout.conversation_listview_videomessage_leftalign_item, null);
        }
        
        Holder holder = new Holder();
        holder.mAvatarView = (NetworkImageView) view.findViewById(R.id.conversationAvatarImageView);
        holder.mScreenNameView = (TextView) view.findViewById(R.id.conversationScreenNameTextView);
        holder.mCreateTimeView = (TextView) view.findViewById(R.id.conversationMessageCreateTimeTextView);
        holder.mCreateTimeLayoutView = view.findViewById(R.id.creatTimeFramelayout);
        holder.mThumbnailView = (NetworkImageView) view.findViewById(R.id.conversationMessageThumbnailImageView);
        holder.mDurationView = (TextView) view.findViewById(R.id.conversationMessageDuration);
        holder.mCustomView = view.findViewById(R.id.conversationCustomView);
        holder.mUploadIndicator = (ProgressBar) view.findViewById(R.id.conversationUploadIndicator);
        holder.mUploadFailedMarker = (ImageView) view.findViewById(R.id.conversationUploadFailedMarker);
        holder.mNewMessageIndicatorView = view.findViewById(R.id.conversationNewMessageIndicatorView);
        // The holder must be attached here because getView's reuse path returns convert views as
        // they are and relies on this tag still being present.
        view.setTag(holder);
        return view;
    }
    
    /**
     * Sizes the thumbnail from the item's stored dimensions, converted by
     * UIUtilities.getPixelValue and truncated to int, so 120.75 becomes 120. The cast requires the
     * thumbnail's layout params to be FrameLayout.LayoutParams; otherwise it throws
     * ClassCastException.
     */
    public static void resizeThumbnailImage(Holder holder, VideoMessageItem item, Context context) {
    	FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) holder.mThumbnailView.getLayoutParams();
    	imageParams.width = (int) UIUtilities.getPixelValue(context, item.getThumbnailWidth());
    	imageParams.height = (int) UIUtilities.getPixelValue(context, item.getThumbnailHeight());
        holder.mThumbnailView.setLayoutParams(imageParams);
    }
    
    /**
     * Fills a row previously created by getView. The click and long-click listeners capture
     * position, so the row must be rebound whenever it moves to another index.
     */
    public static void bindView(final Holder holder, 
    		final VideoMessageItem item, final Context context, final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
    	if (holder.mScreenNameView != null) {
            holder.mScreenNameView.setText(item.getScreenName());
        }
    	// Date.getTime is in milliseconds, so dividing by 1000 passes whole seconds; for example,
    	// 1,500 ms becomes 1.
    	holder.mCreateTimeView.setText(TimelineUtils.makeShortDisplayTime(context, item.getCreateDate().getTime() / 1000));
    	holder.mCreateTimeLayoutView.setVisibility(item.mHideCreateTime ? View.GONE : View.VISIBLE);
    	
    	resizeThumbnailImage(holder, item, context);

        // A rotation of 90 or 270 degrees counts as portrait. Portrait passes 19 as the corner
        // value and every other rotation passes 34.
        boolean isPortrait = (item.getRotationDegree() == 90 || item.getRotationDegree() == 270);
        int corner = isPortrait ? 19 : 34;
        ConversationAdapter.fetchThumbnailImage(context, item, item.getPId(), item.getMId(), holder.mThumbnailView,
                item.getThumbnailUrl(), R.drawable.background_color_trans, isPortrait, corner);
    	
    	if (holder.mAvatarView != null) {
    		ConversationAdapter.setAvatarViewListener(context, holder.mAvatarView, position, item, delegate);
        }
        ConversationAdapter.setCustomviewLongClickListener(context, holder.mCustomView, position, delegate);
        // Replaces any listener from an earlier binding. The fresh flag is cleared only when the
        // row has an indicator view, and the delegate receives the index captured at bind time.
        holder.mCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.mNewMessageIndicatorView != null) {
                    item.mFreshItem = false;
                    holder.mNewMessageIndicatorView.setVisibility(View.INVISIBLE);
                }
                if (delegate != null) {
                    delegate.clickVideoButton(position);
                }
            }
        } );
        
        if (item.getDuration() != VideoMessageItem.InvalidTime) {
        	// With the tag cleared, a request started by an earlier binding of this recycled row
        	// no longer matches and leaves the label alone.
        	holder.mDurationView.setTag(null);
        	// The duration is followed by a double-quote mark, so a duration of 12 is shown as 12
        	// and that mark.
        	holder.mDurationView.setText(item.getDuration() + "\"");
        } else {
        	holder.mDurationView.setText("");
        	// The tag is written before the request starts so that the callback can compare it
        	// with this item's play URL. Bindings that already know the duration clear the tag.
        	holder.mDurationView.setTag(item.getPlayUrl());
        	M3u8DurationUtils.getM3u8Duration(item.getPlayUrl(), new M3u8DurationUtils.NetM3u8Handler() {

    			@Override
    			public void onSuccess(JSONObject obj) {
    				// A missing duration is stored as InvalidTime, so the next binding of this
    				// item starts another request.
    				Integer duration = Json.getUnsafeInteger(obj, "duration");
    				boolean isCompleted = Json.getBoolean(obj, "endOfList");
    				
    				if(duration == null) {
    					duration = VideoMessageItem.InvalidTime;
    				}
    				
    				item.setDuration(duration);
    				// save() is called here only when the playlist reports its end, so a duration
    				// read from an unfinished playlist is not written through the media record.
    				if (isCompleted) {
                        item.mPLTMessage.getMedia().save();
    				}
    				
    				// only update the label if the view still shows this item
    				if (TextUtils.equals((String) holder.mDurationView.getTag(), item.getPlayUrl())) {
	    				holder.mDurationView.setText(item.getDuration() + "\"");
    				}
    			}

    			@Override
    			public void onFailure(JSONObject obj) {
    				// Records 0 and saves, but leaves the label untouched, so it stays blank until
    				// the row is bound again.
    				item.setDuration(0);
                    item.mPLTMessage.getMedia().save();
    			}
    		});
        }
        
    	// update upload indicator
        if (holder.mUploadFailedMarker != null && holder.mUploadIndicator != null) {
            switch (item.mItemState) {
            case MessageState_Normal:
                {
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                }
                break;
            case MessageState_Uploading:
                {
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.VISIBLE);
                }
                break;
            case MessageState_Failed:
                {
                    holder.mUploadFailedMarker.setVisibility(View.VISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
            }
        }
        
        // INVISIBLE keeps the marker's space in the layout, matching what the click handler sets
        // when a fresh item is opened.
        if(holder.mNewMessageIndicatorView != null) {
            if(item.mFreshItem) {
                holder.mNewMessageIndicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.mNewMessageIndicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
