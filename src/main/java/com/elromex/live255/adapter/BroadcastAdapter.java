/*
 * Shows a list of broadcasts, each row built and filled according to its media kind: text, audio,
 * video or picture. Row layout and shared binding go to BroadcastRowAdapter, while this adapter
 * adds row actions: delete with confirmation, open details and open a full-screen picture. One
 * audio player and one lazily built video player are shared by all rows, and starting either one
 * stops the other. The backing list changes only through the add, remove and clear methods, each
 * ending with notifyDataSetChanged. Server refreshes (one opened broadcast, or counters for a set
 * of ids) write into the list's objects in place and then redraw.
 */
package com.elromex.live255.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.BroadcastDetailActivity;
import com.elromex.live255.activity.FullScreenImageActivity;
import com.elromex.live255.adapter.row.BroadcastRowAdapter;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.player.AudioViewPlayer;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.VideoPlayerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastAdapter extends EnhancedArrayAdapter{

	private static final String TAG = "BroadcastAdapter";
	
	/**
	 * Each value must lie in 0 to VIEW_TYPE_COUNT - 1, so the count is PICTURE + 1 = 4; the list
	 * keeps a separate pool of recycled views per type.
	 */
	private static final int VIEW_TYPE_TEXT 		= 0,
			                 VIEW_TYPE_AUDIO 		= 1,
			                 VIEW_TYPE_VIDEO 		= 2,
			                 VIEW_TYPE_PICTURE 		= 3,
			                 VIEW_TYPE_COUNT 		= VIEW_TYPE_PICTURE + 1;

	private TextView mMeasureLinesLabel;
	private AudioViewPlayer mAudioViewPlayer;
	private VideoPlayerView mVideoPlayer;
	private Activity mActivity;
	private PLTBroadcast mLastAccessBroadcast;
	/**
	 * Ids of broadcasts whose rows are expanded; the set is handed to BroadcastRowAdapter.bindView
	 * on every bind so the state survives view recycling.
	 */
	private HashSet<Integer> mExpandedBroadcasts;
	/**
	 * Passed to row binding and to the detail screen; it stays false unless the three-argument
	 * constructor is used.
	 */
	private boolean mSomeoneRoom =false;
			
	public BroadcastAdapter(Activity context, TextView measureLinesLabel) {
		super(context);
		
		mActivity = context;
		mMeasureLinesLabel = measureLinesLabel;
		mAudioViewPlayer = new AudioViewPlayer();
		// Starting audio in any row closes the shared video player, so only one medium plays at a
		// time.
		mAudioViewPlayer.setCallback(new AudioViewPlayer.Callback() {
			@Override
			public void onStart() {
				stopVideoPlayer();
			}
		});
		
		mExpandedBroadcasts = new HashSet<Integer>();
	}
	public BroadcastAdapter(Activity context, TextView measureLinesLabel,boolean someoneRoom) {
		this(context, measureLinesLabel);
		mSomeoneRoom = someoneRoom;
	}
	@Override
	public int getItemViewType(int position) {
		
		PLTBroadcast item = (PLTBroadcast)getItem(position);
		
		int viewType;
		// Any broadcast type other than Audio, Picture or Video falls to the text layout.
		switch (item.getType()) {
			case Audio:
				viewType = VIEW_TYPE_AUDIO;
				break;
			case Picture:
				viewType = VIEW_TYPE_PICTURE;
				break;
			case Video:
				viewType = VIEW_TYPE_VIDEO;
				break;
			default:
				viewType = VIEW_TYPE_TEXT;
				break;
		}
		
		return viewType;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		// A view is inflated only when the list has none to recycle; a recycled view comes from
		// the same view-type pool, so its holder matches the item.
		if (convertView == null){
			convertView = newView(mContext, position, parent);
		}
		
		bindView(convertView, mContext, position);
		
		return convertView;
	}
	
	protected void prepareForReuse(Context context, View v) {
		
		BroadcastRowAdapter.Holder holder = (BroadcastRowAdapter.Holder)v.getTag();
		BroadcastRowAdapter.prepareForReuse(holder);
	}
	
	@Override
	protected void bindView(View v, Context context, int position) {
		
		final PLTBroadcast broadcast = (PLTBroadcast)getItem(position);

		BroadcastRowAdapter.Holder holder = (BroadcastRowAdapter.Holder)v.getTag();
		// Shared fields are bound first; the lines below then replace per-row listeners, so a
		// recycled view never keeps the previous item's click handlers.
		BroadcastRowAdapter.bindView(context, holder, mMeasureLinesLabel, broadcast, false, mSomeoneRoom, mExpandedBroadcasts);
		
		if (canRemove(broadcast)) {
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Playback is stopped before the dialog appears, even if the user then
					// cancels.
					stopPlayerOnPause();

					new AlertDialog.Builder(getContext())
					.setMessage(R.string.remove_warning)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BroadcastAPIClient.instance().deleteBroadcast(broadcast.getObjectId(), new ResponseHandler() {
					    		@Override
					    		public void onSuccess(JSONObject responseObject) {
					    			
					    			// The item leaves this list only after the server confirms the
					    			// delete; on failure the row stays and only a warning is
					    			// logged.
					    			removeBroadcast(broadcast);
					    			broadcast.remove();
					    			
					    			// Other screens holding the same broadcast learn its id
					    			// through a local broadcast so they can drop it too.
					    			Intent intent = new Intent("com.elromex.live255.BROADCAST_REMOVED_NOTIFICATION");
					    			intent.putExtra("com.elromex.live255.REMOVED_BROADCAST_ID", broadcast.getObjectId());
									LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
									
					    		}
					    		@Override
								public void onFailure(JSONObject responseObject) {
					    			Log.w(TAG, "deleteBroadcast failed: " + responseObject);
					    		}		    		
					    	});					
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();					
				}
			});

		}
		else {
			// INVISIBLE rather than GONE keeps the row layout the same size whether or not the
			// button shows.
			holder.removeButton.setVisibility(View.INVISIBLE);
		}
		
		holder.commentButton.setText(String.valueOf(broadcast.getCommentCount()));
		holder.commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcast detail
				mLastAccessBroadcast = broadcast;
				
				Intent intent = new Intent(getContext(), BroadcastDetailActivity.class);
				intent.putExtra("com.elromex.live255.activity.BroadcastDetailActivity.EXTRA_BROADCAST", broadcast);
				intent.putExtra("com.elromex.live255.activity.BroadcastDetailActivity.IS_SOMEONE_ROOM", mSomeoneRoom);
				getContext().startActivity(intent);
			}
		});		
		
		// Type-specific wiring; text rows need nothing beyond the shared binding above.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_AUDIO:	
				mAudioViewPlayer.bindView(BroadcastRowAdapter.getMediaHolder(holder).audioView, broadcast.getMedia().getSource());
				break;			
			case VIEW_TYPE_VIDEO:
				bindVideoPlayer(BroadcastRowAdapter.getMediaHolder(holder).imageView, broadcast);
				break;
			case VIEW_TYPE_PICTURE:
				BroadcastRowAdapter.getMediaHolder(holder).imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bitmap cachedImage = TimelineUtils.cachedImage(broadcast.getThumbnailUrl(), broadcast.getImageCacheKey());

						// The full-screen view opens only when the thumbnail is already cached;
						// before that, a tap does nothing.
						if (cachedImage != null) {
							Intent intent = new Intent(getContext(), FullScreenImageActivity.class);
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
	}
	
	private boolean canRemove(PLTBroadcast broadcast) { 
		// The owner is the login user, or the login user created it as delegator
		return (PLTUser.isLoginUser(broadcast.getOwner()) || PLTUser.getCurrentUser().getObjectId() == broadcast.getDelegator());
	}
	
	@Override
	protected View newView(Context context, int position, ViewGroup parent) {
		View view;
		
		// All three media types share one media layout built from the broadcast itself; text uses
		// the plain row.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_AUDIO:
			case VIEW_TYPE_VIDEO:
			case VIEW_TYPE_PICTURE:
				PLTBroadcast broadcast = (PLTBroadcast)getItem(position);
				view = BroadcastRowAdapter.newMediaView(context, broadcast);
				break;
			default:
				view = BroadcastRowAdapter.newView(context);
				break;
		}
		
		return view;
	}
	
	public void addBroadcast(PLTBroadcast broadcast, boolean atBegin) {
		if (atBegin) {
			// Inserting at index 0 puts the newest broadcast at the top of the list.
			mObjects.add(0, broadcast);
		} else {
			mObjects.add(broadcast);
		}
		notifyDataSetChanged();
	}
	
	public void addBroadcast(PLTBroadcast broadcast) {
		addBroadcast(broadcast, false);
	}

	public void addBroadcast(List<PLTBroadcast> broadcastList) {
		addBroadcast(broadcastList, false);
	}
	
	public void addBroadcast(List<PLTBroadcast> broadcastList, boolean atBegin) {
		if (atBegin) {
			// addAll at index 0 keeps the batch's own order, placed before the existing items.
			mObjects.addAll(0, broadcastList);
		} else {
			mObjects.addAll(broadcastList);
		}
	
		notifyDataSetChanged();
	}
	
	public void removeBroadcast(int broadcastId) {
		
		// Linear search by id; only the first match is removed.
		for (Object obj : mObjects) {
			PLTBroadcast broadcast = (PLTBroadcast)obj;
			if (broadcast.getObjectId() == broadcastId) {
				removeBroadcast(broadcast);
				// Stopping right after the removal also ends iteration over a list that was just
				// modified.
				break;
			}
		}
	}
	
	public void removeBroadcast(PLTBroadcast broadcast) {
		// Removal uses the list's equality; if no element matches, the list is unchanged but the
		// list view is still told to redraw.
		mObjects.remove(broadcast);
		notifyDataSetChanged();
	}
	
	public void clear() {
		mObjects.clear();
		notifyDataSetChanged();
	}
	
	private void bindVideoPlayer(View view, final PLTBroadcast broadcast) {
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops audio before starting video, matching the audio callback that stops video.
				stopAudioPlayer();
				
				Bitmap cachedImage = TimelineUtils.cachedImage(broadcast.getThumbnailUrl(), broadcast.getImageCacheKey());
				// The cached thumbnail, which may be null, is given to the player together with
				// the stream source and orientation.
				getVideoPlayer().playVideoWithUrl(broadcast.getMedia().getSource(), cachedImage, broadcast.getMedia().getOrientation());
			}
		});
	}
	
	private VideoPlayerView getVideoPlayer() {
		
		// Built on first use and reused afterward; all delegate callbacks except the activity
		// lookup are left empty.
		if (mVideoPlayer == null) {
			mVideoPlayer = new VideoPlayerView(mActivity);
			mVideoPlayer.initVideoPlayer(new VideoPlayerView.VideoPlayerViewDelegate() {

				@Override
				public void zoomVideoPlayer(boolean isFullScreen) {

				}

				@Override
				public Activity getVideoPlayerViewActivity() {
					return mActivity;
				}

				@Override
				public void videoPlayerStartPlaying() {

				}

				@Override
				public void touchVideoPlayerView() {

				}
			});

		}
		
	    return mVideoPlayer;
	}
	
	private void stopAudioPlayer() {
		mAudioViewPlayer.stopPlayerAndResetAudioViewState();
	}

	private void stopVideoPlayer() {
		// Goes through getVideoPlayer, so this call builds the player if none exists yet.
		VideoPlayerView videoPlayer = getVideoPlayer();
		videoPlayer.stopMediaPlayer();
		videoPlayer.closeVideoPlayer();
	}
		
	/**
	 * Stops both media players; it is also called before the delete dialog opens.
	 */
	public void stopPlayerOnPause() {
		stopVideoPlayer();
		stopAudioPlayer();
	}

	/**
	 * Releases only the audio player; the video player is not released here.
	 */
	public void releaseAudioPlayer() {
		mAudioViewPlayer.releaseAudioPlayer();
	}
	
	public void updateLastAccessBroadcast() {
		
		if (mLastAccessBroadcast != null) {
			// Force update the counters 
			mLastAccessBroadcast.invalidate();
			this.notifyDataSetChanged();
			
			// And query server
			updateBroadcast(mLastAccessBroadcast);
			mLastAccessBroadcast = null;
		}		
	}	
	
	private void updateBroadcast(final PLTBroadcast broadcast) {
		
		BroadcastAPIClient.instance().getBroadcast(broadcast.getObjectId(), new ResponseHandler() {
    		@Override
    		public void onSuccess(JSONObject responseObject) {
    			
	    		// The adapter's own copy is looked up again because the list may have changed
	    		// while the request was pending; if it is gone, the reply is ignored.
	    		int pos = mObjects.lastIndexOf(broadcast);
    			if (pos >= 0) {
    				PLTBroadcast targetBroadcast = (PLTBroadcast) mObjects.get(pos);
    				targetBroadcast.setValuesFromJson(responseObject);
    				// The liked flag is taken back from the stored object, so server values do not
    				// overwrite the local like state.
    				targetBroadcast.setLiked(broadcast.isLiked());
    				targetBroadcast.update();

    				// Update adapter
    				notifyDataSetChanged();
	    		}	    			
    		}
    		@Override
			public void onFailure(JSONObject responseObject) {
    		}		    		
    	});
	}
	
	public void updateBroadcastCounter(ArrayList<Integer> broadcastsToUpdate) {				
		
		// One request covers all given ids; the reply's "result" array holds one object per
		// broadcast with its three counters.
		BroadcastAPIClient.instance().getBroadcastCounter(broadcastsToUpdate, new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject responseObject) {

				JSONArray result = Json.getJSONArray(responseObject, "result");
				for (int i = 0; i < result.length(); i++) {
					JSONObject object = Json.getJSONObject(result, i);
					
					int broadcastId = Json.getInteger(object, "_id");
					PLTBroadcast broadcast = getBroadcast(broadcastId);
					// Ids no longer in the list are skipped; for example, if ids 5 and 9 are asked
					// for and only 5 is still listed, only 5 is updated.
					if (broadcast != null) {
						broadcast.setWatchCount(Json.getInteger(object, "total_watcher_counter"));
						broadcast.setLikeCount(Json.getInteger(object, "liker_counter"));
						broadcast.setCommentCount(Json.getInteger(object, "comment_counter"));
						broadcast.update();
					}
				}
				
				// Update adapter
				notifyDataSetChanged();				
			}
			
			@Override
			public void onFailure(JSONObject responseObject) {
			}
		});
	}
	
	/**
	 * Returns the first broadcast whose object id equals the given one, or null if none is found.
	 */
	private PLTBroadcast getBroadcast(int broadcastId) {

		for (Object obj : mObjects) {
			PLTBroadcast broadcast = (PLTBroadcast)obj;
			if (broadcast.getObjectId() ==  broadcastId) {
				return broadcast;
			}
		}
		return null;
	}	
}
