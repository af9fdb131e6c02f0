/*
 * A full-screen black overlay that streams audio from a URL with MediaPlayer and is shown as its
 * own window through the given WindowManager. The constructor inflates the layout and wires the
 * action bar, the playing indicator, the play button and the progress bar, then creates the
 * player, which at once starts preparing the URL asynchronously. The flag mAuidoPlayerIsPrepared,
 * shared by the player listeners and both click handlers, decides whether a click starts preparing
 * or stops playback. audioPreparing, audioPlaying and audioStopped switch the spinner, the looping
 * indicator and the button icon to match. Callers attach the view with showAudioPlayView, and the
 * cancel button releases the player and detaches it.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elromex.live255.R;

import java.io.IOException;

public class UploadAudioPlayer extends LinearLayout {
	private MediaPlayer mAudioPlayer = null;
	/**
	 * True only from onPrepared until a stop, a completion or a cancel; it is the sole state
	 * clickAudioPlayButton toggles on.
	 */
	private boolean mAuidoPlayerIsPrepared = false;
	private View mBackGroudView = null;// inflated root layout
	private String mAudioPlayURL;
	private WindowManager mWinManager = null;
	private ImageView mPlayIndicatorView = null;
	private AnimationDrawable mAnimationDrawable = null;
	
	ProgressBar mProgress;
	
	public UploadAudioPlayer(Context context, WindowManager win, String audioUrl) {
		super(context);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		setBackgroundColor(0xFF000000);
		mAudioPlayURL = audioUrl;
		mWinManager = win;

		// Inflated with no parent, so the next line sets full-size layout params before the view
		// is added.
		mBackGroudView = LayoutInflater.from(context).inflate(R.layout.upload_audio_player, null);
		mBackGroudView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setUpViews();
		addView(mBackGroudView);
	}

	/**
	 * initAudioPlayer must run last: it calls clickAudioPlayButton, which reaches audioPreparing
	 * and touches mProgress, mPlayIndicatorView and mAnimationDrawable, so these must already be
	 * set.
	 */
	private void setUpViews() {
		initActionBarView();
		initPlayIndicatorView();
		initPlayButton();
		initProgressBarView();
		initAudioPlayer();
	}

	private void initActionBarView() {
		ActionBarView actionBarView = (ActionBarView) mBackGroudView.findViewById(R.id.upload_audio_player_action_barview);
		actionBarView.mRightButton.setVisibility(View.GONE);
		actionBarView.mTitleTextView.setText(getResources().getString(R.string.upload_audio_player));
		actionBarView.mLeftButton.setText(getResources().getString(R.string.cancel));
		actionBarView.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop is called only while prepared and playing, but release runs in every case,
				// so the player cannot be used again after cancel.
				if (mAudioPlayer.isPlaying() && mAuidoPlayerIsPrepared) {
					audioStopped();
					mAudioPlayer.stop();
				}
				mAuidoPlayerIsPrepared = false;
				mAudioPlayer.release();
				removeAudioPlayView();
			}
		});
	}

	private void initPlayIndicatorView() {
		mPlayIndicatorView = (ImageView) mBackGroudView.findViewById(R.id.imageView_playing_indicator);

		// Five frames of 500 ms each, looping, give a 2.5 s cycle; the view stays hidden until
		// playback begins.
		mAnimationDrawable = new AnimationDrawable();
		mAnimationDrawable.addFrame(this.getResources().getDrawable(R.drawable.upload_audio_image_iem1), 500);
		mAnimationDrawable.addFrame(this.getResources().getDrawable(R.drawable.upload_audio_image_iem2), 500);
		mAnimationDrawable.addFrame(this.getResources().getDrawable(R.drawable.upload_audio_image_iem3), 500);
		mAnimationDrawable.addFrame(this.getResources().getDrawable(R.drawable.upload_audio_image_iem4), 500);
		mAnimationDrawable.addFrame(this.getResources().getDrawable(R.drawable.upload_audio_image_iem5), 500);
		mAnimationDrawable.setOneShot(false);

		mAnimationDrawable.start();
		mPlayIndicatorView.setImageDrawable(mAnimationDrawable);
		mPlayIndicatorView.setVisibility(View.GONE);
	}	
	
	private void initProgressBarView(){
		
		mProgress = (ProgressBar) mBackGroudView.findViewById(R.id.upload_audio_player_progressBar);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void initPlayButton() {
		ImageButton playButton = (ImageButton) mBackGroudView.findViewById(R.id.imageView_play_stop_and_start);
		// Starts on the stop icon because the player begins preparing during construction.
		playButton.setImageResource(R.drawable.upload_audio_stop_button_normal);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prepared and playing means this click will stop, so the play icon is shown;
				// otherwise the click starts or continues playback and the stop icon is shown.
				if (mAuidoPlayerIsPrepared) {
					if (mAudioPlayer.isPlaying()) {
						playButton.setImageResource(R.drawable.upload_audio_play_button_normal);
					} else {
						playButton.setImageResource(R.drawable.upload_audio_stop_button_normal);
					}
				} else {

					playButton.setImageResource(R.drawable.upload_audio_stop_button_normal);
				}
				clickAudioPlayButton();
			}
		});
	}

	private void initAudioPlayer() {
		mAudioPlayer = new MediaPlayer();

		mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before start so a click during playback takes the stop branch.
				mAuidoPlayerIsPrepared = true;
				audioPlaying();
				mp.start();
			}
		});

		mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing the flag makes the next click reset and re-prepare from the URL.
				mAuidoPlayerIsPrepared = false;
				audioStopped();
				mp.stop();
			}
		});
		clickAudioPlayButton();
	}

	public void clickAudioPlayButton() {

		// When not prepared, reset returns the player to idle so setDataSource is allowed; an
		// empty URL leaves it idle with no UI change, and an IOException sets the stopped UI. When
		// prepared, playback is stopped rather than paused, so the next click prepares again and
		// plays from the start.
		if (!mAuidoPlayerIsPrepared) {
			mAudioPlayer.reset();
			if (!TextUtils.isEmpty(mAudioPlayURL)) {
				try {
					audioPreparing();
					mAudioPlayer.setDataSource(mAudioPlayURL);
					mAudioPlayer.prepareAsync();
				} catch (IOException e) {
					audioStopped();
				}
			}
		} else {
			mAuidoPlayerIsPrepared = false;
			mAudioPlayer.stop();
			audioStopped();
		}
	}

	private void audioPreparing() {
		mProgress.setVisibility(View.VISIBLE);
		mPlayIndicatorView.setVisibility(View.GONE);
		mAnimationDrawable.stop();
	}

	private void audioPlaying() {
		mProgress.setVisibility(View.GONE);
		mPlayIndicatorView.setImageDrawable(mAnimationDrawable);
		mPlayIndicatorView.setVisibility(View.VISIBLE);
		mAnimationDrawable.start();
	}

	private void audioStopped() {
		mProgress.setVisibility(View.GONE);
		mAnimationDrawable.stop();
		// The last animation frame is left as a still image.
		mPlayIndicatorView.setImageResource(R.drawable.upload_audio_image_iem5);

		// Looked up again because initPlayButton keeps the button only as a local.
		ImageButton playButton = (ImageButton) mBackGroudView.findViewById(R.id.imageView_play_stop_and_start);
		playButton.setImageResource(R.drawable.upload_audio_play_button_normal);
	}

	/**
	 * Nothing is visible until this is called; params decide where the window is placed.
	 */
	public void showAudioPlayView(WindowManager.LayoutParams params) {
		mWinManager.addView(this, params);
	}

	private void removeAudioPlayView() {
		mWinManager.removeView(this);
	}
}
