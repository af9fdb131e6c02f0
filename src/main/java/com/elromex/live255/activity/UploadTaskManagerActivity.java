/*
 * Lists upload tasks for one media source, either chat or broadcast, and lets the user switch
 * between the two through a pair of segment text views. The starting source comes from an intent
 * extra and selects the first UploadListViewAdapter. The right action-bar button toggles an edit
 * mode that is kept in mIsEditing and pushed to the adapter. Switching segments leaves edit mode,
 * stops monitoring on the old adapter, then installs and starts a new adapter. The adapter
 * monitors streaming events only between onResume and onPause.
 */
package com.elromex.live255.activity;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.adapter.UploadListViewAdapter;
import com.elromex.live255.widget.ActionBarView;

public class UploadTaskManagerActivity extends ListActivity {
	
	private UploadListViewAdapter mAdapter;
	/**
	 * Boxed flag, set to false in onCreate before any click listener can unbox it.
	 */
	private Boolean mIsEditing;
	/**
	 * Intent extra key whose value is a PLTAppConstants.MediaSource, read with getExtras().get and
	 * cast.
	 */
	public final static String UPLOAD_MEDIA_SOURCE = "com.elromex.live255.media_source";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_task_manager);
		mIsEditing = false;
		setupActionBarView();
		PLTAppConstants.MediaSource mediaSource = null;
		if (getIntent().hasExtra(UPLOAD_MEDIA_SOURCE)){
			mediaSource = (PLTAppConstants.MediaSource) getIntent().getExtras().get(UPLOAD_MEDIA_SOURCE);
		} else {
			new RuntimeException("did not set media source");
		}
		// mAdapter has to exist before setupSelectSegment runs and before onResume, because both
		// use it.
		setupAdapter(mediaSource);
		setupSelectSegment(mediaSource);
	}
	
	private void setupAdapter(PLTAppConstants.MediaSource mediaSource) {
		// Switching on a null mediaSource throws NullPointerException, as it does for any Java
		// enum switch.
		switch (mediaSource) {
		case kMediaSource_Broadcast:
			mAdapter = new UploadListViewAdapter(this, PLTAppConstants.MediaSource.kMediaSource_Broadcast);
			break;
		case kMediaSource_Chat:
			mAdapter = new UploadListViewAdapter(this, PLTAppConstants.MediaSource.kMediaSource_Chat);
			break;
		default:
			new RuntimeException("unexpected media source");
		}
		setListAdapter(mAdapter);
	}
	
	private void setupActionBarView() {
		final ActionBarView actionBarView = (ActionBarView) findViewById(R.id.upload_action_bar);
		actionBarView.mTitleTextView.setText(getString(R.string.upload_management));
		actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UploadTaskManagerActivity.this.finish();
			}
		});
		// The label shows what the next tap does: the edit title outside edit mode, and ok inside
		// it.
		actionBarView.mRightButton.setText(getResources().getString(R.string.edit_video_dlg_title));
		actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mIsEditing) {
					actionBarView.mRightButton.setText(getResources().getString(R.string.edit_video_dlg_title));
				} else {
					actionBarView.mRightButton.setText(getResources().getString(R.string.ok));
				}
				// The flag is flipped after the label is updated, then pushed to the adapter.
				mIsEditing = !mIsEditing;
				mAdapter.setIsEditing(mIsEditing);
			} 
		});
	}
	
	private void setupSelectSegment(PLTAppConstants.MediaSource mediaSource) {
		final TextView conversationTextView = (TextView) findViewById(R.id.not_upload_conversation);
		conversationTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the segment that is already selected does nothing.
				if (mAdapter.getMediaSourceType() != PLTAppConstants.MediaSource.kMediaSource_Chat) {
					// Leaves edit mode on the old adapter and resets the button label, so the flag
					// and label match the non-edit state before the adapter is replaced.
					if (mIsEditing) {
						ActionBarView actionBarView = (ActionBarView) findViewById(R.id.upload_action_bar);
						actionBarView.mRightButton.setText(getResources().getString(R.string.edit_video_dlg_title));
						mIsEditing = !mIsEditing;
						mAdapter.setIsEditing(mIsEditing);
					}
					// Stops the old adapter's monitoring before replacing it, and starts the new
					// one only after it is attached, so only one adapter is monitoring at a time.
					mAdapter.stopMonitorStreamingEvent();
					mAdapter = new UploadListViewAdapter(UploadTaskManagerActivity.this, PLTAppConstants.MediaSource.kMediaSource_Chat);
					// Here v is the conversation view; the broadcast view is looked up so it can
					// be un-highlighted.
					setSelectSegmentView(PLTAppConstants.MediaSource.kMediaSource_Chat, (TextView)v, (TextView)findViewById(R.id.not_upload_broadcast));
					setListAdapter(mAdapter);
					mAdapter.startMonitorStreamingEvent();
				}
			} 
		});
		final TextView broadcastTextView = (TextView) findViewById(R.id.not_upload_broadcast);
		broadcastTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same sequence as the conversation handler, aimed at the broadcast source.
				if (mAdapter.getMediaSourceType() != PLTAppConstants.MediaSource.kMediaSource_Broadcast) {
					if (mIsEditing) {
						ActionBarView actionBarView = (ActionBarView) findViewById(R.id.upload_action_bar);
						actionBarView.mRightButton.setText(getResources().getString(R.string.edit_video_dlg_title));
						mIsEditing = !mIsEditing;
						mAdapter.setIsEditing(mIsEditing);
					}
					mAdapter.stopMonitorStreamingEvent();
					mAdapter = new UploadListViewAdapter(UploadTaskManagerActivity.this, PLTAppConstants.MediaSource.kMediaSource_Broadcast);
					setSelectSegmentView(PLTAppConstants.MediaSource.kMediaSource_Broadcast, (TextView)findViewById(R.id.not_upload_conversation), (TextView)v);
					setListAdapter(mAdapter);
					mAdapter.startMonitorStreamingEvent();
				}
			} 
		});
		// Gives the segments their first highlight so it matches the starting source.
		setSelectSegmentView( mediaSource, conversationTextView, broadcastTextView);
	}
	
	/**
	 * The selected view gets white text and the selected background; the other gets the colour
	 * resource and its own background. Any other source leaves both views unchanged.
	 */
	private void setSelectSegmentView(PLTAppConstants.MediaSource mediaSource, TextView conversationTextView, TextView broadcastTextView) {
		if (mediaSource == PLTAppConstants.MediaSource.kMediaSource_Chat) {
			conversationTextView.setTextColor(Color.WHITE);
			conversationTextView.setBackgroundResource(R.drawable.unupload_text_view_conversation_select);
			broadcastTextView.setTextColor(getResources().getColor(R.color.color_4a8ff8a10));
			broadcastTextView.setBackgroundResource(R.drawable.unupload_text_view_broadcast);
		} else if (mediaSource == PLTAppConstants.MediaSource.kMediaSource_Broadcast) {
			broadcastTextView.setTextColor(Color.WHITE);
			broadcastTextView.setBackgroundResource(R.drawable.unupload_text_view_conversation_select);
			conversationTextView.setTextColor(getResources().getColor(R.color.color_4a8ff8a10));
			conversationTextView.setBackgroundResource(R.drawable.unupload_text_view_conversation);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts monitoring whenever the activity becomes visible; onPause stops it again, so the
		// two calls stay paired.
		mAdapter.startMonitorStreamingEvent();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAdapter.stopMonitorStreamingEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
