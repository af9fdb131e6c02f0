/*
 * Plays audio message URLs one at a time through a single MediaPlayer. clickAudioMessageView acts
 * as a toggle: it prepares a new URL, stops the URL already playing, or switches to a different
 * one. onPrepared starts playback and the motion monitor, and completion stops both. The delegate
 * hears each status change and supplies the Activity this player passes to MotionMonitorUtils.
 */
package com.elromex.live255.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.elromex.live255.utils.MotionMonitorUtils;
import com.elromex.live255.widget.AudioMessageView;

import java.io.IOException;

public class AudioMessagePlayer implements MotionMonitorUtils.MotionMonitorUtilsDelegate {
	private static final String TAG = AudioMessagePlayer.class.getSimpleName();

	public interface AudioMessagePlayerDelegate {
		Activity getAudioMessagePlayerActivity();
		void playerStatusChanged();
	}

	// Strong reference: the delegate is kept alive as long as this player.
	private AudioMessagePlayerDelegate mDelegate;
	/**
	 * Set only in onPrepared. Cleared on completion and by a click while prepared. It selects
	 * which branch clickAudioMessageView takes.
	 */
	private boolean mAuidoPlayerIsPrepared = false;
	private MediaPlayer mAudioPlayer;
	/**
	 * The empty string means no current URL. Values are compared with TextUtils.equals.
	 */
	private String mCurrentAudioPlayerUrl = "";
	private MotionMonitorUtils mMotionMonitorUtils;

	public AudioMessagePlayer(AudioMessagePlayerDelegate delegate) {
		this.mDelegate = delegate;

		mAudioPlayer = new MediaPlayer();
		mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mAuidoPlayerIsPrepared = true;
				mp.start();
				if (mDelegate != null) {
					mDelegate.playerStatusChanged();
				}

				// mMotionMonitorUtils is assigned at the end of the constructor. That is safe
				// because these callbacks only follow a prepareAsync call made after construction.
				mMotionMonitorUtils.startMotionMonitor();
			}
		});

		mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mAuidoPlayerIsPrepared = false;
				if (mDelegate != null) {
					mDelegate.playerStatusChanged();
				}

				mMotionMonitorUtils.stopMotionMonitor();
			}
		});

		mMotionMonitorUtils = new MotionMonitorUtils(this);
	}

	public void clickAudioMessageView(String audioUrl, AudioMessageView audioMessageView) {
		// This branch also runs while an earlier URL is still preparing, because the flag is still
		// false then. The reset abandons that preparation and starts over.
		if (!mAuidoPlayerIsPrepared) {
			mAudioPlayer.reset();
			// An empty URL leaves the player reset and idle, and the view state is not changed.
			if (!TextUtils.isEmpty(audioUrl)) {
				mCurrentAudioPlayerUrl = audioUrl;

				try {
					mAudioPlayer.setDataSource(audioUrl);
				} catch (IOException e) {
					Log.e(TAG, "IOException " + e);
					mCurrentAudioPlayerUrl = "";
					audioMessageView.setAudioPlayingState(AudioMessageView.AudioPlayingState.AudioPlaying_Stop);
					return;
				}

				audioMessageView.setAudioPlayingState(AudioMessageView.AudioPlayingState.AudioPlaying_Prepare);
				mAudioPlayer.prepareAsync();
			}
		} else {
			// Cleared before either path below, so the player counts as unprepared until the next
			// onPrepared.
			mAuidoPlayerIsPrepared = false;

			// A click on the URL that is playing stops it. Example: clicking URL A once prepares
			// and plays it, and clicking A again reaches this branch and stops it.
			if (TextUtils.equals(audioUrl, mCurrentAudioPlayerUrl)) {
				mCurrentAudioPlayerUrl = "";
				mAudioPlayer.stop();
				mMotionMonitorUtils.stopMotionMonitor();
				audioMessageView.setAudioPlayingState(AudioMessageView.AudioPlayingState.AudioPlaying_Stop);
			} else {
				// A click on a different URL resets the player and prepares the new URL. On
				// failure, the monitor is stopped and the delegate is told as well as the view.
				mAudioPlayer.reset();
				if (!TextUtils.isEmpty(audioUrl)) {
					mCurrentAudioPlayerUrl = audioUrl;

					try {
						mAudioPlayer.setDataSource(audioUrl);
					} catch (IOException e) {
						Log.e(TAG, "IOException " + e);
						mCurrentAudioPlayerUrl = "";
						mMotionMonitorUtils.stopMotionMonitor();
						audioMessageView.setAudioPlayingState(AudioMessageView.AudioPlayingState.AudioPlaying_Stop);
						if (mDelegate != null) {
							mDelegate.playerStatusChanged();
						}
						return;
					}

					audioMessageView.setAudioPlayingState(AudioMessageView.AudioPlayingState.AudioPlaying_Prepare);
					mAudioPlayer.prepareAsync();
				} else {
					mCurrentAudioPlayerUrl = "";
				}
			}
		}
	}

	public AudioMessageView.AudioPlayingState audioPlayState(String audioUrl) {
		// PLAYING is returned only when prepared, actually playing and matching the URL.
		// Everything else, a URL still preparing included, gives AudioPlaying_Unkown.
		if (mAuidoPlayerIsPrepared && mAudioPlayer.isPlaying() && TextUtils.equals(audioUrl, mCurrentAudioPlayerUrl)) {
			return AudioMessageView.AudioPlayingState.AudioPlaying_Playing;
		} else {
			return AudioMessageView.AudioPlayingState.AudioPlaying_Unkown;
		}
	}

	public void stopAudioPlayer() {
		// Clearing the URL makes audioPlayState return AudioPlaying_Unkown for every URL from now
		// on.
		mCurrentAudioPlayerUrl = "";
		mAudioPlayer.stop();
		if (mDelegate != null) {
			mDelegate.playerStatusChanged();
		}
		mMotionMonitorUtils.stopMotionMonitor();
	}

	public void releaseAudioPlayer() {
		// After release the MediaPlayer cannot be used again, so call this only when the player is
		// done.
		mAudioPlayer.release();
	}

	@Override
	public boolean audioIsPlaying() {
		return mAuidoPlayerIsPrepared && mAudioPlayer.isPlaying();
	}

	@Override
	public Activity getMotionMonitorUtilsActivity() {
		// Returns null when there is no delegate.
		if (mDelegate != null) {
			return mDelegate.getAudioMessagePlayerActivity();
		}

		return null;
	}

}
