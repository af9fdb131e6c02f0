/*
 * A video player widget that stacks a GL video surface, a thumbnail placeholder, a loading
 * spinner, a bottom toolbar and a close button in a FrameLayout, and shows itself as an overlay
 * window through the host activity's WindowManager. initVideoPlayer must run before anything else:
 * it stores the delegate that supplies the activity and creates the MediaPlayer and the handler
 * that later calls use without null checks. playVideoWithUrl rebuilds the GL view, stores the URL
 * and, after 500 ms, clicks the toolbar's start button. The start listener binds the surface once,
 * resets the player, sets the data source and prepares asynchronously, and onPrepared starts
 * playback. The prepared, showing, paused and surface-bound flags are shared by these listeners,
 * while relayoutViews sizes the views and locks or unlocks orientation for full and normal screen.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.VideoPlayerGLSurfaceView.VideoRotation;

import java.io.IOException;

public class VideoPlayerView extends  FrameLayout {

	//////////////////////////////////////////////////////////////////: ui sub views
	private VideoPlayerToolbar 				mVideoPlayerToolbar;
	/**
	 * Created in initGLSurfaceView and handed to the toolbar, which holds the same instance.
	 * destoryVideoPlayer releases and nulls it, and pause, stop and the click listeners
	 * dereference it directly, so none of them may run after that.
	 */
	private MediaPlayer 					mMediaPlayer;
	private ImageButton 					mCloseButton;
	
	/**
	 * Kept so that setVideoPlayerIsPrepared(false) can put the current video's thumbnail back over
	 * the GL view whenever playback is not prepared.
	 */
	private Bitmap mVideoThumbnailBitmap;
	private ImageView mVideoThumbnailImageView;
	private ProgressBar mLoadingVideoProgressBar;
	
	private VideoPlayerGLSurfaceView 		mVideoPlayerGLView;
	
	private static final String TAG = VideoPlayerView.class.getSimpleName();
	/**
	 * Supplies the host Activity for the window manager, window flags and requested orientation.
	 * It also receives start, touch and full-screen notifications.
	 */
	public static interface VideoPlayerViewDelegate {
		 void videoPlayerStartPlaying() ;
		 void touchVideoPlayerView();
		 // notify full screen change
		 void zoomVideoPlayer(boolean fullscreen);
		 Activity getVideoPlayerViewActivity();
		}

	private VideoPlayerViewDelegate mDelegate;
	/**
	 * Becomes true only after wm.addView succeeds. It guards against adding or removing the window
	 * twice, and onPrepared ignores a prepare result while it is false.
	 */
	private boolean mShowing;
	private boolean mPaused;
	
	/**
	 * A null value means nothing is loaded, so the next playVideoWithUrl always proceeds.
	 * closeVideoPlayer clears it for that reason.
	 */
	private String mPlayerUrl;
	
	/**
	 * Rotation in degrees. relayoutViews treats 90 and 270 differently from every other value, and
	 * getVideoRotation maps it for the GL view.
	 */
	private int mVideoOrientation;
	private boolean mMediaPlayerIsPrepared = false;
	private Handler 						mHandler;
	/**
	 * Whether the current GL view's SurfaceTexture has been given to the MediaPlayer. It is
	 * cleared when the GL view is recreated or the player is stopped, so the next start click
	 * binds the surface again.
	 */
	private boolean mInitMediaPlayerSurfaceView = false;
	public VideoPlayerView(Context context) {
		this(context, null);
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		// Children are added in z-order. The GL view sits at the bottom with the thumbnail
		// covering it until prepared, then come the spinner and toolbar, with the close button on
		// top.
		mVideoPlayerGLView = new VideoPlayerGLSurfaceView(context);
		addView(mVideoPlayerGLView);
		// addView without params gives the child FrameLayout default params, so this cast holds
		// and the params can be edited in place.
		FrameLayout.LayoutParams glViewParams = (FrameLayout.LayoutParams) mVideoPlayerGLView.getLayoutParams();
		// A 4:3 box of 320 by 240, converted by UIUtilities.getPixelValue. relayoutViews later
		// replaces it once a delegate exists.
		glViewParams.width = (int) UIUtilities.getPixelValue(context, 320.0f);
		glViewParams.height = (int) UIUtilities.getPixelValue(context, 240.0f);
		glViewParams.gravity = Gravity.CENTER;
		mVideoPlayerGLView.setLayoutParams(glViewParams);
		mVideoThumbnailImageView = new ImageView(context);
		addView(mVideoThumbnailImageView);
		FrameLayout.LayoutParams thumbnailViewParams = (FrameLayout.LayoutParams) mVideoThumbnailImageView.getLayoutParams();
		thumbnailViewParams.width = (int) UIUtilities.getPixelValue(context, 320.0f);
		thumbnailViewParams.height = (int) UIUtilities.getPixelValue(context, 240.0f);
		thumbnailViewParams.gravity = Gravity.CENTER;
		mVideoThumbnailImageView.setLayoutParams(thumbnailViewParams);
		mVideoThumbnailImageView.setImageResource(R.drawable.black_placeholder); 
		mLoadingVideoProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
		addView(mLoadingVideoProgressBar);
		FrameLayout.LayoutParams progressBarParams = (FrameLayout.LayoutParams) mLoadingVideoProgressBar.getLayoutParams();
		progressBarParams.gravity = Gravity.CENTER;
		progressBarParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		progressBarParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mLoadingVideoProgressBar.setLayoutParams(progressBarParams);
		
		mVideoPlayerToolbar = new VideoPlayerToolbar(context);
		mVideoPlayerToolbar.setBackgroundResource(R.drawable.videoplayerview_toolbar_background);
		addView(mVideoPlayerToolbar);
		FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) mVideoPlayerToolbar.getLayoutParams();
		toolbarParams.gravity = Gravity.BOTTOM;
		toolbarParams.height = (int) UIUtilities.getPixelValue(context, 54.0f);
		toolbarParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mVideoPlayerToolbar.setLayoutParams(toolbarParams);
		setLoadingVideo(false); 
		
		mCloseButton = new ImageButton(context);
		UIUtilities.setViewBackgroundResource(mCloseButton, R.drawable.videoplayerview_closebutton, R.drawable.videoplayerview_closebutton_pressed);
		
		addView(mCloseButton);
		FrameLayout.LayoutParams closeButtonParams = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
		closeButtonParams.gravity = Gravity.RIGHT;
		closeButtonParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		closeButtonParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		closeButtonParams.rightMargin = (int) UIUtilities.getPixelValue(context, 5.0f);
		closeButtonParams.topMargin = (int) UIUtilities.getPixelValue(context, 5.0f);
		mCloseButton.setLayoutParams(closeButtonParams);
	}
	/**
	 * Order matters here. initGLSurfaceView creates the MediaPlayer that initPlayerToolbar hands
	 * to the toolbar, and relayoutViews(false) needs the delegate but not the handler.
	 */
	public void initVideoPlayer(VideoPlayerViewDelegate delegate) {
		mDelegate = delegate;
		initGLSurfaceView();
		initPlayerToolbar();
		initHandler(); 
		initCloseButton(); 
		// layout 
		relayoutViews(false);
	}
	public void showView() {
		if(!mShowing) {
			  
			// Requires initVideoPlayer to have set the delegate, otherwise this dereference fails.
			WindowManager wm = mDelegate.getVideoPlayerViewActivity().getWindowManager();
			WindowManager.LayoutParams vl = new WindowManager.LayoutParams();
			 vl.width = WindowManager.LayoutParams.MATCH_PARENT;
			 vl.height = WindowManager.LayoutParams.WRAP_CONTENT;
			 vl.gravity = Gravity.TOP;
		     // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it,
		     // and FLAG_NOT_FOCUSABLE keeps key input with the activity.
		     vl.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		      try
		        {
		            wm.addView(this, vl);
		           // Set only after addView returns, so a thrown error leaves mShowing false; the
		           // catch rethrows it unchanged.
		           mShowing = true;
		        }
		        catch (Throwable e)
		        {
		            throw e;
		        }
			
		}
	}
	
	public void dismissView() {
		  
				if(mShowing) {
				 WindowManager wm = mDelegate.getVideoPlayerViewActivity().getWindowManager();
				 try {
					 wm.removeView(this);  
				 } finally {
					 // Cleared even if removeView throws, so a later showView will try to add the
					 // window again.
					 mShowing = false;
				 }
				 
				}
	}

	public void playVideoWithUrl(String playerUrl, Bitmap thumbnail, int videoOrientation)
	{
		// If mPlayerUrl is null, the call always proceeds, even with a null playerUrl. Otherwise
		// it proceeds only for a non-null URL that differs. For example, calling twice with the
		// same URL restarts nothing, and passing null after a URL is ignored.
		if(mPlayerUrl == null || (playerUrl != null && playerUrl.compareTo(mPlayerUrl) != 0)) {
			showView();
			// This runs relayoutViews(false) while mVideoOrientation still holds the previous
			// value. The start click relayouts again with the new one.
			createNewPlayerGLView(); // recreate PlayerView GLView
			mPlayerUrl = playerUrl;
			mVideoOrientation = videoOrientation;
			mVideoThumbnailBitmap = thumbnail;

			mVideoThumbnailImageView.setImageBitmap(mVideoThumbnailBitmap); 
			// Shows the new thumbnail and makes the delayed start click take the prepare path
			// rather than the play/pause path.
			setVideoPlayerIsPrepared(false);
			// start playback after a short delay
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					 // The click runs the start listener from initPlayerToolbar, which binds the
					 // new GL view's surface and calls prepareAsync.
					 mVideoPlayerToolbar.mStartButton.performClick();
				}
			}, 500);
		}
		
	}
 
	public void pauseMediaPlayer() {
		// An IllegalStateException from pausing in an invalid player state is logged and
		// swallowed, and the toolbar is still switched to its not-playing look.
		try {
			mMediaPlayer.pause();
		} catch (IllegalStateException e) {
			Log.v(TAG, "stop player throw exception");
		}
		mVideoPlayerToolbar.updateToolbarView(false);
	}
	public void stopMediaPlayer()  {
		try {
			mMediaPlayer.stop();
		} catch (IllegalStateException e) {
			Log.v(TAG, "stop player throw exception");
		}
		
		mVideoPlayerToolbar.updateToolbarView(false);
		// A stopped MediaPlayer must be prepared again. Clearing both flags sends the next start
		// click through surface binding, reset and prepareAsync.
		setVideoPlayerIsPrepared(false); 
		mInitMediaPlayerSurfaceView = false; // tobe recreated
	}
	
	 
	public void pauseView(boolean isPause) {
		// While paused, onPrepared discards prepare results, so playback does not start behind a
		// paused screen.
		mPaused = isPause;
		if (isPause)
		{
			mVideoPlayerGLView.onPause();
		} 
		else
		{
			mVideoPlayerGLView.onResume();
		}
	}
	
	public void destoryVideoPlayer() {
		if (mMediaPlayer != null)
		{
			// Drops pending delayed runnables (the start click, the thumbnail clearing, the
			// rotation) before releasing. With a null player the whole call does nothing, so
			// repeated calls are harmless.
			mHandler.removeCallbacksAndMessages(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public boolean isFullScreenPlayVideo() {
		// Short-circuit order means isPlaying is queried only on a prepared player.
		return videoPlayerIsPrepared() && mMediaPlayer.isPlaying() && mVideoPlayerToolbar.isFullScreen();
	}
	
	public void closeVideoPlayer() {
		// The pause click pauses only when prepared and playing. Clearing the URL lets a later
		// playVideoWithUrl with the same URL start again.
		mVideoPlayerToolbar.mPauseButton.performClick();
		mPlayerUrl = null; 
		dismissView();	
	}

	private void setVideoPlayerIsPrepared(boolean isPrepared) {
		mMediaPlayerIsPrepared = isPrepared;
		mVideoPlayerToolbar.setVideoPlayerIsPrepared(isPrepared);
		// When prepared, the thumbnail is cleared 500 ms later, uncovering the GL view. When not
		// prepared, the stored bitmap is shown at once.
		if(isPrepared) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mVideoThumbnailImageView.setImageBitmap(null); 
				}
			}, 500);
		} else {
			mVideoThumbnailImageView.setImageBitmap(mVideoThumbnailBitmap);
		}
	}
	
	public boolean videoPlayerIsPrepared() {
		return mMediaPlayerIsPrepared;
	}
	
	private void setLoadingVideo(boolean isLoading) {
		if(isLoading) {
			mLoadingVideoProgressBar.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the spinner's centred layout slot.
			mLoadingVideoProgressBar.setVisibility(View.INVISIBLE);
		}
		
		
		
	}
	
	/**
	 * Any value other than 90, 180 or 270, such as -90 or 360, maps to zero rotation.
	 */
	private VideoRotation getVideoRotation(int rotationDegree) {
		VideoRotation rotation = VideoRotation.VideoRotation_0;
		if(rotationDegree ==  90) {
			rotation = VideoRotation.VideoRotation_90;
		} else if (rotationDegree == 180) {
			rotation = VideoRotation.VideoRotation_180;
		} else if (rotationDegree == 270) {
			rotation = VideoRotation.VideoRotation_270;
		}
		
		return rotation;
	}
	//////////////////////////////////////////////////////////////////: init ui hander
	private void initHandler()
	{
	// The no-argument Handler binds to the looper of the calling thread. handleMessage only defers
	// to the base class, so the handler is used only to post delayed runnables.
	mHandler = new MainHandler();
	}
	
	private void initCloseButton() {
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeVideoPlayer();
			}
		});
	}
	
	private void initGLSurfaceView() {
		// A tap notifies the delegate, then toggles the toolbar: INVISIBLE becomes VISIBLE, and
		// any other visibility becomes INVISIBLE.
		mVideoPlayerGLView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDelegate != null)
				{
					mDelegate.touchVideoPlayerView();
				}
	            
				int visibility = mVideoPlayerToolbar.getVisibility();
				if (visibility == View.INVISIBLE)
				{
					mVideoPlayerToolbar.setVisibility(View.VISIBLE);
				}
				else
				{
					mVideoPlayerToolbar.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		mMediaPlayer = new MediaPlayer();
		
		// Register a callback to know when video is ready to play
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) { // Start playing!
				// When the view is paused or dismissed, the prepare result is ignored. The prepared
				// flag stays false, so the next start click prepares the player again.
				if(!mPaused && mShowing) {
				// The prepared flag is set first, which schedules the thumbnail removal, then the
				// toolbar shows the playing state, the spinner hides and playback starts.
				setVideoPlayerIsPrepared(true);
				mVideoPlayerToolbar.updateToolbarView(true);
				setLoadingVideo(false);
				player.start();
				}
			}
		});
 
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percentage) {
			}
		});	
		
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// After completion, the thumbnail returns and the next start click goes through
				// reset and prepare again, with the seek bar disabled until then.
				setVideoPlayerIsPrepared(false); 
				mVideoPlayerToolbar.updateToolbarView(false); 
				mVideoPlayerToolbar.setEnabledSeekBar(false);
				
			}
		});
		
	}
	
	private void initPlayerToolbar()
	{
		// The toolbar shares this instance. createNewPlayerGLView keeps the same player, so this
		// reference stays valid until destoryVideoPlayer.
		mVideoPlayerToolbar.mMediaPlayer = mMediaPlayer;
		mVideoPlayerToolbar.mActivity = mDelegate.getVideoPlayerViewActivity();
		mVideoPlayerToolbar.mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// here main purpose is to set play url if present 
				if (!videoPlayerIsPrepared())
				{					
					// Binding happens once per GL view. The Surface wraps that view's
					// SurfaceTexture, and the local wrapper is released right after being handed
					// over.
					if(!mInitMediaPlayerSurfaceView) {
					// set the surface
					SurfaceTexture st = mVideoPlayerGLView.getSurfaceTexture();
					Surface s = new Surface(st);
					mMediaPlayer.setSurface(s);
					s.release();
					
					mInitMediaPlayerSurfaceView = true; 
					}
					String playUrl = mPlayerUrl;
					// reset returns the player to the Idle state from any state, which
					// setDataSource requires. With a null URL the player is simply left idle.
					mMediaPlayer.reset();
					if (playUrl != null)
					{
						// adjust play video orientation status 
						relayoutViews(mVideoPlayerToolbar.isFullScreen());
						try {
							mMediaPlayer.setDataSource(playUrl);
						} catch (IOException e) {
							// Returns before prepareAsync, so the spinner never shows and the
							// prepared flag stays false. The next start click retries.
							Log.e(TAG, "IOException " + e);
							return;
						}
						
						// prepareAsync returns at once and onPrepared finishes the start later.
						// The delegate is told when the request is made, not when frames play.
						mMediaPlayer.prepareAsync();
						if (mDelegate != null)
						{
							mDelegate.videoPlayerStartPlaying();
						}
						
						setLoadingVideo(true);
					}
				}
				else
				{
					// Once prepared, the start button toggles between pause and resume on the same
					// prepared player.
					if(mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mVideoPlayerToolbar.updateToolbarView(false);
						mVideoPlayerToolbar.setVideoPlayerIsPlaying(false);
					} else {
						mMediaPlayer.start();
						mVideoPlayerToolbar.updateToolbarView(true);
						mVideoPlayerToolbar.setVideoPlayerIsPlaying(true);
						if (mDelegate != null)
						{
							mDelegate.videoPlayerStartPlaying();
						}
					}
					
				}
			}
		});
		
		mVideoPlayerToolbar.mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Does nothing unless the player is prepared and actually playing.
				if (videoPlayerIsPrepared() && mMediaPlayer.isPlaying())
				{
					mMediaPlayer.pause();
					mVideoPlayerToolbar.updateToolbarView(false);
					mVideoPlayerToolbar.setVideoPlayerIsPlaying(false);
				}
			}
		});

		mVideoPlayerToolbar.mFullScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				// adjust android ui to full screen 
				relayoutViews(true);
				mVideoPlayerToolbar.updateZoomView(true);
				mCloseButton.setVisibility(View.GONE);
				if (mDelegate != null)
				{
					mDelegate.zoomVideoPlayer(true);
					// adjust the screen to full
					mDelegate.getVideoPlayerViewActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
		}
	});

		mVideoPlayerToolbar.mNormalScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				// adjust android ui to normal 
				relayoutViews(false);
				mVideoPlayerToolbar.updateZoomView(false);
				mCloseButton.setVisibility(View.VISIBLE);
				if (mDelegate != null)
				{
					mDelegate.zoomVideoPlayer(false);
					mDelegate.getVideoPlayerViewActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
		}
	});
	}
	  
	/**
	 * Does nothing without a delegate. The display's width and height are read once and drive
	 * three layouts: full screen with a 90 or 270 video, full screen otherwise, and normal screen.
	 */
	private void relayoutViews(final boolean fullscreen) {
		if (mDelegate != null) { 
			final WindowManager wm = mDelegate.getVideoPlayerViewActivity().getWindowManager(); 
			float width = wm.getDefaultDisplay().getWidth();
			float height = wm.getDefaultDisplay().getHeight();  
			final float fullscreen_portait_width = width; 
			final float fullscreen_portait_height = height;
			float playerWidth = fullscreen_portait_width;
			float playerHeight = fullscreen_portait_height;
			final int videoOrientation = mVideoOrientation;
			if(fullscreen) { 
				if(videoOrientation  == 90 || videoOrientation == 270) {
				// The GL view gets the whole display as it stands, with no orientation lock.
				FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) mVideoPlayerGLView.getLayoutParams();
				playerParams.width = (int)playerWidth;
				playerParams.height = (int)playerHeight;
				mVideoPlayerGLView.setLayoutParams(playerParams);
				
				// Rotation is applied 200 ms later through mHandler, so this path needs
				// initHandler to have run.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mVideoPlayerGLView.setVideoRotation(getVideoRotation(videoOrientation), fullscreen, fullscreen_portait_width, fullscreen_portait_height, false);
					}
				}, 200);
				
				FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams) mVideoThumbnailImageView.getLayoutParams();
				if(playerWidth > 0 && playerHeight > 0 ) {
					// With R as kVideoDefaultWidthHeightRatio, a display taller than R relative to
					// its width gets a thumbnail R²·W wide and R³·W high; otherwise R·H wide and H
					// high. On a 1080 by 1920 display, if 1.78 exceeds R, the width is R²×1080.
					if (playerHeight / playerWidth > VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio) {
						thumbnailParams.width = (int)(VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * playerWidth);
						thumbnailParams.height = (int)(VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * playerWidth);
					} else {
						thumbnailParams.width = (int)(VideoPlayerGLSurfaceView.kVideoDefaultWidthHeightRatio * playerHeight);
						thumbnailParams.height = (int)(playerHeight);
					}
				}
				mVideoThumbnailImageView.setLayoutParams(thumbnailParams);
				} else {
					// lock to landscape and fill the screen
					lockDisplayOrientation(mDelegate.getVideoPlayerViewActivity()); 
					
					FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) mVideoPlayerGLView.getLayoutParams();
					playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					mVideoPlayerGLView.setLayoutParams(playerParams);
					
					FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams) mVideoThumbnailImageView.getLayoutParams();
					thumbnailParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					thumbnailParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					mVideoThumbnailImageView.setLayoutParams(thumbnailParams);
			 
					mVideoPlayerGLView.setVideoRotation(getVideoRotation(videoOrientation), fullscreen, Math.min(width, height), Math.max(width, height), true);
				}
				
			} else {
				// Normal mode requests portrait and clears any rotation or offset set on the
				// thumbnail and toolbar.
				unlockDisplayOrientation(mDelegate.getVideoPlayerViewActivity()); 
				// recover the rotate param and reset the ui
				 mVideoThumbnailImageView.setRotation(0);
				 FrameLayout.LayoutParams videoPlayerToolbarFrameLayoutParams = (android.widget.FrameLayout.LayoutParams)mVideoPlayerToolbar.getLayoutParams();
				 videoPlayerToolbarFrameLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				 videoPlayerToolbarFrameLayoutParams.gravity = Gravity.BOTTOM; 
				 mVideoPlayerToolbar.setLayoutParams(videoPlayerToolbarFrameLayoutParams);
				 mVideoPlayerToolbar.setRotationDegree(0);
				 mVideoPlayerToolbar.setTranslateXDistance(0);
				 mVideoPlayerToolbar.setTranslateYDistance(0); 
				 
				 playerWidth = mDelegate.getVideoPlayerViewActivity().getWindowManager().getDefaultDisplay().getWidth();
				 // The player is 4:3 across the display width; for example, a width of 1080 gives
				 // a height of 810. It applies only when that is shorter than the display,
				 // otherwise both views keep their previous size.
				 playerHeight = playerWidth * 3 / 4;
				
				if(playerHeight < mDelegate.getVideoPlayerViewActivity().getWindowManager().getDefaultDisplay().getHeight()){
					FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) mVideoPlayerGLView.getLayoutParams();
					playerParams.width = (int)playerWidth;
					playerParams.height = (int)playerHeight;
					mVideoPlayerGLView.setLayoutParams(playerParams);
					
					FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams) mVideoThumbnailImageView.getLayoutParams();
					thumbnailParams.width = (int)playerWidth;
					thumbnailParams.height = (int)playerHeight;
					mVideoThumbnailImageView.setLayoutParams(thumbnailParams);
				}
				mVideoPlayerGLView.setVideoRotation(getVideoRotation(videoOrientation), fullscreen, fullscreen_portait_width, fullscreen_portait_height, false);
			}
		}
	}
	
	private void lockDisplayOrientation(Activity activity) {
		// The unlock method below requests portrait rather than an unspecified orientation, so
		// outside full screen the activity stays portrait.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	private void unlockDisplayOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void createNewPlayerGLView() {
		// Replaces the GL view at index 0 so it stays under the thumbnail, spinner, toolbar and
		// close button. The click listener from initGLSurfaceView belonged to the old view and is
		// set again.
		removeView(mVideoPlayerGLView);
		mVideoPlayerGLView = new VideoPlayerGLSurfaceView(getContext());
		addView(mVideoPlayerGLView, 0); 
		mVideoPlayerGLView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDelegate != null)
				{
					mDelegate.touchVideoPlayerView();
				}
	            
				int visibility = mVideoPlayerToolbar.getVisibility();
				if (visibility == View.INVISIBLE)
				{
					mVideoPlayerToolbar.setVisibility(View.VISIBLE);
				}
				else
				{
					mVideoPlayerToolbar.setVisibility(View.INVISIBLE);
				}
			}
		});
		FrameLayout.LayoutParams glViewParams = (FrameLayout.LayoutParams) mVideoPlayerGLView.getLayoutParams();
		glViewParams.width = (int) UIUtilities.getPixelValue(getContext(), 320.0f);
		glViewParams.height = (int) UIUtilities.getPixelValue(getContext(), 240.0f);
		glViewParams.gravity = Gravity.CENTER;
		mVideoPlayerGLView.setLayoutParams(glViewParams);
		
		// The new view's SurfaceTexture has not been given to the player, so the next start click
		// must bind it.
		mInitMediaPlayerSurfaceView = false; 
		relayoutViews(false);
	}
    
    /**
     * Adds no message handling of its own; it exists only so the view has a Handler for delayed
     * runnables.
     */
    private static final class MainHandler extends Handler
    {
        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
    }
}
