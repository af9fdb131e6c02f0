/*
 * Plays one video full screen. The video URL, rotation in degrees and thumbnail file path come
 * from the intent extras. The video is drawn into the SurfaceTexture of a GL surface view, and the
 * view and thumbnail are sized by that rotation. The toolbar's start and pause buttons drive a
 * single MediaPlayer through two shared flags: whether the player is prepared, and whether the GL
 * surface has been attached to it. The first start click attaches the surface, then calls reset,
 * setDataSource and prepareAsync. onPrepared starts playback, while completion or onPause clears
 * the prepared flag so the next start click prepares again.
 */
package com.elromex.live255.activity;

import static com.elromex.live255.widget.VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elromex.live255.R;
import com.elromex.live255.widget.VideoPlayerGLSurfaceView;
import com.elromex.live255.widget.VideoPlayerGLSurfaceView.VideoRotation;
import com.elromex.live255.widget.VideoPlayerToolbar;

import java.io.IOException;

public class FullScreenVideoPlayerActivity extends Activity{
	
    static final String TAG = "FullScreenVideoPlayerActivity";
    
    public static final String VIDEO_URL_KEY = "video_url";
    public static final String VIDEO_THUMBNAIL_URL_KEY = "thumbnail_url";
    public static final String VIDEO_ORIENTATION_KEY = "video_orientation";
    
    private String mPlayerUrl;
    
    private VideoPlayerGLSurfaceView mVideoPlayerGLView;
    private VideoPlayerToolbar mVideoPlayerToolbar;
    private ImageView mVideoThumbnailImageView;
    private ProgressBar mLoadingVideoProgressBar;
    /**
     * Set once the GL view's surface is handed to the player, and cleared by pauseAllPlayer so
     * that the next start click attaches it again.
     */
    private boolean mInitMediaPlayerSurfaceView = false;
    private MediaPlayer mMediaPlayer;
    /**
     * Read through videoPlayerIsPrepared and written only through setVideoPlayerIsPrepared, which
     * keeps the toolbar in step.
     */
    private boolean mMediaPlayerIsPrepared = false;
    
