/*
 * Builds and binds conversation rows for audio messages. getView reuses a recycled view only when
 * its root id matches the item's left or right alignment. Otherwise newAudioMessageItemView
 * inflates the matching layout and stores a Holder of its subviews in the tag. bindView fills that
 * holder with the name, time, avatar, click handlers, play state, duration, upload state and
 * new-message marker. When the duration is unknown, it is fetched asynchronously. The play URL
 * stored as the audio view's tag tells the callback whether the row still shows the same message.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.AudioMessageItem;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.M3u8DurationUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.AudioMessageView;
import com.elromex.live255.widget.NetworkImageView;

import org.json.JSONObject;

public class AudioMessageRowAdapter {

    /**
     * Cached subviews of one row. The name, avatar, upload and new-message views may be absent in
     * a layout, which is why bindView checks them for null.
     */
    public static class Holder {
        NetworkImageView mAvatarView;
        TextView mScreenNameView;
        TextView mCreateTimeView;
        View mCreateTimeLayoutView;
        AudioMessageView mAudioMessageView;
        View mCustomView;
        ProgressBar mUploadIndicator;
        ImageView mUploadFailedMarker;
        View mNewMessageIndicatorView;
    }

    static final String TAG = AudioMessageRowAdapter.class.getSimpleName();


    /**
     * Because && binds tighter than ||, this reads as: no view, or a right item whose view lacks
     * the right id, or a left item whose view lacks the left id. For example, a right-aligned item
     * handed a left row gets a new view.
     */
    public static View getView(Context context, View convertView, AudioMessageItem aItem) {
        View v = convertView;

        if (v == null
                || (aItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight && convertView.getId() != R.id.conversation_audiomessage_rightalign_id)
                || aItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft
                && convertView.getId() != R.id.conversation_audiomessage_leftalign_id) {
            v = newAudioMessageItemView(aItem, context);
        }
        return v;
    }


    private static View newAudioMessageItemView(AudioMessageItem item, Context context) {

        View v = null;
        if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight) {
            v = LayoutInflater.from(context).inflate(
                    R.layout.conversation_listview_audiomessage_rightalign_item, null);
        } else if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft) {
            v = LayoutInflater.from(context).inflate(
                    R.layout.conversation_listview_audiomessage_leftalign_item, null);

        }


        // The holder is built once per inflated view and kept in its tag, so later binds skip the
        // findViewById lookups.
        Holder holder = new Holder();
        holder.mAvatarView = (NetworkImageView) v.findViewById(R.id.conversationAvatarImageView);
        holder.mScreenNameView = (TextView) v.findViewById(R.id.conversationScreenNameTextView);
        holder.mCreateTimeView = (TextView) v.findViewById(R.id.conversationMessageCreateTimeTextView);
        holder.mCreateTimeLayoutView = v.findViewById(R.id.creatTimeFramelayout);
        holder.mAudioMessageView = (AudioMessageView) v.findViewById(R.id.conversationAudioMessageView);
        holder.mCustomView = v.findViewById(R.id.conversationCustomView);
        holder.mUploadIndicator = (ProgressBar)v.findViewById(R.id.conversationUploadIndicator);
        holder.mUploadFailedMarker = (ImageView)v.findViewById(R.id.conversationUploadFailedMarker);
        holder.mNewMessageIndicatorView = v.findViewById(R.id.conversationNewMessageIndicatorView);

        v.setTag(holder);
        return v;
    }

    public static void bindView(final Holder holder, final AudioMessageItem item, Context context,
                                final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {

        if (holder.mScreenNameView != null) {
            holder.mScreenNameView.setText(item.getScreenName());
        }

        // getTime() is in milliseconds and the formatter is given seconds, for example 5,250 ms
        // becomes 5.
        holder.mCreateTimeView.setText(TimelineUtils.makeShortDisplayTime(context, item.getCreateDate().getTime() / 1000));
        holder.mCreateTimeLayoutView.setVisibility(item.mHideCreateTime ? View.GONE : View.VISIBLE);

        if (holder.mAvatarView != null) {
            ConversationAdapter.setAvatarViewListener(context, holder.mAvatarView, position, item, delegate);
        }
        ConversationAdapter.setCustomviewLongClickListener(context, holder.mCustomView, position, delegate);

        // Reports the row position to the delegate and returns true, which consumes the long press
        // so no click fires after it.
        holder.mCustomView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(delegate != null) {
                    delegate.longClickItemSubView(position);
                }
                return true;
            }
        });

        // Tapping clears the item's fresh flag, so the marker stays hidden on later binds, then
        // asks the delegate to play the URL. The audio view is passed so the delegate can show its
        // playing state.
        holder.mCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.mNewMessageIndicatorView != null) {
                    item.mFreshItem = false;
                    holder.mNewMessageIndicatorView.setVisibility(View.INVISIBLE);
                }
                if(delegate != null) {
                    delegate.clickAudioButton(item.getPlayUrl(), holder.mAudioMessageView);
                }
            }
        });

        if(delegate != null) {
            // The state is looked up by URL, so a recycled row shows the playing state of the
            // message it now holds.
            holder.mAudioMessageView.setAudioPlayingState(delegate.audioPlayState(item.getPlayUrl()));
        }

        holder.mAudioMessageView.resetWidth(item.getDuration());

        if (item.getDuration() != AudioMessageItem.InvalidTime) {
            // The tag is set in both branches so that a pending fetch from an earlier bind of this
            // view sees a different URL. The duration is shown with a trailing double quote, for
            // example 12 shows as 12".
            holder.mAudioMessageView.setTag(item.getPlayUrl());
            holder.mAudioMessageView.setAudioDuration(item.getDuration() + "\"");
        } else {
            holder.mAudioMessageView.setAudioDuration("");
            holder.mAudioMessageView.setTag(item.getPlayUrl());
            // The duration is fetched from the playlist. A missing value falls back to
            // InvalidTime, and the media record is saved only when endOfList is true.
            M3u8DurationUtils.getM3u8Duration(item.getPlayUrl(), new M3u8DurationUtils.NetM3u8Handler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Integer duration = Json.getUnsafeInteger(jsonObject, "duration");
                    boolean endOfList = Json.getBoolean(jsonObject, "endOfList");
                    item.setDuration(duration != null ? duration : AudioMessageItem.InvalidTime);
                    if (endOfList) {
                        item.mPLTMessage.getMedia().save();
                    }

                    // If the row was recycled for another message meanwhile, the tag differs. The
                    // item still gets its duration, but the view is left alone.
                    if (TextUtils.equals((String)holder.mAudioMessageView.getTag(), item.getPlayUrl())) {
                        holder.mAudioMessageView.setAudioDuration(item.getDuration() + "\"");
                        holder.mAudioMessageView.resetWidth(item.getDuration());
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) {
                    // On failure the duration becomes zero and is saved, and the row's display is
                    // not touched.
                    item.setDuration(0);
                    item.mPLTMessage.getMedia().save();
                }
            });
        }

        // Upload markers are updated only when the layout has both views. A state outside the
        // three cases leaves whatever visibility the recycled view had.
        if(holder.mUploadFailedMarker != null && holder.mUploadIndicator != null) {
            switch (item.mItemState) {
                case MessageState_Normal:
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                    break;
                case MessageState_Uploading:
                    holder.mUploadFailedMarker.setVisibility(View.INVISIBLE);
                    holder.mUploadIndicator.setVisibility(View.VISIBLE);
                    break;
                case MessageState_Failed:
                    holder.mUploadFailedMarker.setVisibility(View.VISIBLE);
                    holder.mUploadIndicator.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        // Set on every bind in both directions, because a recycled view may still show the
        // previous message's marker.
        if(holder.mNewMessageIndicatorView != null) {
            if(item.mFreshItem) {
                holder.mNewMessageIndicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.mNewMessageIndicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
