/*
 * Shows one image full screen, zoomable through TouchImageView, and offers either saving it to the
 * gallery or confirming it as a photo to send. onCreate hides the status bar, loadImage reads the
 * intent extras and chooses where the image comes from, and only after that does initActionBarView
 * label the right button by mType. For conversation and broadcast images it first looks for a
 * cached file and otherwise downloads it, showing a progress bar meanwhile. For the two send types
 * it returns the path and size to the caller as the activity result.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.elromex.live255.R;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Display image in a single full screen
 */
public class FullScreenImageActivity extends Activity {

    static final String TAG = FullScreenImageActivity.class.getSimpleName();
	/**
	 * The EXTRA_ keys are read from the starting intent, while the INTENT_ keys are written into
	 * the result intent returned for the send types.
	 */
	public static final String EXTRA_FullScreenImageType = "com.elromex.live255.activity." + "EXTRA_FullScreenImageType";
	public static final String EXTRA_FullScreenImageUrl = "com.elromex.live255.activity." + "EXTRA_FullScreenImageUrl";
	public static final String EXTRA_FullScreenImagePid = "com.elromex.live255.activity." + "EXTRA_FullScreenImagePid";
	public static final String EXTRA_FullScreenImageMid = "com.elromex.live255.activity." + "EXTRA_FullScreenImageMid";
	public static final String EXTRA_FullScreenImageCacheKey = "com.elromex.live255.activity." + "EXTRA_FullScreenCacheKey";
	public static final String EXTRA_FullScreenImageWidth = "com.elromex.live255.activity." + "EXTRA_FullScreenWidth";
	public static final String EXTRA_FullScreenImageHeight = "com.elromex.live255.activity." + "EXTRA_FullScreenHeight";

	public static final String INTENT_FullScreenImage_Url = "com.elromex.live255.fullscreen.imageurl";
	public static final String INTENT_FullScreenImage_Width = "com.elromex.live255.fullscreen.imagewidth";
	public static final String INTENT_FullScreenImage_Height = "com.elromex.live255.fullscreen.imageheight";

    private TouchImageView mImageView;
	private ActionBarView mActionBarView;
    
    public static enum LoadImageViewStatus {
        LoadingImageView_Loading, LoadingImageView_Success, LoadingImageView_Failure
    }

    /**
     * 可能会用到的参数
     */
    private String mBitmapPath;// image file path without file:// prefix in filesystem
    /**
     * Picks the image source and the right button's action. The two Send types treat mImageUrl as
     * a local file path; the others treat it as a remote URL with a cache file.
     */
    public static enum ImageType { ImageType_Conversation, ImageType_Broadcast, ImageType_SendConversationPhotoMessage, ImageType_SendBroadcastPhotoMessage
    }
    private ImageType mType;
    private String mImageUrl;
    private int mMid;
    private int mPid;
    private String mCacheKey;
    private int mImageWidth;
    private int mImageHeight;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		hideStatusBar();
		setContentView(R.layout.fullscreenimage_activity);

