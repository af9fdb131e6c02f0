/*
 * Records a voice broadcast and publishes it, driven by the start and stop buttons. A start tap
 * adds a cache entry keyed by a fresh UUID and opens an odd-numbered session on
 * AudioMessageHandler. Once that start succeeds, the code asks the broadcast API for a publish
 * target and passes the returned URL back to the handler. mAudioSessionNumber is the shared state
 * that ties late callbacks to the session that issued them, and didStopRecordAudio closes the open
 * session by moving it to an even number. While recording, a per-second timer updates the duration
 * label and two images slide across the screen; pausing or destroying the activity stops any open
 * session.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.libbridge.CacheStore;
import com.elromex.live255.R;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.mediamessage.AudioMessageHandler;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.AudioRecordIndicatorView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class AudioBroadcastActivity extends Activity implements
		AudioMessageHandler.AudioMsgDelegate {
	static final String TAG = AudioBroadcastActivity.class.getSimpleName();
	/**
	 * Optional int extra. When it is absent, mVirtualUid stays 0, and in either case that value is
	 * passed to publishBroadcastAudioMessage.
	 */
	public static final String EXTRA_VIRTUAL_UID = "com.elromex.live255.activity.AudioBroadcastActivity.EXTRA_VIRTUAL_UID";

	private ImageButton mCloseButton;
	private FrameLayout mStartRecordFrameLayout, mStopRecordFrameLayout;

	private ImageButton mStartRecordButton, mStopRecordButton,mPrivateButton,
			mPublicButton;
	private FrameLayout mPrivateFrameLayout, mPublicFrameLayout;
	private TextView mRecordDurationTextView;
	private ImageView mVolumeSimulate1, mVolumeSimulate2;
	private Animation mAnimation1, mAnimation2;

	private AudioMessageHandler mAudioMessageHandler;

	/**
	 * Set when a start tap gets past prepareStartSpeak. The start callback measures the 1.1 s wait
	 * from it, and didStopRecordAudio uses it for its 1000 ms test.
	 */
	private long mAudioRecordStartTimeMS;

	private int mVirtualUid;
	
	// odd while a recording session is running
	private int mAudioSessionNumber;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_broadcast_activity);
        handleIntent();
        setupViews();
        // The indicator is created hidden and is only handed to the handler, together with this
        // activity as delegate.
        AudioRecordIndicatorView indicator = new AudioRecordIndicatorView(this);
        indicator.setVisibility(View.INVISIBLE);
        mAudioMessageHandler = new AudioMessageHandler(this,indicator,this);
    }
    
    private void handleIntent() {
        if (this.getIntent().hasExtra(EXTRA_VIRTUAL_UID)) {
        	mVirtualUid = this.getIntent().getExtras().getInt(EXTRA_VIRTUAL_UID);
        }
    }
	
	public void setupViews() {
		mCloseButton = (ImageButton) findViewById(R.id.audioBroadcastViewCloseButton);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mStartRecordFrameLayout = (FrameLayout) findViewById(R.id.audioBroadcastviewStartRecordFramelayout);
		mStopRecordFrameLayout = (FrameLayout) findViewById(R.id.audioBroadcastviewStopRecordFrameLayout);
		// Only the start frame shows at first; refreshViews swaps the two frames when recording
		// begins or ends.
		mStopRecordFrameLayout.setVisibility(View.GONE);
		mStartRecordButton = (ImageButton) findViewById(R.id.audioBroadcastviewStartRecord);

		mStartRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickStartRecordButton();
			}
		});
		mStopRecordButton = (ImageButton) findViewById(R.id.audioBroadcastviewStopRecord);
		mStopRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickStopRecordButton();
			}
		});
		mRecordDurationTextView = (TextView) findViewById(R.id.audioBroadcastRecordDuration);

		mPrivateFrameLayout = (FrameLayout) findViewById(R.id.audioBroadcastviewPrivateFrameLayout);
		mPublicFrameLayout = (FrameLayout) findViewById(R.id.audioBroadcastviewPublicFrameLayout);

		mPrivateButton = (ImageButton) findViewById(R.id.audioBroadcastPrivateButton);
		mPrivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectPublicType(false);
			}
		});

		mPublicButton = (ImageButton) findViewById(R.id.audioBroadcastPublicButton);
		mPublicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectPublicType(true);
			}
		});

		mVolumeSimulate1 = (ImageView) findViewById(R.id.audiobroadcastview_volume_simulate1);
		mVolumeSimulate1.setVisibility(View.INVISIBLE);
		// Offsets 10 and 40 make the two curves stop at different distances from the right edge,
		// and the 4 s and 5 s periods keep them out of step.
		mAnimation1 = getVolumeAnimation(
				R.drawable.audiobroadcastview_volume_simulatecurve1,
				mVolumeSimulate1, 4000, 10);

		mVolumeSimulate2 = (ImageView) findViewById(R.id.audiobroadcastview_volume_simulate2);
		mVolumeSimulate2.setVisibility(View.INVISIBLE);
		mAnimation2 = getVolumeAnimation(
				R.drawable.audiobroadcastview_volume_simulatecurve2,
				mVolumeSimulate2, 5000, 40);

		// Public is the default. The activated state of mPublicButton is the only record of this
		// choice; it is read when recording starts and when the views are refreshed.
		setSelectPublicType(true);
	}


	/**
	 * Sizes the image view to the decoded bitmap and builds an endless linear slide along x, from
	 * the start position to the screen width minus the bitmap width and offset. For a 1080 px
	 * display, a 200 px bitmap and offset 10, the view travels 870 px and restarts from 0 on each
	 * repeat.
	 */
	private TranslateAnimation getVolumeAnimation(int imgResId,
			ImageView simulate, int duration, int offfset) {
		simulate.setImageResource(imgResId);
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				imgResId);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The cast assumes the image's parent is a FrameLayout; any other parent throws
		// ClassCastException here.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) simulate.getLayoutParams();
		params.width = width;
		params.height = height;
		simulate.setLayoutParams(params);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);

		TranslateAnimation animation = new TranslateAnimation(0, size.x - width
				- offfset, 0, 0);
		animation.setDuration(duration);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		return animation;
	}


	/**
	 * Exactly one of the two buttons is left activated.
	 */
	private void setSelectPublicType(boolean isPublic) {
		mPrivateButton.setActivated(!isPublic);
		mPublicButton.setActivated(isPublic);
	}

	private void clickStartRecordButton() {
		// Disabling the button first stops a second tap from opening another session before the
		// callback re-enables it. If prepareStartSpeak refuses, the button is restored and nothing
		// else changes.
		mStartRecordButton.setEnabled(false);
		if (!mAudioMessageHandler.prepareStartSpeak()) {
			mStartRecordButton.setEnabled(true);
			return;
		}
		
		mAudioRecordStartTimeMS = System.currentTimeMillis();
		final boolean isPublic = mPublicButton.isActivated();
		
		// The UUID keys the cache entry made here, so the publish id the server returns later can
		// be attached to it in addAudioCommentAsync.
		final String uuid = UUID.randomUUID().toString();
		final CacheStore.PublishData publishData = new CacheStore.PublishData(uuid, isPublic, "", CacheStore.PublishData.kInvalidLocationData, CacheStore.PublishData.kInvalidLocationData, 0);
		CacheStore.appendMediaPublishData(publishData, CacheStore.kMediaType_Broadcast_Audio); // add to publish cache at first

		// The next number is odd, which marks a running session: from 0 the first start gives 1, a
		// stop moves it to 2, and the next start gives 3. Callbacks compare their captured
		// sessionNum with the field to tell whether a stop has moved it on.
		final int sessionNum = mAudioSessionNumber+1;
		mAudioSessionNumber = sessionNum;
		mAudioMessageHandler.startSpeak(uuid, sessionNum, new AudioMessageHandler.Callback() {
			@Override
			public void onFinish(boolean succ) {
				// On success, the publish request goes out once at least 1.1 s have passed since
				// the tap. With 300 ms elapsed it first sleeps 800 ms; with 1500 ms elapsed it
				// sends at once, but only if the session is still current.
				if (succ) {
					long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;
					if (msDuration < 1100L) {
						// wait until the recording has run for at least 1.1 seconds
						long delayInMilliseconds = 1100L - msDuration;
						
						// The sleep runs off the UI thread, and onPostExecute brings the send back
						// onto it.
						new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(delayInMilliseconds);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								addAudioCommentAsync(uuid, sessionNum, isPublic);
							}
						}.execute();
					} else {
						if (sessionNum == mAudioSessionNumber) {
							addAudioCommentAsync(uuid, sessionNum, isPublic);
						}
					}
					mStartRecordButton.setEnabled(true);
					// refreshViews(true) hides the start frame and shows the stop frame;
					// didStartRecordAudio then starts the timer and the sliding images.
					refreshViews(true);
					didStartRecordAudio();
				} else {
					// The stop step hides the indicator again, so the next tap can record.
					if (sessionNum == mAudioSessionNumber) {
						didStopRecordAudio();
					}
					mStartRecordButton.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Any open session is stopped first, so the number is even here. It is above zero only if some
	 * session was started in this activity, and only then is the success broadcast sent before
	 * finishing.
	 */
	private void clickStopRecordButton() {
		didStopRecordAudio();
		
		if (mAudioSessionNumber > 0) {
            Intent intent = new Intent("com.elromex.android.broadcast.PublishBroadcastMessageSuccess");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
		finish();
	}


	/**
	 * Cancels the duration timer. When a session is open (odd number), it stops that session and
	 * moves the number to even, so repeated calls stop a session only once. The post-increment
	 * passes the open number to stopSpeak: 3 is passed and the field becomes 4. The flag is false
	 * for a recording under 1000 ms since the start tap and true otherwise.
	 */
	private void didStopRecordAudio() {
		if (mRecordDurationTimer != null) {
			mRecordDurationTimer.cancel();
			mRecordDurationTimer = null;
		}
		
		if ((mAudioSessionNumber&1) == 1) {
			long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;
			mAudioMessageHandler.stopSpeak(mAudioSessionNumber++, msDuration < 1000L ? false : true);
		}
	}
	

    /**
     * Shared by didStartRecordAudio, didStopRecordAudio and refreshViews. Each cancels it and sets
     * it to null, because a cancelled Timer cannot schedule again.
     */
    Timer mRecordDurationTimer;
    /**
     * Seconds shown on the label; only refreshViews(false) resets it to zero.
     */
    private long mRecordDurationCounter;
    
	/**
	 * Runs on the Timer's own thread, so the counter change and text update are posted to the UI
	 * thread, where views may be touched.
	 */
	private class RecordDurationTimerTask extends TimerTask {
        public RecordDurationTimerTask() {
        }
        
        @Override
        public void run() {
            AudioBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordDurationCounter++;
                    mRecordDurationTextView.setText(changeSecondsToHHMMStyle(mRecordDurationCounter));
                }
            });
        }
    }
	
	private void didStartRecordAudio() {
		if (mRecordDurationTimer != null) {
			mRecordDurationTimer.cancel();
			mRecordDurationTimer = null;
		}
	    mRecordDurationTimer = new Timer("Player Duration Update Timer");
	    // With zero delay the first tick runs at once, so the label reads 00:01 right after
	    // recording starts and then advances each second.
	    mRecordDurationTimer.schedule(new RecordDurationTimerTask(), 0, 1000);

	    // This leaves the start frame INVISIBLE, replacing the GONE that refreshViews(true) set
	    // just before.
	    mStartRecordFrameLayout.setVisibility(View.INVISIBLE);
		mVolumeSimulate1.setVisibility(View.VISIBLE);
		mVolumeSimulate2.setVisibility(View.VISIBLE);
		mVolumeSimulate1.startAnimation(mAnimation1);
		mVolumeSimulate2.startAnimation(mAnimation2);
	}
	
	/**
	 * Recording mode hides the close button and keeps only the frame of the chosen visibility.
	 * Idle mode brings back both choice frames, the start frame and the close button, clears the
	 * images and timer, and resets the label to 00:00.
	 */
	private void refreshViews(boolean isRecording) {
		mPrivateFrameLayout.setVisibility(View.GONE);
		mPublicFrameLayout.setVisibility(View.GONE);
		if (isRecording) {
			mCloseButton.setVisibility(View.INVISIBLE);

			if ( mPublicButton.isActivated()) {
				mPrivateFrameLayout.setVisibility(View.GONE);
				mPublicFrameLayout.setVisibility(View.VISIBLE);
			} else {
				mPrivateFrameLayout.setVisibility(View.VISIBLE);
				mPublicFrameLayout.setVisibility(View.GONE);
			}
			mStartRecordFrameLayout.setVisibility(View.GONE);
			mStopRecordFrameLayout.setVisibility(View.VISIBLE);
		} else {
			mCloseButton.setVisibility(View.VISIBLE);

			mPrivateFrameLayout.setVisibility(View.VISIBLE);
			mPublicFrameLayout.setVisibility(View.VISIBLE);
			
			mStartRecordFrameLayout.setVisibility(View.VISIBLE);
			mStopRecordFrameLayout.setVisibility(View.GONE);

			mVolumeSimulate1.setAnimation(null);
			mVolumeSimulate2.setAnimation(null);	
			mVolumeSimulate1.setVisibility(View.INVISIBLE);
			mVolumeSimulate2.setVisibility(View.INVISIBLE);

			if (mRecordDurationTimer != null) {
				mRecordDurationTimer.cancel();
				mRecordDurationTimer = null;
			}
			
			mStopRecordFrameLayout.setVisibility(View.GONE);
			mStartRecordFrameLayout.setVisibility(View.VISIBLE);
			mRecordDurationCounter = 0;
			mRecordDurationTextView.setText(changeSecondsToHHMMStyle(mRecordDurationCounter));
		}
		
		if (!isRecording) {
			// Lets the publish-failure and pause paths return the start button to use.
			mStartRecordButton.setEnabled(true);
		}
	}
	
	/**
	 * Publishes only if the handler accepts preparePublishAudioMsg for this session; the returned
	 * flag is that answer, not the network result. On success, the server's "pid" is stored
	 * against the uuid's cache entry and "url_w" goes to the handler, with a flag saying whether
	 * this session is still the latest. On failure, a toast shows, the views go idle and any open
	 * session is stopped.
	 */
	private boolean addAudioCommentAsync(final String uuid, final int sessionNum, final boolean isPublic) {
		boolean bRet = mAudioMessageHandler.preparePublishAudioMsg(sessionNum);
		if (bRet) {
			BroadcastAPIClient.instance().publishBroadcastAudioMessage(0, mVirtualUid, isPublic, new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					CacheStore.updatePublishIdForPublishData(uuid, Json.getInteger(json, "pid"));
					
					mAudioMessageHandler.publishAudioMsg(sessionNum, Json.getString(json, "url_w"), sessionNum == mAudioSessionNumber);
				}
				
				@Override
				public void onFailure(JSONObject json) {
					Log.v(TAG, "json = "+ (json == null ? "send audio failure" : json));
					UIUtilities.showToast(AudioBroadcastActivity.this, getResources().getString(R.string.audiobroadcast_send_failure));
					refreshViews(false);
					didStopRecordAudio();
				}
			});
		}
		return bRet;
	}
	
	@Override
	public void audioMsgMediaUploadDone(boolean succ, String publishURL) {
		
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		// The screen stays on only while in the foreground; onPause clears the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPause() {
		// Leaving the foreground resets the controls and stops any open session before the
		// screen-on flag is cleared.
		refreshViews(false);
		didStopRecordAudio();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Any open session is stopped before the handler is released.
		didStopRecordAudio();
		mAudioMessageHandler.release();
		super.onDestroy();
	}
	
	/**
	 * Formats as minutes:seconds. Hours are dropped because minutes are taken modulo 60: 3725
	 * gives sec 5, remain 62, minute 2, so "02:05". Zero or negative input gives "00:00".
	 */
	private String changeSecondsToHHMMStyle(long seconds) {
		String time = "00:00";
		if (seconds > 0) {
			long remain = seconds;
			long sec = remain % 60;
			remain /= 60;
			long minute = remain % 60;

			time = String.format("%02d:%02d", minute, sec);
		}
		return time;
	}
}
