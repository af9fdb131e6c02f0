/*
 * Composes and sends a broadcast that is either a text message or a photo with an optional
 * caption, and a visibility of friends-only or everyone. A row of function buttons switches
 * between three panels: one to pick an image, one to choose visibility and one to preview the
 * chosen image. Photos from the library go through FullScreenImageActivity before they come back.
 * Photos from the camera are decoded and shown directly. `mPhotoJpgFile` holds the path of the
 * attached JPEG and decides which panel appears and whether a photo or a text message is
 * published. Results are reported through local broadcasts, and the screen finishes as soon as a
 * send is requested.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elromex.live255.R;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTMedia;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SendTextAndImageActivity extends Activity {

	private static final String TAG = SendTextAndImageActivity.class.getSimpleName();
	/**
	 * Chosen visibility for the message; sendMessage turns it into the `isAll` flag passed to
	 * BroadcastAPIClient.
	 */
	private enum MessageVisiblity {
		VISIBLE_TO_FRIEND, // Visible to current user's friend. 
		VISIBLE_TO_ALL, // Visible to everyone.
	}
	
	/**
	 * Intent extra holding the int uid passed to the publish calls; when it is absent,
	 * `mVirtualUid` stays 0.
	 */
	public static final String EXTRA_VIRTUAL_UID = "com.elromex.live255.activity.SendTextAndImageActivity.EXTRA_VIRTUAL_UID";
	/**
	 * Extra key for the message text carried by the local broadcast from
	 * sendBroadcastToStoreTextInfo. The value is empty after a successful publish and the trimmed
	 * draft otherwise.
	 */
	public static final String INTENT_SEND_MESSAGE_TEXT_INFO = "com.elromex.live255.send_text_and_image";
	/**
	 * Request codes that onActivityResult uses to tell the camera, library and full-screen preview
	 * results apart.
	 */
	private final static int PICK_PHOTO_FROM_CAMERA = 99;
    private final static int PICK_PHOTO_FROM_PHOTOLIBRARY = 100;
    private final static int SENDMESSAGE_FROM_FULLSCREEN_IMAGE = 101;
    /**
     * Size bound given to both ImageUtil.decodeUri and ImageUtil.downsampleBitmap for camera and
     * library photos.
     */
    private static final int PHOTO_MAX_WIDTH = 640;
    private static final String STATE_IMAGE_CAPTURE_URI = "state_image_capture_uri";
    /**
     * Optional intent extra with initial text; initAllComponent uses its presence to decide
     * whether to prefill the editor or activate the image button.
     */
    public static final String WHETHER_SEND_TEXT = "WhetherSendText";
    
    private EditText mEditText;
    private ImageButton mImageButton;
    private ImageButton mVisibleButton;
    private View mVisibleView;
    private View mGetImageView;
    private View mDisplayImageView;
    /**
     * Target file for a camera capture, or the URI of a library pick. It is saved in
     * onSaveInstanceState so a camera result can still find the file if the activity is recreated
     * while the camera runs.
     */
    private Uri mImageCaptureUri;
    private View mFuncSelectField;
    private MessageVisiblity mVisibility;
    
    /**
     * Path of the attached JPEG, or null when no image is attached. Both the image panel choice
     * and the photo-versus-text branch in sendMessage test this for null.
     */
    private String mPhotoJpgFile;
    /**
     * Pixel size of the attached image, sent with the photo so the server receives its dimensions.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mVirtualUid;
    
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_text_image_view);
        // handleIntent runs before setUpViews, and the saved URI is restored last, so it overrides
        // nothing set during view setup.
        handleIntent();
        setUpViews();
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable(STATE_IMAGE_CAPTURE_URI);
        }
    }

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_IMAGE_CAPTURE_URI, mImageCaptureUri);
	}
	
	private void handleIntent() {
		if (getIntent().hasExtra(EXTRA_VIRTUAL_UID)) {
			mVirtualUid = getIntent().getExtras().getInt(EXTRA_VIRTUAL_UID);
		}
	}
	
	private void setUpViews() {
		// Starts every new screen with everyone-visibility and no attached image.
		mVisibility = MessageVisiblity.VISIBLE_TO_ALL;
		mPhotoJpgFile = null;
		initActionBarView();
		initTextView();
		initFuncSelectView();
		initGetImageView();
		initVisibleView();
		initDisplayImageView();
		// initAllComponent must run after initFuncSelectView because it activates `mImageButton`.
		initAllComponent();
	}
	
	private void initActionBarView() {
		ActionBarView actionBarView = (ActionBarView) findViewById(R.id.send_text_image_barview);
		actionBarView.mRightButton.setText(getResources().getString(
				R.string.send));
		actionBarView.mRightButton.setClickable(true);
		actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sending also finishes the activity; see sendMessage.
				sendMessage();	
			}
		});
		actionBarView.mTitleTextView.setText("");
		actionBarView.mLeftButton.setText(getResources().getString(R.string.cancel));
		actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling reports the current text as not sent, so a listener can keep it as a
				// draft.
				sendBroadcastToStoreTextInfo(false);
				finish();
			}
		});
	}
	
	private void initTextView() {
		mEditText = (EditText) findViewById(R.id.text_view);

		mEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping or focusing the editor hides all three panels and deactivates both
				// function buttons, leaving room for the keyboard.
				mVisibleButton.setActivated(false);
				mImageButton.setActivated(false);
				mGetImageView.setVisibility(View.GONE);
		        mDisplayImageView.setVisibility(View.GONE);
				mVisibleView.setVisibility(View.GONE);
			}
		});
		
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mVisibleButton.setActivated(false);
			    	mImageButton.setActivated(false);
			    	mGetImageView.setVisibility(View.GONE);
			        mDisplayImageView.setVisibility(View.GONE);
					mVisibleView.setVisibility(View.GONE);
				}
			}
		});

	}
	
	private void initFuncSelectView() {
    	mFuncSelectField = findViewById(R.id.func_select_filed);
    	mImageButton = (ImageButton) mFuncSelectField
    			.findViewById(R.id.func_get_image_button);
    	mImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickImageButton();
			}
		});
    	mVisibleButton = (ImageButton) mFuncSelectField
    			.findViewById(R.id.func_visible_button);
    	mVisibleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickVisibleButton();
			}
		});
    }

    /**
     * Shows the visibility panel. Its two sub-buttons are first synced to `mVisibility`, because
     * initVisibleView activates the friend button while `mVisibility` starts as VISIBLE_TO_ALL.
     */
    private void setSelectVisibleButtonStatus() {
    	mEditText.clearFocus();    	
    	ImageButton buttonFriend = (ImageButton) mVisibleView
    			.findViewById(R.id.imageButton_only_friend);
		ImageButton buttonWorld = (ImageButton) mVisibleView
				.findViewById(R.id.imageButton_all_world);   
		
		if (mVisibility == MessageVisiblity.VISIBLE_TO_FRIEND) {
			buttonFriend.setActivated(true);
    		buttonWorld.setActivated(false);
		} else {
			buttonWorld.setActivated(true);
    		buttonFriend.setActivated(false);			
		}

    	mImageButton.setActivated(false);
    	mVisibleButton.setActivated(true);
    	mDisplayImageView.setVisibility(View.GONE);
    	mGetImageView.setVisibility(View.GONE);
		mVisibleView.setVisibility(View.VISIBLE);
    }

    
    /**
     * Shows the image panel: the picker when no image is attached, the preview when one is.
     */
    private void setSelectImageButtonStatus() {
    	mEditText.clearFocus();    	
    	mImageButton.setActivated(true);
    	mVisibleButton.setActivated(false);
    	if (mPhotoJpgFile == null) {
    		mDisplayImageView.setVisibility(View.GONE);
            mVisibleView.setVisibility(View.GONE);
            mGetImageView.setVisibility(View.VISIBLE);
    	} else {
    		mVisibleView.setVisibility(View.GONE);
            mGetImageView.setVisibility(View.GONE);
            mDisplayImageView.setVisibility(View.VISIBLE);
    	}
	}
    
    private void onClickImageButton() {
    	// When the editor has focus, the keyboard is collapsed first and the panel switch is
    	// posted 200 ms later instead of done at once.
    	if (mEditText.isFocused()) {
			UIUtilities.collapseSoftKeyboard(getApplicationContext(),
					findViewById(R.id.send_text_and_image));
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	setSelectImageButtonStatus();
			    }
			}, 200);
		} else {
			setSelectImageButtonStatus();
		}
	}
    
    private void onClickVisibleButton() {
		// Same keyboard-then-delay sequence as onClickImageButton, ending in the visibility panel.
		if (mEditText.isFocused()) {
			UIUtilities.collapseSoftKeyboard(getApplicationContext(),
					findViewById(R.id.send_text_and_image));
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	setSelectVisibleButtonStatus();
			    }
			}, 200);
		} else {
			setSelectVisibleButtonStatus();
		}
    }
    
    private void initGetImageView() {
    	mGetImageView = findViewById(R.id.send_view_get_image);

    	View view_get_camera = mGetImageView.findViewById(R.id.image_get_take_camera);
    	ImageButton cameraButton = (ImageButton) view_get_camera
    			.findViewById(R.id.imageButton_take_camera);
    	cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        		// The capture file goes in the StorageUtils root directory, named with the current
        		// millisecond time so repeated captures get distinct names. The URI is kept in a
        		// field because onActivityResult reads it back for PICK_PHOTO_FROM_CAMERA.
        		mImageCaptureUri = Uri.fromFile(new File(StorageUtils
        				.getRootDirectory(SendTextAndImageActivity.this), "pick_photo_" 
        						+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
        		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	            intent.putExtra("return-data", true);
	            startActivityForResult(intent, PICK_PHOTO_FROM_CAMERA);
			}
		});
    	View view_get_album = mGetImageView.findViewById(R.id.image_get_select_album);
    	ImageButton albumButton = (ImageButton) view_get_album
    			.findViewById(R.id.imageButton_select_album);
    	albumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// Library picks return a content URI in the result data, which onActivityResult
				// stores in `mImageCaptureUri`.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PICK_PHOTO_FROM_PHOTOLIBRARY);
			}
		});
    	
    }
    
    private void initVisibleView() {
    	mVisibleView = findViewById(R.id.send_view_visible);
    	
    	View view_visible_friend = mVisibleView.findViewById(R.id.only_friend_see);
    	ImageButton friendButton = (ImageButton) view_visible_friend
    			.findViewById(R.id.imageButton_only_friend);
    	// The friend button starts activated here even though `mVisibility` is VISIBLE_TO_ALL;
    	// setSelectVisibleButtonStatus resyncs the pair each time the panel opens.
    	friendButton.setActivated(true);
    	friendButton.setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				View view_visible_world = mVisibleView.findViewById(R.id.all_world_see);
				ImageButton worldButton = (ImageButton) view_visible_world
						.findViewById(R.id.imageButton_all_world);
				worldButton.setActivated(false);
				v.setActivated(true);
				// The function button icon is swapped only when the visibility actually changes,
				// so repeated taps on the same choice leave it alone.
				if (mVisibility != MessageVisiblity.VISIBLE_TO_FRIEND) {
					mVisibleButton.setImageResource(R.drawable.func_visible_to_friend_button);
				}
				mVisibility = MessageVisiblity.VISIBLE_TO_FRIEND;
			}
    	});
    	
    	View view_visible_world = mVisibleView.findViewById(R.id.all_world_see);
    	ImageButton worldButton = (ImageButton) view_visible_world
    			.findViewById(R.id.imageButton_all_world);
    	worldButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setActivated(true);
				View view_visible_friend = mVisibleView.findViewById(R.id.only_friend_see);
				ImageButton friendButton = (ImageButton) view_visible_friend
						.findViewById(R.id.imageButton_only_friend);
				friendButton.setActivated(false);
				// Mirror of the friend handler: activates this button, deactivates the other, and
				// records VISIBLE_TO_ALL.
				if (mVisibility != MessageVisiblity.VISIBLE_TO_ALL) {
					mVisibleButton.setImageResource(R.drawable.func_visible_to_all_button);
				}
				mVisibility = MessageVisiblity.VISIBLE_TO_ALL;

			}
		});
    }
    
    private void initDisplayImageView() {
    	mDisplayImageView = findViewById(R.id.display_image_view);
    	ImageButton deleteButton = (ImageButton) mDisplayImageView
    			.findViewById(R.id.imageButton_delete_current_image);
    	deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Removes the attachment and returns to the picker panel. Clearing `mPhotoJpgFile`
				// makes the next send a text-only message.
				mVisibleView.setVisibility(View.GONE);
				mDisplayImageView.setVisibility(View.GONE);
				mGetImageView.setVisibility(View.VISIBLE);
				mImageButton.setActivated(true);
				// remove the photo from disk.
				if (mPhotoJpgFile != null) {
					File file = new File(mPhotoJpgFile);
					file.delete();
					mPhotoJpgFile = null;
				}
			}
    	});
    }
    
    private void initAllComponent() {
    	// With the extra present, the text is prefilled and the cursor placed after it. The
    	// keyboard is requested visible with a resizing window. The string is null-checked before
    	// taking its length because the extra may hold null.
    	if (getIntent().hasExtra(WHETHER_SEND_TEXT)) {
    		mEditText.setText(getIntent().getExtras().getString(WHETHER_SEND_TEXT));
    		findViewById(R.id.send_text_and_image).setFocusableInTouchMode(false);
    		if (getIntent().getExtras().getString(WHETHER_SEND_TEXT) != null) {
    			mEditText.setSelection(getIntent().getExtras()
    					.getString(WHETHER_SEND_TEXT).length());
    		}
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    				| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);    		
    	} else {
    		// Without prefilled text, the image button starts in its active state.
    		mImageButton.setActivated(true);
    	}
    }
    
	@Override 
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results that are not RESULT_OK are ignored, so a cancelled camera or picker leaves the
		// current attachment unchanged.
		if (resultCode == RESULT_OK) {
			// A library photo is not attached here. It is written to a temporary JPEG and opened
			// in the full-screen preview, and the attachment is set only when that preview returns
			// SENDMESSAGE_FROM_FULLSCREEN_IMAGE.
			if (requestCode == PICK_PHOTO_FROM_PHOTOLIBRARY && data != null && data.getData() != null) {			
				mImageCaptureUri = data.getData();
				Bitmap photo = ImageUtil.decodeUri(mImageCaptureUri, PHOTO_MAX_WIDTH);
				Bitmap photo2 = ImageUtil.downsampleBitmap(photo, PHOTO_MAX_WIDTH);
				
				if (photo2 != null) {
					showSelectLibraryPhoto(buildBitmapIntoString(photo2), photo2);
				} else {
					UIUtilities.showToast(this, getResources().getString(R.string.system_memory_warning));
				}
			} else if (requestCode == PICK_PHOTO_FROM_CAMERA) {
				// Camera results read the file named by `mImageCaptureUri` rather than the
				// returned data. The downsampled copy is re-encoded to a temp JPEG, and its size
				// is recorded as the attachment size.
				Bitmap photo = ImageUtil.decodeUri(mImageCaptureUri, PHOTO_MAX_WIDTH);
				Bitmap photo2 = ImageUtil.downsampleBitmap(photo, PHOTO_MAX_WIDTH);
				if (photo2 != null) {
					mPhotoJpgFile = buildBitmapIntoString(photo2);
					mBitmapWidth = photo2.getWidth();
					mBitmapHeight = photo2.getHeight();
					displayImageView();
				} else {
					UIUtilities.showToast(this, getResources().getString(R.string.system_memory_warning));
				}
			} else if (requestCode == SENDMESSAGE_FROM_FULLSCREEN_IMAGE
					&& data != null && data.getExtras() != null) {
				// The preview returns the JPEG path and its width and height under these extra
				// keys; together they become the attachment.
				mPhotoJpgFile = data.getExtras().getString("com.elromex.live255.fullscreen.imageurl");
				mBitmapWidth = data.getExtras().getInt("com.elromex.live255.fullscreen.imagewidth");  
		        mBitmapHeight = data.getExtras().getInt("com.elromex.live255.fullscreen.imageheight");
				displayImageView();
			}
		}		
	}
	
	/**
	 * A null path means buildBitmapIntoString failed to write the file, so a memory warning is
	 * shown instead of opening the preview.
	 */
	private void showSelectLibraryPhoto(final String photoJpgFile, final Bitmap photo) {
		if (photoJpgFile == null) {
            UIUtilities.showToast(this,
            		getResources().getString( R.string.system_memory_warning));
		} else {
			final Intent intent = new Intent(this, FullScreenImageActivity.class);
            intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageType",
            		FullScreenImageActivity.ImageType.ImageType_SendBroadcastPhotoMessage);
            intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageUrl", photoJpgFile);
            intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenWidth", photo.getWidth());
            intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenHeight", photo.getHeight());
            startActivityForResult(intent, SENDMESSAGE_FROM_FULLSCREEN_IMAGE);
		}
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG to a new temp file from TimelineUtils and returns
	 * its path. It returns null if writing throws IOException.
	 */
	private String buildBitmapIntoString(final Bitmap photo) {
		String photoJpgFile = TimelineUtils.tempImageFileName();
        try {
            FileOutputStream fos = new FileOutputStream(photoJpgFile);
            photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            photoJpgFile = null;
        }
        return photoJpgFile;
	}
	
	/**
	 * Loads the attached JPEG and shows it in the preview panel, scaled to fit a box derived from
	 * the screen height.
	 */
	private void displayImageView() {
		Bitmap bitmap = null;
		try {
			// If decoding fails here the image panel is left as it was and nothing is shown; a
			// null result from decodeFile is treated the same way.
			bitmap = BitmapFactory.decodeFile(mPhotoJpgFile);
		} catch (OutOfMemoryError e) {
			return;
		} catch (Exception e) {
			return;
		}
		if (bitmap == null) {
			return;
		}
		
		mGetImageView.setVisibility(View.GONE);
		mVisibleView.setVisibility(View.GONE);
		mDisplayImageView.setVisibility(View.VISIBLE);
		
		ImageView imageView = (ImageView) mDisplayImageView.
    			findViewById(R.id.imageView_diapaly);
		
		// The available height below the function row is taken and then scaled by 4/5. For
		// example, a 1280 px display with the row at y 300 and 100 px tall gives (1280 - 100 -
		// 300) * 4 / 5 = 704.
		final int scalse = 5;
		int displayHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() 
				- mFuncSelectField.getHeight() - mFuncSelectField.getY()) * 4/scalse;
		
		double realWidth = (double) bitmap.getWidth();
		double realHeight = (double) bitmap.getHeight();
		// Both ratios divide by `displayHeight`, so the larger side of the image becomes
		// `displayHeight` whether it is width or height. A 640x480 image with `displayHeight` 704
		// gives scale 640/704 ≈ 0.909 and is drawn at 704x528, so smaller images are enlarged.
		double scale = realHeight / displayHeight > realWidth / displayHeight ? 
				realHeight / displayHeight : realWidth / displayHeight;
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (realWidth / scale),
				(int) (realHeight / scale), true);
		
		imageView.setImageBitmap(bitmap);
	}
	
	private void sendMessage() {
		// Any visibility other than VISIBLE_TO_ALL publishes with `isAll` false.
		Boolean isAll = mVisibility == MessageVisiblity.VISIBLE_TO_ALL ? true : false;
		String text = mEditText.getText().toString().trim();
		// An attached photo takes precedence and is sent with the trimmed text as its caption.
		// Otherwise only non-empty trimmed text is published, and with neither, nothing is sent.
		if (mPhotoJpgFile != null) {
			BroadcastAPIClient.instance().publishBroadcastPhotoMessage(
					mVirtualUid, text, mBitmapWidth, mBitmapHeight, mPhotoJpgFile, isAll, 
					new ResponseHandler() {
						public void onSuccess(final JSONObject json) {
							PLTBroadcast broadcast = new PLTBroadcast();
							// On success the response's "pid" becomes the broadcast id and its
							// media fields are read from the same JSON. The temp JPEG is then
							// renamed to the image cache path derived from the picture URL and
							// cache key.
							broadcast.setObjectId(Json.getInteger(json, "pid"));
							PLTMedia media = new PLTMedia();
							media.setValuesFromJson(json, broadcast.getObjectId(), 0);
							broadcast.setMedia(media);
							File file = new File(mPhotoJpgFile);
							File curfile = new File(TimelineUtils.cachedImageFullPath(
									broadcast.getMedia().getPictureUrl(), 
									broadcast.getImageCacheKey()));
							file.renameTo(curfile);
							sendBroadcastSuccess();
							sendBroadcastToStoreTextInfo(true);
						}
						public void onFailure(final JSONObject json) {
							Log.e(TAG, "publishBroadcastPhotoMessage failed");
							// On failure the temp JPEG is deleted and the trimmed text is reported
							// back as unsent.
							File file = new File(mPhotoJpgFile);
							file.delete();
							sendBroadcastToStoreTextInfo(false);
						} 			
			} );
		} else if (text.length() != 0 && !TextUtils.isEmpty(text)){

			BroadcastAPIClient.instance().publishBroadcastTextMessage(
					mVirtualUid, text, isAll, 
					new ResponseHandler() {
						public void onSuccess(final JSONObject json) {
							sendBroadcastSuccess();
							sendBroadcastToStoreTextInfo(true);
						}
						public void onFailure(final JSONObject json) {
							Log.e(TAG, "publishBroadcastPhotoMessage failed");
							sendBroadcastToStoreTextInfo(false);
						}
			} );
			
		}
		// The activity finishes right after the request is issued, without waiting for either
		// callback.
		finish();
	}
	
	private void sendBroadcastSuccess() {
		// Local broadcast telling in-process listeners that publishing succeeded.
		final Intent intent = new Intent("com.elromex.android.broadcast.PublishBroadcastMessageSuccess");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void sendBroadcastToStoreTextInfo(final boolean isSuccess) {
		// The same action is used for both outcomes. Only the text extra differs: empty after
		// success, or the trimmed editor text after a failure or cancel.
		final Intent intent = new Intent("com.elromex.android.broadcast.PublishBroadcastMessageFailure");
		if (isSuccess) {
			intent.putExtra(INTENT_SEND_MESSAGE_TEXT_INFO, "");
		} else {
			intent.putExtra(INTENT_SEND_MESSAGE_TEXT_INFO, mEditText.getText().toString().trim());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
	}

}
