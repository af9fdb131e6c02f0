/*
 * Feeds a list with one broadcast as the subject row at index 0, followed by that broadcast's
 * comments. getView builds a row with newView only when no recycled view is given, then always
 * fills it with bindView; both choose their path through getItemViewType. Subject rows are built
 * and bound by BroadcastRowAdapter's static helpers, and this adapter adds the media click
 * handlers. Comment rows use the inner Holder. The comment mutators insert relative to
 * COMMENT_ITEM_START_POS and then call notifyDataSetChanged. One AudioViewPlayer and one lazily
 * created VideoPlayerView are shared by every row, and the host stops or releases them through
 * stopPlayerOnPause and releaseAudioPlayer.
 */
package com.elromex.live255.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.BroadcastActivity;
import com.elromex.live255.activity.FullScreenImageActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.adapter.row.BroadcastRowAdapter;
import com.elromex.live255.emoji.EmojiParser;
import com.elromex.live255.model.BroadcastComment;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTComment;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.player.AudioViewPlayer;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.M3u8DurationUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.AudioView;
import com.elromex.live255.widget.VideoPlayerView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class BroadcastDetailAdapter extends EnhancedArrayAdapter {

	private static final String TAG = "BroadcastDetailAdapter";

	/**
	 * The view types must stay within 0 to VIEW_TYPE_COUNT - 1, because the list uses
	 * getViewTypeCount to size its pools of recycled views.
	 */
	private static final int VIEW_TYPE_SUBJECT = 0;
	private static final int VIEW_TYPE_COMMENT_TEXT = 1;
	private static final int VIEW_TYPE_COMMENT_AUDIO = 2;
	private static final int VIEW_TYPE_COUNT = 3;
	/**
	 * Comments start right after the subject, so comment n sits at mObjects index n + 1.
	 */
	private static final int COMMENT_ITEM_START_POS = 1;

	private Activity mActivity;
	/**
	 * This label is only passed on, unchanged, to BroadcastRowAdapter.bindView for the subject
	 * row.
	 */
	private TextView mMeasureLinesLabel;

	private AudioViewPlayer mAudioPlayer;
	private VideoPlayerView mVideoPlayer; // only allow to play one at a time

	/**
	 * The adapter owns this set, so it outlives any one binding and is handed to
	 * BroadcastRowAdapter.bindView each time the subject is bound.
	 */
	private HashSet<Integer> mExpandedBroadcasts;
	/**
	 * In read-only mode, video taps and avatar taps do nothing, and audio comments are not bound
	 * to the player.
	 */
	private boolean mReadonlyMode = false;

	public BroadcastDetailAdapter(Activity activity,
			TextView measureLinesLabel, boolean isReadonlyMode) {
		super(activity);
		mActivity = activity;
		mMeasureLinesLabel = measureLinesLabel;
		mAudioPlayer = new AudioViewPlayer();
		mReadonlyMode = isReadonlyMode;
		mExpandedBroadcasts = new HashSet<Integer>();
	}

	@Override
	public int getItemViewType(int position) {
		// Any item that is not a PLTBroadcast is cast to BroadcastComment, so any other object
		// type here throws ClassCastException.
		Object item = getItem(position);
		int itemType = VIEW_TYPE_SUBJECT;
		if (item instanceof PLTBroadcast) {
			itemType = VIEW_TYPE_SUBJECT;
		} else {
			BroadcastComment comment = (BroadcastComment) item;
			if (comment.getType() == PLTComment.PLTCommentType.AUDIO) {
				itemType = VIEW_TYPE_COMMENT_AUDIO;
			} else {
				itemType = VIEW_TYPE_COMMENT_TEXT;
			}
		}
		return itemType;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view arrives only for a position of the same view type, so bindView must
		// reset every field it relies on.
		if (convertView == null) {
			convertView = newView(mContext, position, parent);
		}
		bindView(convertView, mContext, position);
		return convertView;
	}

	@Override
	protected void bindView(View view, Context context, int position) {
		switch (getItemViewType(position)) {
		case VIEW_TYPE_SUBJECT:
			final PLTBroadcast broadcast = (PLTBroadcast) getItem(position);
			// The tag is the holder set when BroadcastRowAdapter built this row in newView.
			final BroadcastRowAdapter.Holder holder = (BroadcastRowAdapter.Holder) view.getTag();
			BroadcastRowAdapter.bindView(context, holder, mMeasureLinesLabel,
					broadcast, mReadonlyMode, false, mExpandedBroadcasts);
			// The detail screen hides the comment and remove buttons that the shared row layout
			// provides.
			holder.commentButton.setVisibility(View.GONE);
			holder.removeButton.setVisibility(View.GONE);
			switch (broadcast.getType()) {
			case Video:
				bindVideoPlayer(BroadcastRowAdapter.getMediaHolder(holder).imageView, broadcast);
				break;
			case Audio:
				mAudioPlayer.bindView(BroadcastRowAdapter.getMediaHolder(holder).audioView,
						broadcast.getMedia().getSource());
				break;
			case Picture:
				BroadcastRowAdapter.getMediaHolder(holder).imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The full-screen view opens only when the thumbnail is already cached, so
						// a tap before the image has loaded does nothing.
						Bitmap bitmap = TimelineUtils.cachedImage(broadcast.getThumbnailUrl(), broadcast.getImageCacheKey());
						if (bitmap != null) {
							Intent intent = new Intent(getContext(),
									FullScreenImageActivity.class);
							intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageType", FullScreenImageActivity.ImageType.ImageType_Broadcast);
							intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageUrl", broadcast.getMedia().getPictureUrl());
							intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenCacheKey", broadcast.getImageCacheKey());
							intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImagePid", broadcast.getObjectId());
							getContext().startActivity(intent);
						}
					}
				});
				break;
			default:
				break;
			}
			break;
		default:
			// This branch serves both comment view types, and the comment's own type decides what
			// is shown further down.
			final BroadcastComment comment = (BroadcastComment) getItem(position);
			final Holder vh = (Holder) view.getTag();

			TimelineUtils.setAvatarImageView(comment.getUser().getObjectId(),
					comment.getUser().getAvatarUrl(), vh.avatarView);
			// Each bind sets a new listener, which replaces the one a recycled row had for its
			// earlier comment.
			vh.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mReadonlyMode) {
						// The logged-in user opens BroadcastActivity and anyone else opens
						// SomeoneProfileActivity; each extra key must match what its target
						// activity reads.
						if (PLTUser.isLoginUser(comment.getUser())) {
							Intent intent = new Intent(getContext(),
									BroadcastActivity.class);
							intent.putExtra(
									"com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID",
									comment.getUser().getObjectId());
							getContext().startActivity(intent);
						} else {
							Intent intent = new Intent(getContext(),
									SomeoneProfileActivity.class);
							intent.putExtra(
									"com.elromex.live255.activity.SomeoneProfileActivity.EXTAR_USER_ID",
									comment.getUser().getObjectId());
							getContext().startActivity(intent);
						}
					}
				}
			});

			vh.userLabel.setText(comment.getUser().getName());

			// The audio view and the text label are each set visible or gone on every bind, so a
			// recycled row never shows both.
			if (comment.getType() == PLTComment.PLTCommentType.AUDIO) {
				vh.audioView.setVisibility(View.VISIBLE);
				vh.contentLabel.setVisibility(View.GONE);
				// In read-only mode the audio view is not bound to the player, but its duration is
				// still shown.
				if (!mReadonlyMode) {
					mAudioPlayer.bindView(vh.audioView,
							comment.getSource());
				}
				setDuration(vh.audioView, comment);
			} else {
				vh.contentLabel.setVisibility(View.VISIBLE);
				vh.audioView.setVisibility(View.GONE);
				vh.contentLabel.setText(EmojiParser.getInstance(context)
						.convetToHtml(comment.getContent(), context));
			}

			// The relative text, such as "5 minutes ago", is worked out at bind time and only
			// changes when the row is bound again.
			vh.dateLabel.setText(DateUtils.getRelativeTimeSpanString(comment
					.getCreatedAt().getTime()));
			// Each state sets both markers, so a recycled row never keeps the previous comment's
			// indicator.
			switch (comment.mCommentState) {
			case CommentState_Failed:
				vh.uploadFailedMarker.setVisibility(View.VISIBLE);
				vh.uploadIndicator.setVisibility(View.INVISIBLE);
				break;
			case CommentState_Normal:
				vh.uploadFailedMarker.setVisibility(View.INVISIBLE);
				vh.uploadIndicator.setVisibility(View.INVISIBLE);
				break;
			case CommentState_Uploading:
				vh.uploadFailedMarker.setVisibility(View.INVISIBLE);
				vh.uploadIndicator.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent) {
		View view = null;
		switch (getItemViewType(position)) {
		case VIEW_TYPE_SUBJECT:
			final PLTBroadcast broadcast = (PLTBroadcast) getItem(position);
			// Text broadcasts get the plain row, and every other type gets a media row built for
			// that broadcast.
			if (broadcast.getType() == PLTBroadcast.PLTBroadcastType.Text) {
				view = BroadcastRowAdapter.newView(context);
			} else {
				view = BroadcastRowAdapter.newMediaView(context, broadcast);
			}
			break;

		case VIEW_TYPE_COMMENT_AUDIO:
		case VIEW_TYPE_COMMENT_TEXT:
			view = LayoutInflater.from(context).inflate(R.layout.row_comment, null);
			Holder vh = new Holder();
			vh.avatarView = (ImageView) view.findViewById(R.id.avatarView);
			vh.userLabel = (TextView) view.findViewById(R.id.userLabel);
			vh.contentLabel = (TextView) view.findViewById(R.id.contentLabel);
			vh.dateLabel = (TextView) view.findViewById(R.id.dateLabel);
			vh.audioView = (AudioView) view.findViewById(R.id.audioView);
			vh.audioView.setBackgroundTransparent(true);
			vh.uploadIndicator = (ProgressBar) view.findViewById(R.id.uploadIndicator);
			vh.uploadFailedMarker = (ImageView) view.findViewById(R.id.uploadFailedMarker);
			// The holder is stored as the tag so that bindView can read the child views back
			// without looking them up again.
			view.setTag(vh);
			break;
		default:
			view = BroadcastRowAdapter.newView(context);
			break;
		}
		return view;
	}

	/**
	 * The position counts comments only, so getComment(0) returns mObjects.get(1).
	 */
	public BroadcastComment getComment(int position) {
		return (BroadcastComment) mObjects.get(position + COMMENT_ITEM_START_POS);
	}

	/**
	 * With atFront, the comment goes to index 1, just after the subject; with an empty list this
	 * throws IndexOutOfBoundsException, so setSubject must run first.
	 */
	public void addComment(BroadcastComment comment, boolean atFront) {
		if (atFront) {
			mObjects.add(COMMENT_ITEM_START_POS, comment);
		} else {
			mObjects.add(comment);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * The state is set before insertion, so the first bind already shows the upload spinner.
	 */
	public void addFakeComment(BroadcastComment comment, boolean atFront) {
		comment.mCommentState = BroadcastComment.BroadcastCommentState.CommentState_Uploading;
		addComment(comment, atFront);
	}
	
	/**
	 * The comment is changed in place, so it must be the same instance passed to addFakeComment
	 * for its row to show the new state.
	 */
	public void fakeCommentDidPublish(BroadcastComment comment, boolean success) {
		if (success) {
			comment.mCommentState = BroadcastComment.BroadcastCommentState.CommentState_Normal;
		} else {
			comment.mCommentState = BroadcastComment.BroadcastCommentState.CommentState_Failed;
		}
		notifyDataSetChanged();
	}
	
	public void addComment(BroadcastComment comment) {
		addComment(comment, false);
	}

	public void addComment(List<BroadcastComment> commentList) {
		addComment(commentList, false);
	}

	/**
	 * The same placement rule as the single-comment version applies, and the list keeps its order
	 * at index 1 or at the end.
	 */
	public void addComment(List<BroadcastComment> commentList, boolean atFront) {
		if (atFront) {
			mObjects.addAll(COMMENT_ITEM_START_POS, commentList);
		} else {
			mObjects.addAll(commentList);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Only the first element equal to the comment is removed; if there is none, the list is
	 * unchanged but still refreshed.
	 */
	public void removeComment(BroadcastComment comment) {
		mObjects.remove(comment);
		this.notifyDataSetChanged();
	}

	/**
	 * Whatever sits at index 0 is taken to be the old subject and is replaced; an empty list just
	 * gets the broadcast inserted.
	 */
	public void setSubject(PLTBroadcast broadcast) {
		if (mObjects.size() > 0) {
			mObjects.remove(0);
		}
		mObjects.add(0, broadcast);
		this.notifyDataSetChanged();
	}

	private void bindVideoPlayer(View view, final PLTBroadcast broadcast) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mReadonlyMode) {
					// Audio is stopped before the video starts, so the two never play together;
					// the cached thumbnail passed on may be null.
					stopAudioPlayer();
					Bitmap bitmap = TimelineUtils.cachedImage(broadcast.getThumbnailUrl(), broadcast.getImageCacheKey());
					getVideoPlayer().playVideoWithUrl(
							broadcast.getMedia().getSource(), bitmap, broadcast.getMedia().getOrientation());
				}
			}
		});
	}

	/**
	 * The player is created on first use with the host activity, and its delegate only supplies
	 * that activity; the other callbacks do nothing.
	 */
	private VideoPlayerView getVideoPlayer() {
		if (mVideoPlayer == null) {
			mVideoPlayer = new VideoPlayerView(mActivity);
			mVideoPlayer.initVideoPlayer(new VideoPlayerView.VideoPlayerViewDelegate() {
				
				@Override
				public void videoPlayerStartPlaying() {}
				
				@Override
				public void touchVideoPlayerView() {}
				
				@Override
				public void zoomVideoPlayer(boolean isFullScreen) {
				}
				
				@Override
				public Activity getVideoPlayerViewActivity() {
					return mActivity;
				}
			});
		}
		return mVideoPlayer;
	}
	
	private void stopAudioPlayer() {
		mAudioPlayer.stopPlayerAndResetAudioViewState();
	}

	private void stopVideoPlayer() {
		// getVideoPlayer is used here as well, so stopping creates the player if none exists yet.
		getVideoPlayer().stopMediaPlayer();
		getVideoPlayer().closeVideoPlayer();
	}

	/**
	 * Stops both the video and audio players; the audio player is reset but not released.
	 */
	public void stopPlayerOnPause() {
		stopVideoPlayer();
		stopAudioPlayer();
	}

	public void releaseAudioPlayer() {
		mAudioPlayer.releaseAudioPlayer();
	}

	private void setDuration(final AudioView audioView, final BroadcastComment comment) {
		// A known duration is shown at once, and the source tag also makes any fetch still pending
		// for an earlier comment on this view fail its check.
		if (comment.getDuration() > 0) {
			audioView.setTag(comment.getSource());
			audioView.setDuration(comment.getDuration());
		} else {
			// With no known duration the view shows 0 until a fetch succeeds; if the source is not
			// a valid URL, no fetch is made and it stays 0.
			audioView.setDuration(0);
			if (URLUtil.isValidUrl(comment.getSource())) {
				// tag the view with its source so a recycled view ignores stale results
				audioView.setTag(comment.getSource());
				M3u8DurationUtils.getM3u8Duration(comment.getSource(), new M3u8DurationUtils.NetM3u8Handler() {
					
					@Override
					public void onSuccess(JSONObject result) {
						// The model gets the duration on every success, but it is saved with
						// update only once endOfList reports the list complete; binds before that
						// may still show the partial value.
						int duration = Json.getInteger(result, "duration");
						boolean isCompleted = Json.getBoolean(result, "endOfList");
						//将数据存入model中
						comment.setDuration(duration);
						if (isCompleted) {
							//完成了取值，这个时候可以更新数据库
							comment.update();
						}
						// The view is updated only if it still carries this comment's source, so a
						// row recycled for another comment keeps its own value.
						if (audioView.getTag() != null && audioView.getTag().equals(comment.getSource())) {
							audioView.setDuration(duration);
						}
					}
					
					@Override
					public void onFailure(JSONObject result) {
						Log.w(TAG, "fetch m3u8 duration failed");
						// Clearing the tag means no later result for this source can update the
						// view until it is bound again.
						audioView.setTag(null);
					}
				});
			}
		}
	}
	
	/**
	 * The holder caches the child views of a comment row; newView fills it once and bindView
	 * reuses it.
	 */
	class Holder {
		ImageView avatarView;
		TextView userLabel;
		TextView contentLabel;
		TextView dateLabel;
		AudioView audioView;
		ProgressBar uploadIndicator;
		ImageView uploadFailedMarker;
	}
}
