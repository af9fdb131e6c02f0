/*
 * Builds and fills timeline rows for broadcasts. newView inflates the row and stores a Holder of
 * its subviews as the view's tag. newMediaView also inflates a picture, video or audio sublayout
 * into the media group and tags that group with a MediaHolder. bindView then fills the holder from
 * one PLTBroadcast: avatar, name, linkified text with a fold button, date, like and share actions,
 * and finally the media through bindMediaView. Fold state lives in a caller-owned set of expanded
 * broadcast ids, so it survives row reuse. A media duration missing from the model is fetched
 * asynchronously and written to the view only if that view still shows the same source.
 */
package com.elromex.live255.adapter.row;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.BroadcastActivity;
import com.elromex.live255.activity.BroadcastShareActivity;
import com.elromex.live255.activity.SimpleInboxActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTMedia;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.M3u8DurationUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.AudioView;
import com.elromex.live255.widget.URLSpanWithoutUnderLine;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class BroadcastRowAdapter {

	private static final String TAG = "BroadcastRowAdapter";
	/**
	 * Folded text shows at most this many lines, and more than this many measured lines makes the
	 * show-more button appear.
	 */
	private static final int TEXT_LABEL_MAX_LINE_COUNT = 10;
	/**
	 * Key for a keyed view tag on the duration view that holds the media source whose duration is
	 * being fetched; reusing the durationLabel id gives a resource id, which keyed tags require.
	 */
	private static final int TAG_KEY_DURATION = R.id.durationLabel;

	/**
	 * Subviews of one row, looked up once in newView and read back from the row's tag on each
	 * bind.
	 */
	public static class Holder {
		ImageView avatarView;
		TextView nameLabel;
		public TextView textLabel;
		public Button showMoreButton;
		ViewGroup mediaGroup;
		TextView locationLabel;
		TextView dateLable;
		public Button likeButton;
		public Button commentButton;
		public ImageButton removeButton;
		public ImageButton shareButton;
	}

	/**
	 * The row built here has an empty media group; newMediaView is the path that adds media
	 * content.
	 */
	public static View newView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_broadcast, null);

		Holder holder = new Holder();
		holder.avatarView = (ImageView) v.findViewById(R.id.avatarView);
		holder.nameLabel = (TextView) v.findViewById(R.id.nameLabel);
		holder.textLabel = (TextView) v.findViewById(R.id.textLabel);
		holder.showMoreButton = (Button) v.findViewById(R.id.more);
		holder.mediaGroup = (ViewGroup) v.findViewById(R.id.mediaGroup);
		holder.locationLabel = (TextView) v.findViewById(R.id.locationLabel);
		holder.dateLable = (TextView) v.findViewById(R.id.dateLabel);
		holder.likeButton = (Button) v.findViewById(R.id.likeButton);
		holder.commentButton = (Button) v.findViewById(R.id.commentButton);
		holder.removeButton = (ImageButton) v.findViewById(R.id.removeButton);
		holder.shareButton = (ImageButton) v.findViewById(R.id.shareButton);
		v.setTag(holder);
		return v;
	}

	/**
	 * Only rows built here carry a MediaHolder tag on the media group, so getMediaHolder returns
	 * null for rows from plain newView.
	 */
	public static View newMediaView(Context context, PLTBroadcast broadcast) {
		View v = newView(context);
		Holder holder = (Holder) v.getTag();
		inflateMediaView(context, holder.mediaGroup, broadcast.getType());
		// Lookups run on the group, so ids are found inside whichever sublayout was just added;
		// ids absent from that sublayout stay null, for example audioView in a picture row.
		setMediaHolder(holder.mediaGroup);
		return v;
	}

	/**
	 * Only the location label is cleared here; bindView never writes that label.
	 */
	public static void prepareForReuse(Holder holder) {
		holder.locationLabel.setText(null);
	}

	/**
	 * Any other type adds nothing and leaves the media group empty.
	 */
	private static void inflateMediaView(Context context, ViewGroup parent, PLTBroadcast.PLTBroadcastType broadcastType) {
		switch (broadcastType) {
		case Picture: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_broadcast_picture, null);
			parent.addView(v);
			break;
		}
		case Video: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_broadcast_video, null);
			parent.addView(v);
			break;
		}
		case Audio: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_broadcast_audio, null);
			parent.addView(v);
			break;
		}
		}
	}

	public static class MediaHolder {
		public ImageView imageView;
		public ImageView videoIcon;
		public AudioView audioView;
		public TextView durationLabel;
	}

	/**
	 * Tags the given view with the holder, which getMediaHolder later reads back.
	 */
	private static MediaHolder setMediaHolder(View v) {
		MediaHolder holder = new MediaHolder();
		holder.imageView = (ImageView) v.findViewById(R.id.imageView);
		holder.videoIcon = (ImageView) v.findViewById(R.id.videoIcon);
		holder.audioView = (AudioView) v.findViewById(R.id.audioView);
		holder.durationLabel = (TextView) v.findViewById(R.id.durationLabel);
		v.setTag(holder);
		return holder;
	}

	public static MediaHolder getMediaHolder(Holder holder) {
		return (MediaHolder) holder.mediaGroup.getTag();
	}

	/**
	 * measureLinesLabel gets the same text as textLabel, and its line count alone decides whether
	 * the fold button shows, whatever the fold state of textLabel. readonlyMode blocks the avatar,
	 * like and share actions; someoneRoom swaps the avatar for a visibility icon and hides the
	 * name.
	 */
	public static void bindView(Context context, final Holder holder, TextView measureLinesLabel, final PLTBroadcast broadcast, final boolean readonlyMode,final boolean someoneRoom, final Set<Integer> expandedBroadcasts) {
		
		if (someoneRoom) {
			if (broadcast.allowsEveryone()) {
				holder.avatarView.setImageResource(R.drawable.broadcast_visibility_to_world_select);
			} else {
				holder.avatarView.setImageResource(R.drawable.broadcast_visibility_to_friend_select);
			}
		} else {
			TimelineUtils.setAvatarImageViewWithRoundedCorner(broadcast.getOwner().getObjectId(),broadcast.getOwner().getAvatarUrl(), holder.avatarView);
            
			// A tap opens the owner's own broadcast page when the owner is the logged-in user, and
			// the other-user profile page otherwise.
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!readonlyMode){
						if(PLTUser.isLoginUser(broadcast.getOwner())){
							Intent it = new Intent(context,BroadcastActivity.class);
							it.putExtra("com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID", broadcast.getOwner().getObjectId());
							context.startActivity(it);
						}else{
							Intent intent=new Intent(context,SomeoneProfileActivity.class);
							intent.putExtra("com.elromex.live255.activity.SomeoneProfileActivity.EXTAR_USER_ID",broadcast.getOwner().getObjectId());
							context.startActivity(intent);
						}
					}
				}
			});
		}

		holder.nameLabel.setText(broadcast.getOwner().getName());
		if (someoneRoom) {
			holder.nameLabel.setVisibility(View.GONE);
		}

		if(TextUtils.isEmpty(broadcast.getContent())) {
			holder.textLabel.setText("");
			measureLinesLabel.setText("");
		} else {
			// Linkify finds web URLs, then each URLSpan is replaced over the same range by an
			// underline-free span plus a colour span; LinkMovementMethod makes them clickable.
			SpannableString s = new SpannableString(broadcast.getContent());
			Linkify.addLinks(s, Linkify.WEB_URLS);
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				s.setSpan(new URLSpanWithoutUnderLine(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_1200fba10)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.textLabel.setText(s);
			holder.textLabel.setMovementMethod(LinkMovementMethod.getInstance());
			measureLinesLabel.setText(s);
		}
		
		// text & fold button
		if(TextUtils.isEmpty(broadcast.getContent())) {
			holder.textLabel.setVisibility(View.GONE);
			holder.showMoreButton.setVisibility(View.GONE);
		} else {
			TimelineUtils.addLongClickToSelectGesture(holder.textLabel, context);
			holder.textLabel.setVisibility(View.VISIBLE);
			
			// Fold state is read from the shared id set and not from the view, so a reused row
			// shows the state of the broadcast it is now bound to.
			if (expandedBroadcasts.contains(broadcast.getObjectId())) {
				holder.textLabel.setMaxLines(Integer.MAX_VALUE);
				holder.showMoreButton.setText(R.string.collapse);
			} else {
				holder.textLabel.setMaxLines(TEXT_LABEL_MAX_LINE_COUNT);
				holder.showMoreButton.setText(R.string.unfold);
			}
			int lineCount = measureLinesLabel.getLineCount();
			// The button shows when the measuring label needs more than 10 lines or ends its last
			// line with an ellipsis; for example, 12 lines shows it, and 10 lines with no ellipsis
			// hides it. A count of 0 means no layout yet, so getLayout is never read.
			if (lineCount > 0 && (lineCount > TEXT_LABEL_MAX_LINE_COUNT || measureLinesLabel.getLayout().getEllipsisCount(lineCount - 1) > 0)) {
				holder.showMoreButton.setVisibility(View.VISIBLE);
			} else {
				holder.showMoreButton.setVisibility(View.GONE);
			}
			
			holder.showMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between the line limit and Integer.MAX_VALUE and records the choice
					// in the shared set so later binds agree.
					if (expandedBroadcasts.contains(broadcast.getObjectId())) {
						holder.textLabel.setMaxLines(TEXT_LABEL_MAX_LINE_COUNT);
						holder.showMoreButton.setText(R.string.unfold);
						expandedBroadcasts.remove(broadcast.getObjectId());
					} else {
						holder.textLabel.setMaxLines(Integer.MAX_VALUE);
						holder.showMoreButton.setText(R.string.collapse);
						expandedBroadcasts.add(broadcast.getObjectId());
					}
				}
			});
		}

		
		// title for video
		if(!TextUtils.isEmpty(broadcast.getTitle()) && broadcast.getType() == PLTBroadcast.PLTBroadcastType.Video) {
			// For a titled video the title replaces the content text, even when the content was
			// empty and the label had just been hidden.
			holder.textLabel.setVisibility(View.VISIBLE);
			holder.textLabel.setText(broadcast.getTitle());
		}
		
		
		holder.dateLable.setText(DateUtils.getRelativeTimeSpanString(broadcast.getCreatedAt().getTime()));
		
		// like button
		holder.likeButton.setText(String.valueOf(broadcast.getLikeCount()));
		holder.likeButton.setActivated(broadcast.isLiked());
		// Once liked, the button is disabled, so a like can be given but not withdrawn from this
		// row.
		holder.likeButton.setEnabled(!broadcast.isLiked());
		holder.likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Optimistic update: a count of 4 shows 5 at once and 5 is sent as the new total;
				// on failure the model and label drop back to 4.
				if(!readonlyMode && !broadcast.isLiked()) {
					broadcast.setLiked(true);
					int likeCount = broadcast.getLikeCount() + 1;
					broadcast.setLikeCount(likeCount);
					holder.likeButton.setText(String.valueOf(likeCount));
					holder.likeButton.setActivated(true);
					BroadcastAPIClient.instance().saveLikeNumbers(broadcast.getObjectId(), likeCount, new ResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							broadcast.update();
						}

						@Override
						public void onFailure(JSONObject json) {
							broadcast.setLiked(false);
							int likeCount = broadcast.getLikeCount() - 1;
							broadcast.setLikeCount(likeCount);
							holder.likeButton.setText(String.valueOf(likeCount));
							holder.likeButton.setActivated(false);
							
							// A 404 code shows the server's message, or the owner's name followed
							// by the deleted-broadcast text when there is none; other failures are
							// only logged.
							int code = Json.getInteger(json, "code");
							if(code == 404){
								String errMsg = Json.getString(json, "msg");
								if(TextUtils.isEmpty(errMsg)){
									/* 已经被删除 */
									errMsg = broadcast.getOwner().getName()
											+ context.getResources().getString(R.string.broadcast_deleted);
								}
								UIUtilities.showToast(context, errMsg);
							}
							Log.w(TAG, "saveLikeNumbers failed: " + json);
						}
					});
				}
			}
		});

		// share button
		holder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!readonlyMode) {
					// The menu is Forward, then Share only for videos, then Cancel.
					ArrayList<String> itemArray = new ArrayList<String>();
					itemArray.add(context.getResources().getString(R.string.message_forward));
					if(broadcast.getType() == PLTBroadcast.PLTBroadcastType.Video) {
						itemArray.add(context.getResources().getString(R.string.message_sharing));
					}
					itemArray.add(context.getResources().getString(R.string.cancel));
					final String[] items = new String[itemArray.size()];
					itemArray.toArray(items);

					new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								Intent intent = new Intent(context, SimpleInboxActivity.class);
								intent.putExtra("com.elromex.android.activity.EXTRA_PID", broadcast.getObjectId());
								intent.putExtra("com.elromex.android.activity.EXTRA_MID", 0);
								context.startActivity(intent);
							} else if (items.length > 2 && which == 1) {
								Intent intent = new Intent(context, BroadcastShareActivity.class);
								intent.putExtra("com.elromex.live255.PUBLISH_VIDEO_ITEM", broadcast);
								context.startActivity(intent);
							}
						}
					}).create().show();
				}
			}
		});

		// media
		MediaHolder mediaHolder = getMediaHolder(holder);
		bindMediaView(mediaHolder, broadcast);
	}

	private static void bindMediaView(MediaHolder holder, final PLTBroadcast broadcast) {
		// Picture and Video both load the thumbnail, but only Video also shows a duration in the
		// text label; Audio puts its duration into the audio view.
		if(broadcast.hasMedia() && holder != null) {
			switch (broadcast.getType()) { 
			case Picture:
			case Video: {
				if(broadcast.getType() == PLTBroadcast.PLTBroadcastType.Video) {
					setMediaDuration(holder.durationLabel, broadcast.getMedia());
				}
				TimelineUtils.setPictureImageView(holder.imageView, broadcast.getThumbnailDimension(), broadcast.getThumbnailUrl(), broadcast.getImageCacheKey(), TimelineUtils.needsCuttingEdge(broadcast.getMedia()));
				break;
			}
			case Audio: {
				setMediaDuration(holder.audioView, broadcast.getMedia());
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	private static void setMediaDuration(View durationView, final PLTMedia media) {
		// Cleared first, so a fetch started for an earlier binding of this reused view no longer
		// matches.
		durationView.setTag(TAG_KEY_DURATION, null);
		// A stored positive duration is shown at once. Otherwise 0 is shown until a fetch returns,
		// and a fetch starts only for a valid source URL.
		if (media.getDuration() > 0) {
			setDuration(durationView, media.getDuration());
		} else {
			setDuration(durationView, 0);
			if(URLUtil.isValidUrl(media.getSource())) {
				durationView.setTag(TAG_KEY_DURATION, media.getSource());
				M3u8DurationUtils.getM3u8Duration(media.getSource(), new M3u8DurationUtils.NetM3u8Handler() {
					@Override
					public void onSuccess(JSONObject json) {
						int duration = Json.getInteger(json, "duration");
						boolean endOfList = Json.getBoolean(json, "endOfList");
						media.setDuration(duration);
						// The fetched duration is always set on the model, but it is saved only
						// when the result reports the end of the list.
						if (endOfList) {
							media.save();
						}
						// The view is written only if its tag still names this source, so a reused
						// row that now shows other media keeps its value.
						if (durationView.getTag(TAG_KEY_DURATION) != null && durationView.getTag(TAG_KEY_DURATION).equals(media.getSource())) {
							setDuration(durationView, duration);
						}
					}

					@Override
					public void onFailure(JSONObject json) {
						Log.w(TAG, "fetch m3u8 duration failed");
						durationView.setTag(TAG_KEY_DURATION, null);
					}
				});
			}
		}
	}

	/**
	 * An AudioView gets the number, and a TextView shows it followed by a double quote, so 15
	 * appears as 15 and a double quote. Any other view type throws IllegalArgumentException.
	 */
	private static void setDuration(View v, int duration) {
		if (v instanceof AudioView) {
			((AudioView) v).setDuration(duration);
		} else if (v instanceof TextView) {
			((TextView) v).setText(duration + "\"");
		} else {
			throw new IllegalArgumentException();
		}
	}

}
