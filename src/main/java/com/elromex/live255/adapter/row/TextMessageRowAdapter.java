/*
 * Builds and fills conversation list rows for text messages, and is the base that
 * RemovePartyMessageRowAdapter hands its calls to. getView keeps a recycled view only when its
 * root id matches the layout for the item's left or right alignment, and otherwise has
 * newTextMessageItemView inflate one and tag it with a Holder. bindView sets name and time,
 * renders the text through EmojiParser, and turns web URLs into tappable links without underline.
 * It also wires the avatar and long-click listeners and shows the upload state.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.emoji.EmojiParser;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.TextMessageItem;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;
import com.elromex.live255.widget.URLSpanWithoutUnderLine;

public class TextMessageRowAdapter {

	/**
	 * Caches one row's child views; bindView null-checks the avatar, screen name and upload views,
	 * so a layout may omit them.
	 */
	public static class Holder {
		NetworkImageView	mAvatarView;

		TextView          	mScreenNameView;
		TextView			mCreateTimeView;
        View mCreateTimeLayoutView;


        TextView            mContentView;
        View                mCustomView;

        ProgressBar         mUploadIndicator;
        ImageView           mUploadFailedMarker;
	}

    /**
     * Reuses convertView when it matches the item's alignment, otherwise inflates a new message view.
     */
	public static View getView(Context context, View convertView, TextMessageItem tItem ) {
		View validateConvertView = convertView;
		// A left-aligned item handed a right-aligned recycled row, or no row at all, gets a new
		// view; an alignment other than Right or Left keeps convertView as passed.
		if (convertView == null || 
				(tItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight && convertView.getId() != R.id.conversation_textmessage_rightalign_id) ||
					(tItem.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft && convertView.getId() != R.id.conversation_textmessage_leftalign_id) ) {
			validateConvertView = newTextMessageItemView(tItem, context);
		}
		
		return validateConvertView;
	}
	
	/**
	 * Inflates a new text message view for the item's alignment
	 */
	private static  View newTextMessageItemView(TextMessageItem item, Context context) {
		// The item must be Right or Left aligned for a layout to be inflated and searched below.
		View v = null;
		if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlginmentRight) {
			v = LayoutInflater.from(context).inflate(R.layout.conversation_listview_textmessage_rightalign_item, null);
		} else if (item.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft) {
			v = LayoutInflater.from(context).inflate(R.layout.conversation_listview_textmessage_leftalign_item, null);

		}
		
		Holder holder = new Holder();
		holder.mAvatarView = (NetworkImageView) v.findViewById(R.id.conversationAvatarImageView);
		holder.mScreenNameView = (TextView) v.findViewById(R.id.conversationScreenNameTextView);
		holder.mCreateTimeView = (TextView) v.findViewById(R.id.conversationMessageCreateTimeTextView);
        holder.mCreateTimeLayoutView = v.findViewById(R.id.creatTimeFramelayout);

		holder.mContentView = (TextView) v.findViewById(R.id.conversationTextMessageContent);
        holder.mCustomView = v.findViewById(R.id.conversationCustomView);

        holder.mUploadIndicator = (ProgressBar) v.findViewById(R.id.conversationUploadIndicator);
        holder.mUploadFailedMarker = (ImageView) v.findViewById(R.id.conversationUploadFailedMarker);

		v.setTag(holder);
		return v;
	}

	public static void bindView(Holder holder,TextMessageItem item, Context context, final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
		if(holder.mScreenNameView != null) {
			holder.mScreenNameView.setText(item.getScreenName());
		}
		
		// Milliseconds are turned into whole seconds by integer division, e.g. 1,699,000 ms
		// becomes 1,699.
		holder.mCreateTimeView.setText(TimelineUtils.makeShortDisplayTime(context, (item.getCreateDate().getTime()/1000)));
        holder.mCreateTimeLayoutView.setVisibility(item.mHideCreateTime?View.GONE: View.VISIBLE);


        String text = item.getText();

        // The emoji-converted text must be in the view before link processing, since that step
        // works on the view's current text.
        holder.mContentView.setText(EmojiParser.getInstance(context).convetToHtml(text, context));
		if(holder.mAvatarView != null) {
			ConversationAdapter.setAvatarViewListener(context,holder.mAvatarView,position,item, delegate);
		}
		
		// false selects the transparent link background.
		setTextViewWithoutUnderLine(holder.mContentView, context, false);

		// Without LinkMovementMethod the URL spans would not respond to taps.
		holder.mContentView.setMovementMethod(LinkMovementMethod.getInstance());
        // Unlike photo rows, the long click goes on the content view itself; mCustomView is looked
        // up but not wired here.
        ConversationAdapter.setCustomviewLongClickListener(context,holder.mContentView,position, delegate);

        // Uploading shows the spinner, Failed the marker, Normal neither; other states leave both
        // as a previous bind set them.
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
	
	
	/**
	 * Linkifies web URLs and restyles the link spans without underline
	 */
	private static void setTextViewWithoutUnderLine(TextView textView, Context context,boolean isPressed) {
		/* Add the web URL links to the text view */
		Linkify.addLinks(textView, Linkify.WEB_URLS);

		/* Remove the underline and change the color */

		if (textView.getText() instanceof SpannableString) {
			// The spans are edited in place on the text the view holds.
			SpannableString s = (SpannableString) textView.getText();
			// Covers the whole text, so every link Linkify found is restyled.
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans) {
				// Start and end are read before removal, because a removed span no longer reports
				// a range.
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				// The replacement keeps the same URL, so taps still open the link.
				span = new URLSpanWithoutUnderLine(span.getURL());
				// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
				s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				/* Changing for the Color */
				int color = context.getResources().getColor(R.color.color_1200fba10);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
				s.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// 0xffff0000 has full alpha and shows as opaque red; 0x00000000 has zero alpha and
				// shows nothing.
				if(isPressed)
				{
					BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(0xffff0000);
					s.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(0x00000000);
					s.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
			// Setting the text again makes the view display the changed spans.
			textView.setText(s);
		}
	}
}