		mImageView = (TouchImageView) findViewById(R.id.fullScreenImageView);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// mActionBarView is assigned later in onCreate, by initActionBarView, but taps
            	// only arrive after onCreate has finished.
            	if (mActionBarView.getVisibility() == View.VISIBLE) {
            		mActionBarView.setVisibility(View.INVISIBLE);
				} else {
					mActionBarView.setVisibility(View.VISIBLE);
				}
            }
        });
        
		loadImage();
		
		initActionBarView();
	}

    private void loadImage() {
    	// The type arrives as a serializable enum extra and is cast back. Optional int extras that
    	// are missing leave their field at 0.
    	mType = (ImageType) getIntent().getExtras().get(EXTRA_FullScreenImageType);
		mImageUrl = getIntent().getExtras().getString(EXTRA_FullScreenImageUrl);
		if (getIntent().hasExtra(EXTRA_FullScreenImagePid)) {
			mPid = getIntent().getExtras().getInt(EXTRA_FullScreenImagePid);
		}
		if (getIntent().hasExtra(EXTRA_FullScreenImageMid)) {
			mMid = getIntent().getExtras().getInt(EXTRA_FullScreenImageMid);
		}
		if (getIntent().hasExtra(EXTRA_FullScreenImageCacheKey)) {
			mCacheKey = getIntent().getStringExtra(EXTRA_FullScreenImageCacheKey);
		}
		if (getIntent().hasExtra(EXTRA_FullScreenImageWidth)) {
			mImageWidth = getIntent().getExtras().getInt(EXTRA_FullScreenImageWidth);
		}
		if (getIntent().hasExtra(EXTRA_FullScreenImageHeight)) {
			mImageHeight = getIntent().getExtras().getInt(EXTRA_FullScreenImageHeight);
		}
		
		// The display size in pixels is passed as the target size for every setImageFilePath call.
		final Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		
		if (mType == ImageType.ImageType_Conversation) {
			// The cache path is built from the URL, pid and mid. If a file already exists there it
			// is shown at once with no network call.
			mBitmapPath = TimelineUtils.cachedConversationImageFullPath(mImageUrl, mPid, mMid);
			File file = new File(mBitmapPath);
			if (file.exists()) {
	            mImageView.setImageFilePath(mBitmapPath, size.x, size.y);
			} else {
				displayViewByStatus(LoadImageViewStatus.LoadingImageView_Loading);
				TimelineUtils.loadConversationImage(mImageUrl, mPid, mMid, new TimelineUtils.NetImageHandler() {

					@Override
					public void onFailure(int statusCode) {
						displayViewByStatus(LoadImageViewStatus.LoadingImageView_Failure);
						Log.v(TAG, "load image failure");
					}

					@Override
					public void onSuccess(Bitmap bitmap) {
						displayViewByStatus(LoadImageViewStatus.LoadingImageView_Success);
			            // Shows the image by reading it again from mBitmapPath rather than using
			            // the bitmap passed to this callback.
			            mImageView.setImageFilePath(mBitmapPath, size.x, size.y);
					}
				});
			}
		} else if (mType == ImageType.ImageType_Broadcast) {
			mBitmapPath = TimelineUtils.cachedImageFullPath(mImageUrl, mCacheKey);
			File file = new File(mBitmapPath);
			if (file.exists()) {
	            mImageView.setImageFilePath(mBitmapPath, size.x, size.y);
			} else {
				displayViewByStatus(LoadImageViewStatus.LoadingImageView_Loading);
				TimelineUtils.loadImage(mImageUrl, mCacheKey, new TimelineUtils.NetImageHandler() {

					@Override
					public void onFailure(int statusCode) {
						displayViewByStatus(LoadImageViewStatus.LoadingImageView_Failure);
						Log.v(TAG, "load image failure");
					}

					@Override
					public void onSuccess(Bitmap bitmap) {
						displayViewByStatus(LoadImageViewStatus.LoadingImageView_Success);
			            mImageView.setImageFilePath(mBitmapPath, size.x, size.y);
					}
				});
			}
		} else if (mType == ImageType.ImageType_SendConversationPhotoMessage || mType == ImageType.ImageType_SendBroadcastPhotoMessage) {
			// For send types the image is a local file. If that file is missing nothing is shown,
			// and mBitmapPath stays null.
			File file = new File(mImageUrl);
			if (file.exists()) {
	            mImageView.setImageFilePath(mImageUrl, size.x, size.y);
			}
		}
	}

	private void initActionBarView() {
    	mActionBarView = (ActionBarView) findViewById(R.id.fullScreenImageActionBarView);
    	// The labels here are "send", "photo select" and "save". Any type other than the two send
    	// types, null included, gets "save".
    	if (mType == ImageType.ImageType_SendConversationPhotoMessage) {
            mActionBarView.mRightButton.setText(getResources().getString(R.string.send));
    	} else if (mType == ImageType.ImageType_SendBroadcastPhotoMessage) {
            mActionBarView.mRightButton.setText(getResources().getString(R.string.photo_select));
    	} else {
            mActionBarView.mRightButton.setText(getResources().getString(R.string.save));
    	}
    	mActionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// Returns the local path and the width and height extras (0 when they were not
		    	// given) with RESULT_OK, then restores the status bar.
		    	if (mType == ImageType.ImageType_SendConversationPhotoMessage || mType == ImageType.ImageType_SendBroadcastPhotoMessage) {
		    		Intent intent = new Intent();
		    		intent.putExtra(INTENT_FullScreenImage_Url, mImageUrl);
                    intent.putExtra(INTENT_FullScreenImage_Width, mImageWidth);
                    intent.putExtra(INTENT_FullScreenImage_Height, mImageHeight);
		    		setResult(Activity.RESULT_OK, intent);
		    		finish();
		    		showStatusBar();
		    	} else {
					// The save branch only runs for non-send types, where mBitmapPath points to
					// the cache file. Nothing happens if that file does not exist yet, for example
					// while the download is still running.
					File file = new File(mBitmapPath);
					if (file.exists()) {
						String url = null;
						try {
							// insertImage copies the file into the media store and returns its
							// URL, or null if the insert fails. A null result selects the failure
							// toast below.
							url = MediaStore.Images.Media.insertImage(
									getContentResolver(), mBitmapPath, "", "");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
						String contentTitle = getResources().getString(R.string.save_failure);
						if (url != null) {
							contentTitle = getResources().getString(R.string.save_success);
						}
						UIUtilities.showToast(AppContext.getContext(), contentTitle);
					}
		    	}		
			}
		});
    	
    	mActionBarView.mTitleTextView.setText(null);
    	
    	// The left button closes the activity without setting a result.
    	mActionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				showStatusBar();
			}
		});
	}

	/**
	 * The progress bar is shown while loading and hidden on success or failure. Failure also shows
	 * a toast.
	 */
	private void displayViewByStatus(LoadImageViewStatus status) {
    	if (status == LoadImageViewStatus.LoadingImageView_Loading) {
			findViewById(R.id.fullScreenLoadingVideoProgressBar).setVisibility(View.VISIBLE);
    	} else if (status == LoadImageViewStatus.LoadingImageView_Success) {
    		findViewById(R.id.fullScreenLoadingVideoProgressBar).setVisibility(View.GONE);
    	} else if (status == LoadImageViewStatus.LoadingImageView_Failure) {
    		findViewById(R.id.fullScreenLoadingVideoProgressBar).setVisibility(View.GONE);
    		UIUtilities.showToast(FullScreenImageActivity.this, getResources().getString(R.string.loading_image_failure));
    	}
    }

    private void hideStatusBar() {
    	WindowManager.LayoutParams attrs = getWindow().getAttributes();
    	// Sets FLAG_FULLSCREEN on this window. showStatusBar clears it again with a bitwise AND of
    	// the inverted flag.
    	attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    	getWindow().setAttributes(attrs);
	}

	private void showStatusBar() {
    	WindowManager.LayoutParams attrs = getWindow().getAttributes();
    	attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().setAttributes(attrs);
	}
}
