/*
 * Builds a horizontal video control bar in code, laid out left to right as a play/pause pair, an
 * elapsed-time label, a seek bar over a background image, a remaining-time label and a
 * full-screen/normal-screen pair. The owner must assign mMediaPlayer and mActivity before marking
 * the player prepared or playing, because the once-a-second timer task reads the player and posts
 * its work to that activity's UI thread. setVideoPlayerIsPrepared and setVideoPlayerIsPlaying
 * start or stop that timer. Each tick rewrites both labels and moves the seek bar, and releasing
 * the seek bar seeks the player proportionally.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerToolbar extends LinearLayout {
	static final String TAG = "VideoPlayerToolbar";

	/**
	 * Dereferenced by every timer tick and by a seek-bar release while prepared, so it must be set
	 * before either can happen.
	 */
	public MediaPlayer mMediaPlayer;
	/**
	 * Used only to run each timer tick on the UI thread.
	 */
	public Activity mActivity;
	
	public ImageButton mStartButton;
	public ImageButton mPauseButton;
	public TextView mLeftTimeTextView;
	public TextView mRightTimeTextView;
	public ImageButton mFullScreenButton;
	public ImageButton mNormalScreenButton;

	private LinearLayout mStartPauseLinearLayout;
	private LinearLayout mFullNormalScreenLinearLayout;
	private FrameLayout mSeekBarFrameLayout;
	private ImageView mSeekBarBackground;
	private SeekBar mSeekBar;
	/**
	 * Non-null only while ticking; each Timer owns its own background thread.
	 */
	private Timer mPlayerDurationTimer;
	
	/**
	 * Shown before any tick and again whenever the player is marked unprepared.
	 */
	private final String mTextViewInitValue = "00:00:00";
	/**
	 * Progress is a fraction of the duration in units of 1/100000, so 30 s into a 120 s video
	 * gives 25000.
	 */
	private final int mSeekBarMaxValue = 100000;
	
	/**
	 * Gates seeking in onStopTrackingTouch; ticks themselves don't check it.
	 */
	private boolean mMediaPlayerIsPrepared;
	
	public VideoPlayerToolbar(Context context) {
		this(context, (AttributeSet) null);
	}

	public VideoPlayerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);			
	}
	
	/**
	 * True starts ticking immediately. False stops the timer and resets both labels and the bar;
	 * formatting a string without specifiers returns it unchanged.
	 */
	public void setVideoPlayerIsPrepared(boolean isPrepared) {
		mMediaPlayerIsPrepared = isPrepared;
		
		if (mMediaPlayerIsPrepared) {
			createNewPlayerDurationTimer();
		} else {
			cancelPlayerDurationTimer();
			mLeftTimeTextView.setText(String.format(mTextViewInitValue));
			mRightTimeTextView.setText(String.format(mTextViewInitValue));
			mSeekBar.setProgress(0);
		}
	}
	
	/**
	 * Leaves the prepared flag alone; pausing just stops the timer, so the labels freeze at their
	 * last values.
	 */
	public void setVideoPlayerIsPlaying(boolean videoPlaying) {
		if (videoPlaying) {
			createNewPlayerDurationTimer();
		} else {
			cancelPlayerDurationTimer();
		}
	}
	
	/**
	 * Keeps exactly one of the start and pause buttons visible; true shows pause.
	 */
	public void updateToolbarView(boolean touchStartButton) {		
		if (!touchStartButton) {
			mStartButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.GONE);
		} else {
			mStartButton.setVisibility(View.GONE); 
			mPauseButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same pairing for zoom: true shows the normal-screen button and hides full-screen.
	 */
	public void updateZoomView(boolean touchFullScreenButton) {
		
		if (!touchFullScreenButton) {
			mFullScreenButton.setVisibility(View.VISIBLE);
			mNormalScreenButton.setVisibility(View.GONE);
		} else {
			mFullScreenButton.setVisibility(View.GONE); 
			mNormalScreenButton.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isFullScreen() {
		// Full-screen state is read back from button visibility, so it reflects only the last
		// updateZoomView call and starts false.
		return (mNormalScreenButton.getVisibility() == View.VISIBLE);
	}
	
	public boolean videoPlayerIsPrepared() {
		return mMediaPlayerIsPrepared;
	}
	
	private void cancelPlayerDurationTimer() {
		if (mPlayerDurationTimer != null) {
			mPlayerDurationTimer.cancel();
			mPlayerDurationTimer = null;
		}
	}
	
	/**
	 * A cancelled Timer can't be rescheduled, so a fresh one is made each time, and the old one is
	 * cancelled first so that repeated calls never leave two tick threads running.
	 */
	private void createNewPlayerDurationTimer() {
		if (mPlayerDurationTimer != null) {
			mPlayerDurationTimer.cancel();
		}
		
		mPlayerDurationTimer = new Timer("Player Duration Update Timer");
		// Delay 0 shows the current position at once; after that, ticks come every 1000 ms.
		mPlayerDurationTimer.schedule(new PlayerCurrentDurationTimerTask(), 0, 1000);
	}
	
	private void init(Context context) {
		mStartPauseLinearLayout = new LinearLayout(context);
		// Each child is added before its layout params are read, because addView supplies the
		// default params that are then adjusted.
		this.addView(mStartPauseLinearLayout);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)mStartPauseLinearLayout.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		mStartPauseLinearLayout.setLayoutParams(linearParams);
		
		mStartButton = new ImageButton(context);
		mStartPauseLinearLayout.addView(mStartButton);
		linearParams = (LinearLayout.LayoutParams)mStartButton.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		linearParams.leftMargin = 5;
		linearParams.rightMargin = 5;
		mStartButton.setLayoutParams(linearParams);
		
		mPauseButton = new ImageButton(context);
		mStartPauseLinearLayout.addView(mPauseButton);
		linearParams = (LinearLayout.LayoutParams)mPauseButton.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		linearParams.leftMargin = 5;
		linearParams.rightMargin = 5;
		mPauseButton.setLayoutParams(linearParams);
		
		// Hidden so the bar starts showing the start button.
		mPauseButton.setVisibility(View.GONE);

		mLeftTimeTextView = new TextView(context);
		mLeftTimeTextView.setText(mTextViewInitValue);
		this.addView(mLeftTimeTextView);
		linearParams = (LinearLayout.LayoutParams)mLeftTimeTextView.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		mLeftTimeTextView.setLayoutParams(linearParams);
		mLeftTimeTextView.setTextColor(getResources().getColorStateList(R.color.white));
		
		mSeekBarFrameLayout = new FrameLayout(context);
		this.addView(mSeekBarFrameLayout);
		linearParams = (LinearLayout.LayoutParams)mSeekBarFrameLayout.getLayoutParams();
		linearParams.width = LayoutParams.FILL_PARENT;
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		// Weight 1 gives the seek-bar frame all leftover width between the two time labels.
		linearParams.weight = 1;
		linearParams.leftMargin = 5;
		linearParams.rightMargin = 5;
		mSeekBarFrameLayout.setLayoutParams(linearParams);
		
		mSeekBarBackground = new ImageView(context);
		// Added before the seek bar, so the FrameLayout draws this image underneath it.
		mSeekBarFrameLayout.addView(mSeekBarBackground);
		FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)mSeekBarBackground.getLayoutParams();
		frameParams.width = LayoutParams.FILL_PARENT;
		frameParams.gravity = Gravity.CENTER_VERTICAL;
		frameParams.leftMargin = 5;
		frameParams.rightMargin = 5;
		mSeekBarBackground.setLayoutParams(frameParams);
		
		mSeekBar = new SeekBar(context);
		mSeekBar.setMax(mSeekBarMaxValue);
		mSeekBarFrameLayout.addView(mSeekBar);
		// Stays disabled until a tick sees a positive duration.
		mSeekBar.setEnabled(false);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mSeekBar.getLayoutParams();
		params.width = LayoutParams.FILL_PARENT;
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = 5;
		params.rightMargin = 5;
		mSeekBar.setLayoutParams(params);
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// Seeks only on release, not while dragging. With a 200000 ms duration and
				// progress 25000 it seeks to 50000 ms; the long cast matters because 200000 ×
				// 25000 overflows int.
				if (mMediaPlayerIsPrepared && mMediaPlayer.getDuration() > 0) {
					long seekToTime = (long)mMediaPlayer.getDuration() * seekbar.getProgress() / seekbar.getMax();
					mMediaPlayer.seekTo((int)seekToTime);		
				}
			}
		});
					
		mRightTimeTextView = new TextView(context);
		mRightTimeTextView.setText(mTextViewInitValue);
		this.addView(mRightTimeTextView);
		linearParams = (LinearLayout.LayoutParams)mRightTimeTextView.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		linearParams.rightMargin = 5;
		mRightTimeTextView.setLayoutParams(linearParams);
		mRightTimeTextView.setTextColor(getResources().getColorStateList(R.color.white));
		
		mFullNormalScreenLinearLayout = new LinearLayout(context);
		this.addView(mFullNormalScreenLinearLayout);
		linearParams = (LinearLayout.LayoutParams)mFullNormalScreenLinearLayout.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		mFullNormalScreenLinearLayout.setLayoutParams(linearParams);
		
		mFullScreenButton = new ImageButton(context);
		mFullNormalScreenLinearLayout.addView(mFullScreenButton);
		linearParams = (LinearLayout.LayoutParams)mFullScreenButton.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		linearParams.leftMargin = 5;
		linearParams.rightMargin = 5;
		mFullScreenButton.setLayoutParams(linearParams);
		
		mNormalScreenButton = new ImageButton(context);
		mFullNormalScreenLinearLayout.addView(mNormalScreenButton);
		linearParams = (LinearLayout.LayoutParams)mNormalScreenButton.getLayoutParams();
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		linearParams.leftMargin = 5;
		linearParams.rightMargin = 5;
		mNormalScreenButton.setLayoutParams(linearParams);
		
		// Hidden so the toolbar starts in the non-full-screen state.
		mNormalScreenButton.setVisibility(View.GONE);
		
		// Runs last, because it needs every button and the seek bar to exist.
		addImageResourceToViews(context);
	}
	
	/**
	 * A later tick with a positive duration re-enables the bar, so disabling here lasts only until
	 * then.
	 */
	public void setEnabledSeekBar(boolean enabled) {
		mSeekBar.setEnabled(enabled);
	}
	
	private void addImageResourceToViews(Context context) {
		mSeekBarBackground.setBackgroundResource(R.drawable.videodetail_slider_progress_background);
		UIUtilities.setViewBackgroundResource(mStartButton, R.drawable.videodetail_play_button_default, R.drawable.videodetail_play_button_pressed);
		UIUtilities.setViewBackgroundResource(mPauseButton, R.drawable.videodetail_pause_button_default, R.drawable.videodetail_pause_button_pressed);
		UIUtilities.setViewBackgroundResource(mFullScreenButton, R.drawable.videodetail_fullscreen_button_normal, R.drawable.videodetail_fullscreen_button_pressed);
		UIUtilities.setViewBackgroundResource(mNormalScreenButton, R.drawable.videodetail_normalscreen_button_normal, R.drawable.videodetail_normalscreen_button_pressed);
		
        mSeekBar.setThumb(getResources().getDrawable(R.drawable.videodetail_slider_thumb));
        mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.videodetail_slider_progress));
        
        // Converts a 14 dp thumb offset to pixels; at density 2.0 that is 28 px. The guard skips a
        // non-positive density.
        final float scale = context.getResources().getDisplayMetrics().density;
        if (scale > 0) {
        	mSeekBar.setThumbOffset((int)(14.0f * scale));
        }
	}
	
    public void setRotationDegree(int degree) {
        super.setRotation(degree);
    }
    
    public void setTranslateXDistance(float distance) {
        super.setTranslationX(distance);
    }
    
    public void setTranslateYDistance(float distance) {
        super.setTranslationY(distance);
    }
	
	/**
	 * Runs on the Timer thread and hands all player reads and view updates to the UI thread.
	 */
	private class PlayerCurrentDurationTimerTask extends TimerTask {

		@Override
		public void run() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Left duration
					long durationSeconds = mMediaPlayer.getCurrentPosition() / 1000;
					// Splits whole seconds into fields. For example, 3725 s gives 1 h, then (3725
					// − 3600) / 60 = 2 min, then 5 s, shown as "01:02:05".
					long hours = durationSeconds / 3600;
					long minutes = (durationSeconds - 3600 * hours) / 60;
					long seconds = durationSeconds - 3600 * hours - 60 * minutes;
					mLeftTimeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

					// Right duration and seekbar progress
					long totalDuration = mMediaPlayer.getDuration() / 1000;
					// When total seconds is not positive, the bar is left untouched and the right
					// label formats that raw value.
					if (totalDuration > 0) {
						// From here on, totalDuration holds the remaining seconds, which is what
						// the right label shows.
						totalDuration = totalDuration - durationSeconds;
						
						// totalDuration + durationSeconds restores the full length, so 30 s of 120
						// s gives 100000 × 30 / 120 = 25000; the long multiply avoids int
						// overflow.
						long seekBarProgress = (long) mSeekBar.getMax() * durationSeconds / (totalDuration + durationSeconds);
						mSeekBar.setProgress((int)seekBarProgress);
						// Seeking becomes possible as soon as a real duration is known.
						mSeekBar.setEnabled(true);
					}
					hours = totalDuration / 3600;
					minutes = (totalDuration - 3600 * hours) / 60;
					seconds = totalDuration - 3600 * hours - 60 * minutes;
					mRightTimeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				}
			});
		}
	}
	
}