    /**
     * Rotation in degrees: 90 and 270 take the landscape layout path in relayoutViews, and any
     * other value takes the other path.
     */
    private int mVideoOrientation = 0;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.fullscreen_video_player_activity);
        
        // hide status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        						    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // get video url from intent bundle
        mPlayerUrl = getIntent().getExtras().getString(VIDEO_URL_KEY);
        // getInt yields 0 when the extra is absent, which selects the non-landscape layout.
        mVideoOrientation = getIntent().getExtras().getInt(VIDEO_ORIENTATION_KEY);
        
        mVideoPlayerGLView = (VideoPlayerGLSurfaceView)findViewById(R.id.fullScreenVideoPlayerGLSurfaceView);
        mVideoPlayerGLView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only INVISIBLE switches the toolbar back to VISIBLE; any other state, GONE
				// included, becomes INVISIBLE.
				int visibility = mVideoPlayerToolbar.getVisibility();
				
				if(visibility == View.INVISIBLE)
					mVideoPlayerToolbar.setVisibility(View.VISIBLE);
				else
					mVideoPlayerToolbar.setVisibility(View.INVISIBLE);
			}
		});
        
        mVideoThumbnailImageView = (ImageView)findViewById(R.id.fullScreenVideoThumbnailImageView);
        
        // Load thumbnail from filepath
		String videoThumbnailUrl = getIntent().getExtras().getString(VIDEO_THUMBNAIL_URL_KEY);
		// decodeFile returns null for a missing, unreadable or non-image path, so the placeholder
		// drawable is shown instead.
		Bitmap thumbnail = BitmapFactory.decodeFile(videoThumbnailUrl);
		if (thumbnail == null)
		{
			thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
		}
		mVideoThumbnailImageView.setImageBitmap(thumbnail);
        
		mLoadingVideoProgressBar = (ProgressBar)findViewById(R.id.fullScreenLoadingVideoProgressBar);
		// The spinner stays hidden until a start click begins preparing.
		setLoadingVideo(false);
        
        // initMediaPlayer must run before initPlayerToolbar, because the toolbar is given the
        // mMediaPlayer reference. The player listeners use mVideoPlayerToolbar, which is safe only
        // because they fire after both calls.
        initMediaPlayer(mVideoPlayerGLView);
        initPlayerToolbar();
        
        relayoutViews();
    }
    
    /**
     * Any value other than 90, 180 or 270 (for example 0, 360 or -90) maps to VideoRotation_0.
     */
    private VideoPlayerGLSurfaceView.VideoRotation getVideoRotation(int ScreenRotation) {
    	VideoRotation videoRotation = VideoRotation.VideoRotation_0;
    	
    	if(ScreenRotation == 90)
    		videoRotation = VideoRotation.VideoRotation_90;
    	else if (ScreenRotation == 180)
    		videoRotation = VideoRotation.VideoRotation_180;
    	else if (ScreenRotation == 270)
    		videoRotation = VideoRotation.VideoRotation_270;
    	
    	return videoRotation;
    }
    
    private void relayoutViews() {
		final float fullscreen_portait_width = getWindowManager().getDefaultDisplay().getWidth();
		final float fullscreen_portait_height = getWindowManager().getDefaultDisplay().getHeight();
		
		final int videoOrientation = mVideoOrientation;
		
		float playerWidth = fullscreen_portait_width;
		float playerHeight = fullscreen_portait_height;
		
		// Landscape video: the player view is sized to the display's current pixel width and
		// height. setVideoRotation is posted to run 200 ms later on this thread's looper, with
		// false as its last argument.
		if(videoOrientation == 90 || videoOrientation == 270) {
			// video player is in landscape mode.
			LayoutParams playerViewLayoutLP = (LayoutParams)mVideoPlayerGLView.getLayoutParams();
			playerViewLayoutLP.width = (int)playerWidth;
			playerViewLayoutLP.height = (int)playerHeight;
			mVideoPlayerGLView.setLayoutParams(playerViewLayoutLP);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mVideoPlayerGLView.setVideoRotation(getVideoRotation(videoOrientation), true, fullscreen_portait_width, fullscreen_portait_height, false);
				}
			}, 200);

			// video thumbnail is in landscape mode.
	        LayoutParams thumbnailViewLayoutLP = (LayoutParams) mVideoThumbnailImageView.getLayoutParams();
			// With a zero dimension the thumbnail keeps its existing layout size.
			if(playerWidth > 0 && playerHeight > 0) {
				// With r the default ratio: if height/width exceeds r, the thumbnail becomes r²·W
				// wide and r³·W high, so its height/width equals r. Otherwise it is r·H wide and H
				// high, so its width/height equals r.
				if(playerHeight/playerWidth > kVideoDefaultWidthHeightRatio) {
					
					thumbnailViewLayoutLP.width = (int) (kVideoDefaultWidthHeightRatio * kVideoDefaultWidthHeightRatio * playerWidth);
					thumbnailViewLayoutLP.height = (int) (kVideoDefaultWidthHeightRatio * kVideoDefaultWidthHeightRatio * kVideoDefaultWidthHeightRatio * playerWidth);
				}
				else {
					thumbnailViewLayoutLP.width = (int) (kVideoDefaultWidthHeightRatio * playerHeight);
					thumbnailViewLayoutLP.height = (int) playerHeight;
				}
			}
			mVideoThumbnailImageView.setLayoutParams(thumbnailViewLayoutLP);
		}
		else {
			// The other rotations request landscape orientation for the activity and let both
			// views fill their parent.
			lockDisplayOrientation();
			
			LayoutParams playerViewLayoutLP = (LayoutParams)mVideoPlayerGLView.getLayoutParams();
			playerViewLayoutLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
			playerViewLayoutLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mVideoPlayerGLView.setLayoutParams(playerViewLayoutLP);
	        
	        LayoutParams thumbnailViewLayoutLP = (LayoutParams)mVideoThumbnailImageView.getLayoutParams();
	        thumbnailViewLayoutLP.width  = ViewGroup.LayoutParams.MATCH_PARENT;
	        thumbnailViewLayoutLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        mVideoThumbnailImageView.setLayoutParams(thumbnailViewLayoutLP);
	        
			// Min and max of the display size are passed so the smaller value always goes first,
			// whichever way the display currently faces; the rotation is applied immediately here.
			mVideoPlayerGLView.setVideoRotation(getVideoRotation(videoOrientation), true, Math.min(fullscreen_portait_width, fullscreen_portait_height), Math.max(fullscreen_portait_width, fullscreen_portait_height), true);
		}
    }
    
    private void lockDisplayOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * INVISIBLE keeps the spinner's layout space, unlike GONE.
	 */
	private void setLoadingVideo(boolean loading) {
		if(loading)
			mLoadingVideoProgressBar.setVisibility(View.VISIBLE);
		else
			mLoadingVideoProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void initMediaPlayer(final VideoPlayerGLSurfaceView containerView) {
    	
    	mMediaPlayer = new MediaPlayer();
    	// On prepare: the prepared flag is set, which schedules the thumbnail hide; the toolbar
    	// shows the playing state, the spinner is hidden and playback starts.
    	mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				setVideoPlayerIsPrepared(true);
				mVideoPlayerToolbar.updateToolbarView(true);
				setLoadingVideo(false);
				mp.start();
			}
		});
    	
    	mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				
			}
		});
    	
    	mMediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				
			}
		});
    	
    	// Clearing the prepared flag shows the thumbnail again and routes the next start click
    	// through reset and prepareAsync.
    	mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				setVideoPlayerIsPrepared(false);
				mVideoPlayerToolbar.updateToolbarView(false);
			}
		});
    }
    
    private void initPlayerToolbar() {
    	mVideoPlayerToolbar = (VideoPlayerToolbar)findViewById(R.id.fullScreenVideoPlayerToolbar);
    	// The toolbar gets direct field references to the shared player and this activity.
    	mVideoPlayerToolbar.mMediaPlayer = mMediaPlayer;
    	mVideoPlayerToolbar.mActivity = this;
    	
    	mVideoPlayerToolbar.mStartButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Not prepared: load and prepare the URL. Prepared: toggle between pause and play.
				if(videoPlayerIsPrepared() == false) {
					if(mInitMediaPlayerSurfaceView == false) {
						SurfaceTexture st = mVideoPlayerGLView.getSurfaceTexture();
						Surface s = new Surface(st);
						mMediaPlayer.setSurface(s);
						s.release();
						
						mInitMediaPlayerSurfaceView = true;
					}
					
					String playUrl = mPlayerUrl;
					
					
					// reset returns the player to the idle state, so setDataSource is valid after
					// an earlier stop or completion.
					mMediaPlayer.reset();
					
					// With a null URL nothing is prepared and the spinner stays hidden.
					if(playUrl != null) {
						try {
							mMediaPlayer.setDataSource(playUrl);
						} catch (IOException e) {
							// On failure the player stays idle after reset and no spinner is
							// shown.
							Log.e(TAG, "IOException " + e);
							return;
						}
				        // prepareAsync runs only once setDataSource has succeeded; the spinner
				        // stays on until onPrepared hides it.
				        mMediaPlayer.prepareAsync();
						
				        setLoadingVideo(true);
					}
				}
				else {
					if(mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mVideoPlayerToolbar.updateToolbarView(false);
					}
					else
					{
						mMediaPlayer.start();
						mVideoPlayerToolbar.updateToolbarView(true);
					}
				}
			}
		});
    	
    	mVideoPlayerToolbar.mPauseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only while prepared and playing; in any other state the click does nothing.
				if(videoPlayerIsPrepared()) {
					if(mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mVideoPlayerToolbar.updateToolbarView(false);
					}
				}
			}
		});
    	
    	// Both screen-mode buttons are hidden in this activity.
    	mVideoPlayerToolbar.mFullScreenButton.setVisibility(View.GONE);
    	mVideoPlayerToolbar.mNormalScreenButton.setVisibility(View.GONE);
    }
    
    /**
     * Prepared hides the thumbnail 500 ms later through a posted Runnable; not prepared shows it
     * at once.
     */
    private void setVideoPlayerIsPrepared(boolean prepared) {
    	
    	mMediaPlayerIsPrepared = prepared;
    	mVideoPlayerToolbar.setVideoPlayerIsPrepared(prepared);
    	if (prepared)
    	{
    		new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mVideoThumbnailImageView.setVisibility(View.INVISIBLE);
				}
			}, 500);
    		
    	}
    	else {
    		mVideoThumbnailImageView.setVisibility(View.VISIBLE);
    	}
    }
    
    private boolean videoPlayerIsPrepared() {
    	return mMediaPlayerIsPrepared;
    }
    
    /**
     * stop, unlike pause, forces a new prepare. The surface flag is cleared too, so the next start
     * click attaches the surface, resets and prepares from the start.
     */
    private void pauseAllPlayer() {
    	
    	if(videoPlayerIsPrepared()) {
    		mMediaPlayer.stop();
    		mVideoPlayerToolbar.updateToolbarView(false);
    		setVideoPlayerIsPrepared(false);
    		mInitMediaPlayerSurfaceView = false;
    	}
    }
    
	@Override
	protected void onPause() {
		// The GL view is paused first, then the player is stopped, and super.onPause runs last.
		mVideoPlayerGLView.onPause();
		pauseAllPlayer();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mVideoPlayerGLView.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// After release this MediaPlayer instance cannot be used again.
		mMediaPlayer.release();
		super.onDestroy();
	}
    
    
}
