/*
 * Shows one conversation and sends messages into it: text, camera or library photos, name cards,
 * and press-and-hold audio and small video recordings. Each send builds a PLTMessage, calls
 * MessageAPIClient, and on the response updates the ConversationListView. Text and photos appear
 * as local items before the server answers; cards, audio and video are added once it replies.
 * After a successful send, a conversation without a valid pid takes the server's pid and the title
 * is recomputed. mPLTConversation is the state that every send reads, and participant management
 * and list callbacks replace it. setupViews must run before forwardMessage, because the forward
 * response handler writes into mConversationListView.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.ContactModel;
import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.mediamessage.AudioMessageHandler;
import com.elromex.live255.mediamessage.VideoMessageHandler;
import com.elromex.live255.model.AudioMessageItem;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.CardMessageItem;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMedia;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.PhotoItem;
import com.elromex.live255.model.PhotoMessageItem;
import com.elromex.live255.model.TextMessageItem;
import com.elromex.live255.model.VideoMessageItem;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.AudioRecordIndicatorView;
import com.elromex.live255.widget.ConversationListView;
import com.elromex.live255.widget.MessageSendView;
import com.elromex.live255.widget.VideoPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as the delegate for the send bar, the message list, the video player and both media
 * handlers, so their callbacks all arrive here and are routed to the API clients or to other
 * activities.
 */
public class ConversationActivity extends Activity
		implements MessageSendView.MessageSendViewDelegate, AudioMessageHandler.AudioMsgDelegate,
			ConversationListView.ConversationListViewDelegate,
			VideoPlayerView.VideoPlayerViewDelegate, VideoMessageHandler.VideoMsgDelegate {

	static final String TAG = ConversationActivity.class.getSimpleName();

	/**
	 * Required: onCreate reads this extra with no presence check and casts it to PLTConversation.
	 */
	public static final String EXTRA_CONVERSATION = "com.elromex.android.activity.EXTRA_CONVERSATION";
	/**
	 * The forward prompt appears only when both this extra and EXTRA_FORWARD_MESSAGEID are
	 * present.
	 */
	public static final String EXTRA_FORWARD_PUBLISHID = "com.elromex.android.activity.EXTRA_FORWARD_PID";
	public static final String EXTRA_FORWARD_MESSAGEID = "com.elromex.android.activity.EXTRA_FORWARD_MID";
	/**
	 * Request codes that onActivityResult switches on to tell which started activity is returning.
	 */
	private static final int PICK_PHOTO_FROM_CAMERA = 100;
	private static final int PICK_PHOTO_FROM_PHOTOLIBRARY = 101;
	private static final int PICK_CONTACT_USER = 102;
	private static final int MANAGER_CONVERSATION = 103;
	private static final int SENDMESSAGE_FROM_FULLSCREEN_IMAGE = 104;
	/**
	 * Width limit handed to ImageUtil.decodeUri for every captured or library photo before it is
	 * written out as JPEG.
	 */
	private static final int PHOTO_MAX_WIDTH = 640;
	/**
	 * File the camera app writes into. It is saved in onSaveInstanceState and restored in
	 * onCreate, so it survives the activity being recreated while the camera is open.
	 * deleteTmpImageCaptureFile deletes the file and nulls this field once a photo publish ends.
	 */
	private Uri mImageCaptureUri;

	/**
	 * The conversation shown and posted to; its object id and participant ids go with every
	 * publish request.
	 */
	private PLTConversation mPLTConversation;

	private ActionBarView mActionBarView;
	private ConversationListView mConversationListView;
	private VideoPlayerView mVideoPlayerView;
	private MessageSendView mMessageSendView;

	private AudioRecordIndicatorView mAudioRecordIndicatorView;
	private FrameLayout mSmallVideoPreviewFrameLayout;
	private AudioMessageHandler mAudioMessageHandler;
	private VideoMessageHandler mVideoMessageHandler;

	/**
	 * Each session counter rises once on touch-down and once on touch-up, so an odd value means a
	 * recording is in progress. The start times measure how long the button was held.
	 */
	private int mAudioSessionNumber;
	private long mAudioRecordStartTimeMS;
	private int mVideoSessionNumber;
	private long mVideoRecordStartTimeMS;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A null bundle means a fresh start, so there is no capture URI to restore.
		if (icicle != null) {
			mImageCaptureUri = icicle.getParcelable("mImageCaptureUri");
		}
		setContentView(R.layout.conversation_activity);
		mPLTConversation = (PLTConversation)getIntent().getExtras().get(EXTRA_CONVERSATION);
		setupViews();
		// Runs after setupViews so that a confirmed forward can update the message list.
		forwardMessage();
	}

	/**
	 * Asks the user to confirm before copying a message from another conversation, identified by
	 * the two extras, into this one. Cancel does nothing.
	 */
	private void forwardMessage() {
		if (getIntent().hasExtra(EXTRA_FORWARD_PUBLISHID) && getIntent().hasExtra(EXTRA_FORWARD_MESSAGEID)) {
			final int mPid = getIntent().getExtras().getInt(EXTRA_FORWARD_PUBLISHID);
			final int mMid = getIntent().getExtras().getInt(EXTRA_FORWARD_MESSAGEID);
			Dialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.forward_message_warning)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							forwadMessage(mPid, mMid);
						}
					})
					.create();
			dlg.show();
		}
	}

	/**
	 * Asks the server to copy message sourceMid of conversation sourcePid into this conversation.
	 * On success the returned message is saved locally and handed to the list as a one-element
	 * list. On failure a toast is shown.
	 */
	private void forwadMessage(final int sourcePid, final int sourceMid) {
		MessageAPIClient.instance().forwardMessageToConversation(mPLTConversation.getObjectId(),
				mPLTConversation.getParticipantIds(), sourcePid, sourceMid,
				new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						final PLTMessage pltMessage = new PLTMessage();
						pltMessage.setValuesFromJson(json);
						pltMessage.save();
						ArrayList<PLTMessage> messages = new ArrayList<PLTMessage>();
						messages.add(pltMessage);
						mConversationListView.updateMessage(messages, true, true);
						// A conversation not yet published has no valid pid. The first successful
						// send gives it the response's pid and the message's creation time, and
						// then the title is recomputed from the updated conversation.
						if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
							ConversationUtils.setNewConversationInfo(Json.getInteger(json, "pid"),
									pltMessage.getCreatedAt(), null, mPLTConversation);
							updateActionBarTitle();
						}

					}

					@Override
					public void onFailure(JSONObject json) {
						// Skips the toast when the activity is already closing, since the response
						// can arrive after the user has left.
						if (!isFinishing()) {
							UIUtilities.showToast(ConversationActivity.this, getResources().getString(R.string.forward_failed));
						}

					}
				});
	}
	
	/**
	 * The action bar is set up first because updateActionBarTitle returns early while
	 * mActionBarView is null. The list gets its delegate before it reads cached messages, so later
	 * callbacks reach this activity.
	 */
	private void setupViews() {
		initActionBarView();
		// The video player is built in code rather than taken from the layout, and it reports back
		// through this activity as its delegate.
		mVideoPlayerView = new VideoPlayerView(this);
		mVideoPlayerView.initVideoPlayer(this);
		initMediaMessageComponent();
		mMessageSendView = (MessageSendView)findViewById(R.id.conversationMessageSendView);
		mMessageSendView.mDelegate = this;
		mMessageSendView.relayoutShareEntry();
		mMessageSendView.restoreLastMessageSendType();
		mMessageSendView.setActivity(this);
		mConversationListView = (ConversationListView)findViewById(R.id.conversationListView);
		mConversationListView.mDelegate = this;
		// Fills the list from the local cache for mPLTConversation before any sync broadcast
		// arrives.
		mConversationListView.readMessageFromCache(mPLTConversation);
		mConversationListView.setFocusable(true);
		mConversationListView.setFocusableInTouchMode(true);
		mConversationListView.initAudioMessagePlayer();
		mConversationListView.initSyncBroadcast(ConversationActivity.this);
		mConversationListView.initLoadingMoreData();
	}
	
	private void initMediaMessageComponent() {
		mAudioRecordIndicatorView = (AudioRecordIndicatorView)findViewById(R.id.conversationAudioRecordIndicatorView);
		// The indicator starts in the unknown state; AudioMessageHandler receives it and drives it
		// during recording.
		mAudioRecordIndicatorView.setAudioRecordIndicatorState(AudioRecordIndicatorView.AudioRecordIndicatorState.AudioRecordIndicator_Unkown);
		mAudioMessageHandler = new AudioMessageHandler(this, mAudioRecordIndicatorView, this);
		
		mSmallVideoPreviewFrameLayout = (FrameLayout)findViewById(R.id.conversationSmallVideoPreviewFrameLayout);
		// Kept invisible until VideoMessageHandler uses it for the recording preview; onPause
		// removes its child views.
		mSmallVideoPreviewFrameLayout.setVisibility(View.INVISIBLE);

		mVideoMessageHandler = new VideoMessageHandler(this, mSmallVideoPreviewFrameLayout, this);
	}
	
	private void initActionBarView() {
		mActionBarView = (ActionBarView)findViewById(R.id.conversationActionBarView);
		updateActionBarTitle();
		// The left action bar button leaves the conversation the same way the back key does.
		mActionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToHome();
			}
		});

		updateConversationInfoButton();
	}
	
	/**
	 * Builds a new ImageView with the given background on each call and installs it as the right
	 * view. Clicking it opens the participant manager in editable mode on the current
	 * conversation, and the result returns as MANAGER_CONVERSATION.
	 */
	private void createActionbarNewRightButton(int imgResId) {
		ImageView imgView = new ImageView(this);
		imgView.setBackgroundResource(imgResId);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConversationActivity.this, ManagerConversationParticipantActivity.class);
				intent.putExtra(ManagerConversationParticipantActivity.EXTRA_Editable, true);
				intent.putExtra(ManagerConversationParticipantActivity.EXTRA_Conversation, mPLTConversation);
				startActivityForResult(intent, MANAGER_CONVERSATION);
			}
		});

		mActionBarView.setCustomRightView(imgView,
				(int)UIUtilities.getPixelValue(this, 15));
	}

	/** Change the image of conversation information button. **/
	private void updateConversationInfoButton() {
		// Published conversations show the public icon when they allow everyone or are groups.
		// Temporary ones show the private icon only for at most two participants and no group. For
		// example, a temporary non-group chat with 2 ids gets private, and one with 3 ids gets
		// public.
		if (mPLTConversation != null && mActionBarView != null) {
			boolean isGroup = ConversationUtils.isGroupId(mPLTConversation);

			if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) { // Published conversation
				if (mPLTConversation.allowsEveryone() || isGroup) {
					createActionbarNewRightButton(R.drawable.conversation_right_button_public);
				} else {
					createActionbarNewRightButton(R.drawable.conversation_right_button_private);
				}
			} else { // Temporary conversation
				if (mPLTConversation.getParticipantIds().size() <= 2 && !isGroup) {
					createActionbarNewRightButton(R.drawable.conversation_right_button_private);
				} else {
					createActionbarNewRightButton(R.drawable.conversation_right_button_public);
				}
			}
		}
	}

	/**
	 * Picks the action bar title from the conversation. An explicit title wins; otherwise the
	 * participant count chooses the form. A null participant list leaves the current title
	 * unchanged.
	 */
	private void updateActionBarTitle() {
		if (mPLTConversation == null
				|| mActionBarView == null) {
			return;
		}
		
		if (!TextUtils.isEmpty(mPLTConversation.getTitle())) {
			mActionBarView.mTitleTextView.setText(mPLTConversation.getTitle());
		} else {
			List<Integer> party = mPLTConversation.getParticipantIds();
			if (party != null) {
				// A single participant is either a group, titled with the group string plus the
				// name when present, or a chat with oneself, titled with the user's own screen
				// name.
				if (party.size() == 1) {
					if (ConversationUtils.isGroupId(mPLTConversation)) {
						if (!TextUtils.isEmpty(mPLTConversation.getName())) {
							mActionBarView.mTitleTextView.setText(getResources().getString(R.string.group) + " - " + mPLTConversation.getName());
						} else {
							mActionBarView.mTitleTextView.setText(getResources().getString(R.string.group));
						}
					} else {
						mActionBarView.mTitleTextView.setText(UserPreference.getScreenName(this));
					}
				} else if (party.size() == 2) {
					// For two participants the title is the other person's stored name. With party
					// [7, 12] and my id 12 the first id differs from mine, so 7 is looked up. If
					// user 7 is not stored locally, the conversation name is used, and if that is
					// empty the title stays as it was.
					Integer othid = Integer.valueOf(0);
					Integer myid = Integer.valueOf(UserPreference.getUserId(this));
					if (myid.intValue() == party.get(0).intValue()) {
						othid = party.get(1);
					} else {
						othid = party.get(0);
					}
					PLTUser user = PLTUser.findUser(othid);
					if (user != null) {
						mActionBarView.mTitleTextView.setText(user.getName());
					} else if (!TextUtils.isEmpty(mPLTConversation.getName())) {
						mActionBarView.mTitleTextView.setText(mPLTConversation.getName());
					}
				} else if (party.size() > 2) {
					if (!TextUtils.isEmpty(mPLTConversation.getName())) {
						mActionBarView.mTitleTextView.setText(party.size() + getResources().getString(R.string.human_being) + " - " + mPLTConversation.getName());
					} else {
						mActionBarView.mTitleTextView.setText(party.size() + getResources().getString(R.string.human_being));
					}
				}
			}
		}
	}

	/**
	 * Library path: decodes the picked image, writes it to a temp JPEG at quality 100 and opens
	 * FullScreenImageActivity in send mode with the file path and size. The actual send happens
	 * only when that screen returns SENDMESSAGE_FROM_FULLSCREEN_IMAGE.
	 */
	private void showSelectLibraryPhoto(Uri  selectedImage) {

		Bitmap photo = ImageUtil.decodeUri(selectedImage, PHOTO_MAX_WIDTH);
		// decodeUri returning null is treated as low memory: a warning toast is shown and nothing
		// is written or sent.
		if (photo == null) {
			UIUtilities.showToast(
					this, getResources().getString(R.string.system_memory_warning));
		} else {
			String photoJpgFile = TimelineUtils.tempImageFileName();
			try {
				FileOutputStream	fos;

				fos = new FileOutputStream(photoJpgFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				photo.recycle();

			} catch (IOException e) {
				e.printStackTrace();
				// If the temp JPEG cannot be written, the preview screen is not opened.
				return;
			}
			
			Intent intent = new Intent(this, FullScreenImageActivity.class);
			intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageType", FullScreenImageActivity.ImageType.ImageType_SendConversationPhotoMessage);
			intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageUrl", photoJpgFile);
			intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenWidth", photo.getWidth());
			intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenHeight", photo.getHeight());
			this.startActivityForResult(intent, SENDMESSAGE_FROM_FULLSCREEN_IMAGE);
			
		}
	}
	
	/**
	 * Camera path: same decode and JPEG write as the library path, but sends right away without a
	 * preview step.
	 */
	private void sendPhotoMessage(Uri  selectedImage) {
		
		Bitmap photo = ImageUtil.decodeUri(selectedImage, PHOTO_MAX_WIDTH);
		if (photo == null) {
			UIUtilities.showToast(
					this, getResources().getString(R.string.system_memory_warning));
		} else {
			String	photoJpgFile = TimelineUtils.tempImageFileName();
			try {
				FileOutputStream	fos;
				
				fos = new FileOutputStream(photoJpgFile);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			sendPhotoMessage(photoJpgFile, photo.getWidth(), photo.getHeight());
		}
	}
	
	/**
	 * Adds a local picture item to the list, makes a thumbnail JPEG sized to that item's thumbnail
	 * size, then uploads the full JPEG. The response marks the item published or failed. The
	 * sequence number starts at 0 and the current user is the author until the server's JSON
	 * replaces these values.
	 */
	private void sendPhotoMessage(final String photoJpgFile, final int imageWidth, final int imageHeight) {
		
		final PLTMessage	pltMessage = new PLTMessage();
		
		pltMessage.setSequenceNumber(0);
		pltMessage.setType(PLTMessage.PLTMessageType.Picture);
		pltMessage.setUser(PLTUser.getCurrentUser());
		pltMessage.setCreatedAt(new Date());
		PLTMedia pltMedia = new PLTMedia();
		pltMedia.setWidth(imageWidth);
		pltMedia.setHeight(imageHeight);
		pltMedia.setSource("http://127.0.0.1/1.jpg");
		pltMessage.setMedia(pltMedia);
		final PhotoMessageItem photoItem = new PhotoMessageItem(pltMessage);

		// The item is shown before the upload starts, so the user sees the photo while the request
		// is pending.
		mConversationListView.addFakeMessageItem(photoItem);
		
		// The thumbnail is decoded back from the JPEG just written, not from the caller's bitmap,
		// which the camera path never passes here.
		Bitmap rawImage = BitmapFactory.decodeFile(photoJpgFile);
		Bitmap thumbImage = ImageUtil.getThumbnailBitmap(rawImage, photoItem.getThumbnailSize().x, photoItem.getThumbnailSize().y, photoJpgFile);
		String thumbPhotoJpgFile = TimelineUtils.tempImageFileName();
		try {
			FileOutputStream	fos;
			
			fos = new FileOutputStream(thumbPhotoJpgFile);
			thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If the thumbnail write fails, the method returns before the upload request is made.
			return;
		}
		photoItem.setThumbnailImageFile(thumbPhotoJpgFile);
		
		MessageAPIClient.instance().publishConversationPhotoMessage(
				mPLTConversation.getObjectId(),
				photoJpgFile,
				mPLTConversation.getParticipantIds(),
				imageWidth,
				imageHeight,
				new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// Must come first: the cache path below is built from the item's image URL, the
				// conversation id and the mid, and all of these come from the response and the pid
				// adoption.
				pltMessage.setValuesFromJson(json);
				if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
					ConversationUtils.setNewConversationInfo(
							Json.getInteger(json, "pid"), pltMessage.getCreatedAt(), null, mPLTConversation);
					updateActionBarTitle();
				}
				
				// move the sent photo into the conversation image cache
				File oldf = new File(photoJpgFile);
				String newPhotoJpgFile = TimelineUtils.cachedConversationImageFullPath(
						photoItem.getImageUrl(),mPLTConversation.getObjectId(),photoItem.getMId());
				File newf = new File(newPhotoJpgFile);
				oldf.renameTo(newf);
				photoItem.setThumbnailImageFile(newPhotoJpgFile);
				
				// The camera's original capture file is no longer needed once the publish is
				// answered, on both success and failure.
				deleteTmpImageCaptureFile();
				mConversationListView.fakeMessageItemDidPublish(photoItem, true);
			}
			
			@Override
			public void onFailure(JSONObject object) {
				// On failure the temp JPEG and the camera capture are deleted, and the local item
				// is marked as not published.
				Log.v(TAG, "json = " + (object == null ? "send photo failure" : object));
				File f = new File(photoJpgFile);
				f.delete();
				deleteTmpImageCaptureFile();
				
				mConversationListView.fakeMessageItemDidPublish(photoItem, false);
			}
		});
	}
	
	/**
	 * Sends a name card for another user. The item's card content holds uid, screen_name and
	 * avatar_url, while introduction goes only to the server. The item is added to the list only
	 * after the server answers: through addItem on success, or as a local item marked failed on
	 * failure.
	 */
	private void sendNameCard(final String userId, final String screenName, final String avatarUrl, final String introduction) {
		final PLTMessage	pltMessage = new PLTMessage();
		pltMessage.setSequenceNumber(0);
		pltMessage.setType(PLTMessage.PLTMessageType.NameCard);
		pltMessage.setUser(PLTUser.getCurrentUser());
		pltMessage.setCreatedAt(new Date());
		final CardMessageItem menuItem = new CardMessageItem(pltMessage);
		
		JSONObject nameCardMap = new JSONObject();
		Json.putString(nameCardMap, "uid", userId);
		Json.putString(nameCardMap, "screen_name", screenName);
		Json.putString(nameCardMap, "avatar_url", avatarUrl);
		menuItem.setCardContent(nameCardMap);
		
		MessageAPIClient.instance().publishConversationCardMessage(
						mPLTConversation.getObjectId(),
						userId,
						screenName,
						introduction,
						avatarUrl,
						mPLTConversation.getParticipantIds(),
						new ResponseHandler() {
							@Override
							public void onSuccess(JSONObject json) {
								pltMessage.setValuesFromJson(json);
								pltMessage.save();
								mConversationListView.addItem(menuItem);
								if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
									ConversationUtils.setNewConversationInfo(
											Json.getInteger(json, "pid"), pltMessage.getCreatedAt(), null, mPLTConversation);
									updateActionBarTitle();
								}
								mConversationListView.fakeMessageItemDidPublish(menuItem, true);
							}
							
							@Override
							public void onFailure(JSONObject json) {
								mConversationListView.addFakeMessageItem(menuItem);
								mConversationListView.fakeMessageItemDidPublish(menuItem, false);
								Log.v(TAG, "send card message failure");
							}
						});
	}
	
	/**
	 * Uses only the first selected friend, and an empty or null list sends nothing. It fetches
	 * that user's profile, refreshes or creates the local PLTUser with the latest screen name and
	 * avatar, then sends the card with the profile introduction.
	 */
	private void sendNameCard(ArrayList<ContactModel.FriendItem> items)
	{
		if (items != null && items.size() > 0) {
			final ContactModel.FriendItem item = items.get(0);
			// The friend id is a string parsed with Integer.valueOf, so a non-numeric id throws
			// NumberFormatException here.
			UserAPIClient.instance().getUserData(Integer.valueOf(item.getFriendId()), new ResponseHandler() {
				
				@Override
				public void onSuccess(JSONObject json) {
					// A successful response with null JSON sends no card.
					if (json != null) {
						String userId = item.getFriendId();
						JSONObject loginMeta = Json.getJSONObject(json, "login_meta");
						String newScreenName = Json.getString(loginMeta, "screen_name");
						String newAvatarUrl = Json.getString(loginMeta, "avatar_url");
						PLTUser pltUser = PLTUser.findUser(Integer.valueOf(userId));
						if (pltUser == null) {
							pltUser = new PLTUser();
							pltUser.setObjectId(Integer.valueOf(userId));
						}
						pltUser.setAvatarUrl(newAvatarUrl);
						pltUser.setName(newScreenName);
						pltUser.save();
						
						JSONObject profile = Json.getJSONObject(json, "profile");
						String introduction = Json.getString(profile, "introduction");
						
						sendNameCard(userId, pltUser.getName(), pltUser.getAvatarUrl(), introduction);
					}
				}
				
				@Override
				public void onFailure(JSONObject json) {
					// If the profile fetch fails, the card is still sent using the friend item's
					// own name and avatar, with no introduction.
					sendNameCard(item.getFriendId(), item.getScreenName(), item.getAvatar(), null);
				}
			});
		}
	}
	
	/**
	 * Only RESULT_OK results are handled. After any of them, the title and info button are
	 * recomputed, because participant changes or a first publish can change both.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
				case PICK_PHOTO_FROM_CAMERA: {

					// Relies on mImageCaptureUri, which is why it is kept across activity
					// recreation.
					sendPhotoMessage(mImageCaptureUri);
					
					break;
				}
				
				case PICK_PHOTO_FROM_PHOTOLIBRARY: {
					
					if (data != null && data.getData() != null) {
						showSelectLibraryPhoto(data.getData());
					}
					
					break;
				}
				
				case PICK_CONTACT_USER: {
					
					if (data != null && data.getExtras() != null) {
						// Unchecked cast: the contact screen is expected to return an ArrayList of
						// FriendItem under this key.
						ArrayList<ContactModel.FriendItem> array = (ArrayList<ContactModel.FriendItem>)data.getExtras().get("com.elromex.live255.contact.friend_item_selected");
						sendNameCard(array);
					}
					
					break;
				}
				
				case MANAGER_CONVERSATION:
					if (data != null && data.getExtras() != null) {
						PLTConversation conversation = (PLTConversation)data.getExtras().get(ManagerConversationParticipantActivity.INTENT_MANAGER_CONVERSATION_RESULT);
						// The returned conversation replaces the shared field, so later sends use
						// its updated participant ids.
						mPLTConversation = conversation;
						mConversationListView.updateConversation(mPLTConversation);
					}
					break;
					
				case SENDMESSAGE_FROM_FULLSCREEN_IMAGE:
					if (data != null && data.getExtras() != null) {
						String imagePath = data.getExtras().getString("com.elromex.live255.fullscreen.imageurl");
						int imageWidht = data.getExtras().getInt("com.elromex.live255.fullscreen.imagewidth");
						int imageHeight = data.getExtras().getInt("com.elromex.live255.fullscreen.imageheight");
						// No break follows, so control falls into default, which only breaks.
						sendPhotoMessage(imagePath, imageWidht, imageHeight);
					}
					
				default:
					break;
			}
			
			updateActionBarTitle();
			updateConversationInfoButton();
		}
	}
	
	@Override
	public void touchBigVideoButton() {
		// Opens the full media capture screen with this conversation as the publish target and the
		// chat media source; no result comes back here.
		Intent intent = new Intent(this, MediaCaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.publish.object", mPLTConversation);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.mediasource", PLTAppConstants.MediaSource.kMediaSource_Chat);
		startActivity(intent);
	}
	
	@Override
	public void touchPickCameraPhotoButton() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A new timestamp-named file under the app's root directory for each capture, so earlier
		// captures are never overwritten.
		mImageCaptureUri = Uri.fromFile(new File(StorageUtils.getRootDirectory(this), "pick_photo_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PICK_PHOTO_FROM_CAMERA);
	}
	
	@Override
	public void touchLibraryPhotoButton() {
		// Lets the user pick from external image storage; the chosen URI comes back through
		// data.getData().
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICK_PHOTO_FROM_PHOTOLIBRARY);
	}
	
	@Override
	public void touchScanBarcodeButton() {
		
	}

	@Override
	public void touchNamecardButton() {
		// Opens the contact list in short-list mode; the chosen friends return as
		// PICK_CONTACT_USER.
		Intent intent = new Intent(this, ContactActivity.class);
		intent.putExtra("com.elromex.live255.contact.short_list", true);
		startActivityForResult(intent, PICK_CONTACT_USER);
	}
	
	/**
	 * Starts a small video recording if the handler is ready. It keeps the screen on, stops any
	 * playback, registers publish data under a fresh uuid, and moves the session counter to an odd
	 * value. A handler that is not ready leaves the counter even, so the matching touch-up does
	 * nothing.
	 */
	@Override
	public void touchDownVideoRecordButton() {
		
		if (mVideoMessageHandler.prepareStartSpeak()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// stop all playback while recording
			mConversationListView.stopAudioPlayer();
			mVideoPlayerView.stopMediaPlayer();
			
			mVideoRecordStartTimeMS = System.currentTimeMillis();
			
			final String uuid = UUID.randomUUID().toString();
			
			// Registers this recording in CacheStore under its uuid as chat small video. Its
			// publish id is filled in later by addVideoCommentAsync, which also sends the same 270
			// to the server.
			CacheStore.appendMediaPublishData(new CacheStore.PublishData(
					uuid, false, "", CacheStore.PublishData.kInvalidLocationData, CacheStore.PublishData.kInvalidLocationData, 270), CacheStore.kMediaType_Chat_Small_Video);
			
			// For example, 0 becomes 1 on press; the touch-up then passes 1 to stopSpeak and
			// leaves 2.
			mVideoSessionNumber = mVideoSessionNumber + 1;
			final int	sessionNum = mVideoSessionNumber;
			mVideoMessageHandler.startSpeak(uuid, sessionNum, new VideoMessageHandler.Callback() {
				
				@Override
				public void onFinish(boolean succ) {
					// When the handler reports a finished recording less than 1100 ms after the
					// press, publishing waits out the rest of that time on a background task. For
					// example, finishing at 400 ms sleeps 700 ms before addVideoCommentAsync.
					// Otherwise it publishes at once, but only if no newer session has begun.
					if (succ) {
						// recordings shorter than 1.1 seconds are published after a short delay
						long msDuration = System.currentTimeMillis() - mVideoRecordStartTimeMS;
						long delayInMilliseconds = 1100 - msDuration;
						if (delayInMilliseconds > 0) {
							new AsyncTask<Void, Void, Void>() {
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
									addVideoCommentAsync(uuid, sessionNum);
								}
							}.execute();
						} else {
							if (sessionNum == mVideoSessionNumber) {
								addVideoCommentAsync(uuid, sessionNum);
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void touchUpVideoRecordButton() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Acts only while a recording is in progress, which an odd counter shows. The postfix
		// increment passes the odd session number to stopSpeak and leaves the counter even.
		if ((mVideoSessionNumber & 1) == 1) {
			boolean isUpSlide = false;
			long msDuration = System.currentTimeMillis() - mVideoRecordStartTimeMS;
			// Holds under 1000 ms pass false. Longer holds pass !isUpSlide, which is true because
			// isUpSlide is fixed at false. For example, 800 ms gives false and 1500 ms gives true.
			mVideoMessageHandler.stopSpeak(mVideoSessionNumber++, (msDuration < 1000) ? false : !isUpSlide);
		}
	}
	
	/**
	 * Audio counterpart of touchDownVideoRecordButton with the same session and delay rules. Its
	 * publish data is registered as chat audio with 0 in place of 270.
	 */
	@Override
	public void touchDownAudioRecordButton() {
		if (mAudioMessageHandler.prepareStartSpeak()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// stop all playback while recording
			mConversationListView.stopAudioPlayer();
			mVideoPlayerView.stopMediaPlayer();
			
			mAudioRecordStartTimeMS = System.currentTimeMillis();
			
			final String uuid = UUID.randomUUID().toString();
			
			CacheStore.appendMediaPublishData(new CacheStore.PublishData(
					uuid, false, "", CacheStore.PublishData.kInvalidLocationData, CacheStore.PublishData.kInvalidLocationData, 0), CacheStore.kMediaType_Chat_Audio);
			
			mAudioSessionNumber = mAudioSessionNumber + 1;
			final int	sessionNum = mAudioSessionNumber;
			mAudioMessageHandler.startSpeak(uuid, sessionNum, new AudioMessageHandler.Callback() {
				
				@Override
				public void onFinish(boolean succ) {
					if (succ) {
						// recordings shorter than 1.1 seconds are published after a short delay
						long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;
						long delayInMilliseconds = 1100 - msDuration;
						if (delayInMilliseconds > 0) {
							new AsyncTask<Void, Void, Void>() {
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
									addAudioCommentAsync(uuid, sessionNum);
								}
							}.execute();
						} else {
							if (sessionNum == mAudioSessionNumber) {
								addAudioCommentAsync(uuid, sessionNum);
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void touchUpAudioRecordButton() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Same odd-counter check and 1000 ms threshold as the video touch-up, applied to the audio
		// session.
		if ((mAudioSessionNumber & 1) == 1) {
			boolean isUpSlide = false;
			long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;
			mAudioMessageHandler.stopSpeak(mAudioSessionNumber++, (msDuration < 1000) ? false : !isUpSlide);
		}
	}
	
	/**
	 * Shows the text as a local item at once, then publishes it. The response marks that same item
	 * published or failed, after adopting the pid for a conversation that had none.
	 */
	@Override
	public void touchSendTextMessageButton(String text) {
		
		final PLTMessage	pltMessage = new PLTMessage();
		
		pltMessage.setSequenceNumber(0);
		pltMessage.setContent(text);
		pltMessage.setType(PLTMessage.PLTMessageType.Text);
		pltMessage.setUser(PLTUser.getCurrentUser());
		pltMessage.setCreatedAt(new Date());
		final TextMessageItem textItem = new TextMessageItem(pltMessage);
		
		mConversationListView.addFakeMessageItem(textItem);
		
		MessageAPIClient.instance().publishConversationTextMessage(
				mPLTConversation.getObjectId(),
				text,
				mPLTConversation.getParticipantIds(),
				new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				pltMessage.setValuesFromJson(json);
				if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
					ConversationUtils.setNewConversationInfo(
							Json.getInteger(json, "pid"), pltMessage.getCreatedAt(), null, mPLTConversation);
					updateActionBarTitle();
				}
				mConversationListView.fakeMessageItemDidPublish(textItem, true);
			}
			
			@Override
			public void onFailure(JSONObject object) {
				Log.v(TAG, "json = " + (object == null ? "send text failure" : object));
				mConversationListView.fakeMessageItemDidPublish(textItem, false);
			}
		});
	}
	
	/**
	 * Deletes the camera capture file if it still exists. It also nulls the URI so that a later
	 * state save does not carry a file that is gone.
	 */
	private void deleteTmpImageCaptureFile() {
		if (mImageCaptureUri != null) {
			File	f = new File(mImageCaptureUri.getPath());
			if (f.exists())
				f.delete();
			mImageCaptureUri = null;
		}
	}
	
	@Override
	public void audioMsgMediaUploadDone(boolean succ, String publishURL) {
		mConversationListView.updateAudioUploadStatus(succ, publishURL);
	}
	
	/**
	 * Publishes only if the handler has this session's audio ready. The server message is created
	 * first and added to the list as uploading. Then the uuid's CacheStore entry gets the pid, and
	 * the handler uploads to the item's publish URL, told whether this is still the latest
	 * session. Returns whether the request was sent.
	 */
	private boolean addAudioCommentAsync(final String uuid, final int sessionNum) {
		
		if (mAudioMessageHandler.preparePublishAudioMsg(sessionNum)) {
			MessageAPIClient.instance().publishConversationAudioMessage(
					mPLTConversation.getObjectId(),
					mPLTConversation.getParticipantIds(),
					new ResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							final PLTMessage pltMessage = new PLTMessage();
							pltMessage.setValuesFromJson(json);
							pltMessage.save();
							
							AudioMessageItem audioItem = new AudioMessageItem(pltMessage);
							audioItem.mItemState = BaseMessageItem.MessageItemState.MessageState_Uploading;
							mConversationListView.addItem(audioItem);
							
							if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
								ConversationUtils.setNewConversationInfo(
										Json.getInteger(json, "pid"), pltMessage.getCreatedAt(), null, mPLTConversation);
								updateActionBarTitle();
							}
							
							CacheStore.updatePublishIdForPublishData(
									uuid, mPLTConversation.getObjectId());
							mAudioMessageHandler.publishAudioMsg(
									sessionNum,
									audioItem.getPublishUrl(),
									sessionNum == mAudioSessionNumber);
						}
						
						@Override
						public void onFailure(JSONObject object) {
							Log.v(TAG, "json = " + (object == null ? "send audio failure" : object));
							// On failure the recording is stopped through the normal touch-up
							// path, which does nothing if the counter is already even.
							touchUpAudioRecordButton();
						}
					});
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void clickBlankArea() {
		// Taps on empty space, item clicks and scrolling all close the keyboard of the send bar.
		mMessageSendView.hideKeyBoard();
	}
	
	@Override
	public void itemOnClick(int position) {
		mMessageSendView.hideKeyBoard();
	}
	
	@Override
	public void beginScrollListView() {
		mMessageSendView.hideKeyBoard();
	}
	
	@Override
	public void longClickAvatarUser(String screenName) {
		// A long press on an avatar inserts an @ mention of that screen name into the message
		// being typed.
		mMessageSendView.addAtScreenName(screenName);
	}
	
	@Override
	public void clickAvatar(BaseMessageItem item) {
		// Opens the full profile of a message's author using the item's avatar, name and user id.
		Intent intent = new Intent(this, SomeoneProfileActivity.class);
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", item.getAvatarUrl());
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false);
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", item.getScreenName());
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", item.getUserId());
		startActivity(intent);
	}
	
	@Override
	public void clickVideoButton(VideoMessageItem item) {
		// Uses the cached thumbnail for this message when present. Otherwise it uses the big video
		// button image scaled to 320 by 240, then plays the video with the item's rotation.
		Bitmap thumbImage = TimelineUtils.cachedConversationImage(item.getThumbnailUrl(),
				null, mPLTConversation.getObjectId(), item.getMId());
		if (thumbImage == null) {
			thumbImage = ImageUtil.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.conversation_send_bigvideo_button),
					320, 240);
		}
		mVideoPlayerView.playVideoWithUrl(item.getPlayUrl(), thumbImage, item.getRotationDegree());
	}
	
	@Override
	public void clickPhotoButton(PhotoMessageItem item) {

		boolean isTrue = false;
		if (isTrue) { // show a single photo without toolbar
			Bitmap thumbImage = TimelineUtils.cachedConversationImage(item.getThumbnailUrl(),
					null, item.getPId(), item.getMId());

			if(thumbImage != null) {
				Intent intent = new Intent(this, FullScreenImageActivity.class);
				intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageType", FullScreenImageActivity.ImageType.ImageType_Conversation);
				intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageUrl", item.getImageUrl());
				intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageMid", item.getMId());
				intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImagePid", item.getPId());
				startActivity(intent);
			}
		}else { // show all photos of the conversation in a browsable gallery
			Bitmap thumbImage = TimelineUtils.cachedConversationImage(item.getThumbnailUrl(),
					null, item.getPId(), item.getMId());

			// The gallery opens only when the tapped photo's thumbnail is cached. It lists every
			// photo of this conversation and starts at the tapped photo's index.
			if (thumbImage != null) {
				ArrayList<PhotoItem> items = ConversationUtils.getPhotoItems(mPLTConversation.getObjectId());
				Intent intent = new Intent(this, GalleryViewActivity.class);
				intent.putExtra("com.elromex.live255.activity.EXTRA_PhotoItems", items);
				intent.putExtra("com.elromex.live255.activity.EXTRA_SelectPhotoItemIndex", ConversationUtils.indexPhotoItems(items, item));
				startActivity(intent);
			}
		}

	}

	@Override
	public void clickCardButton(CardMessageItem item) {
		Intent intent = new Intent(this, SomeoneProfileActivity.class);
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", item.getThumbnailUrl());
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false);
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", item.getCardTitle());
		// The card's user id is stored as a string and parsed to int here; a non-numeric value
		// throws.
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.valueOf(item.getCardUId()).intValue());
		startActivity(intent);
	}
	
	@Override
	public void clickAudioButton() {
		// Starting audio playback stops the video player, and videoPlayerStartPlaying stops audio,
		// so only one kind of media plays at a time.
		mVideoPlayerView.stopMediaPlayer();
	}
	
	@Override
	public Activity getConversationListViewActivity() {
		return this;
	}
	
	@Override
	public void touchVideoPlayerView() {
		mMessageSendView.hideKeyBoard();
	}
	
	@Override
	public Activity getVideoPlayerViewActivity() {
		return this;
	}
	
	@Override
	public void videoPlayerStartPlaying() {
		mConversationListView.stopAudioPlayer();
	}
	
	@Override
	public void zoomVideoPlayer(boolean isFullScreen) {
		if (isFullScreen) {
			mMessageSendView.hideKeyBoard();
		}
	}

	/**
	 * The video player is stopped only when it reports being prepared; audio is always stopped.
	 */
	private void stopAllPlayer() {
		mConversationListView.stopAudioPlayer();
		if (mVideoPlayerView.videoPlayerIsPrepared()) {
			mVideoPlayerView.stopMediaPlayer();
		}
	}
	
	/**
	 * Clears the video preview and clears the keep-screen-on flag left by an interrupted
	 * recording. For a stored conversation with a nonzero id it sets the modified time to the last
	 * reply's time and the unread count to 0, then saves it. Both players are stopped.
	 */
	@Override
	protected void onPause() {
		if (mSmallVideoPreviewFrameLayout != null) {
			mSmallVideoPreviewFrameLayout.removeAllViews();
		}
		if (mPLTConversation.getObjectId() != 0) {
			PLTConversation conversation = PLTConversation.findConversation(mPLTConversation.getObjectId());
			if (conversation != null) {
				PLTMessage lastMessage = conversation.getLastReply();
				if (lastMessage != null) {
					conversation.setModifiedAt(lastMessage.getCreatedAt());
				}
				conversation.setUnreadCount(0);
				conversation.save();
			}
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoPlayerView.pauseView(true);
		stopAllPlayer();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the video player view and drops focus from the text field, so the keyboard does
		// not reopen on return.
		mVideoPlayerView.pauseView(false);
		mMessageSendView.clearGrowingTextViewFocus();
	}
	
	@Override
	public void onBackPressed() {
		// While a video plays full screen the back key is ignored; otherwise it goes home.
		if (mVideoPlayerView.isFullScreenPlayVideo() == false) {
			backToHome();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the audio handler, the list's audio player and sync broadcast, and the video
		// player, which the earlier init calls set up.
		mAudioMessageHandler.release();
		if (mConversationListView != null) {
			mConversationListView.releaseAudioPlayer();
			mConversationListView.destroySyncBroadcast(this);
		}
		mVideoPlayerView.destoryVideoPlayer();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a pending camera capture can still be sent after
		// recreation.
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
	}

	private void backToHome() {
		Intent intent = new Intent(this, MainTabActivity.class);
		// These flags bring an existing MainTabActivity to the front and clear activities above it
		// instead of stacking a new one; finish then removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Called by the list when it has a newer conversation; only the title is refreshed, not the
	 * info button.
	 */
	@Override
	public void updateConversation(PLTConversation conversation) {
		mPLTConversation = conversation;
		updateActionBarTitle();
	}
	
	/**
	 * Video counterpart of addAudioCommentAsync. It also sends rotation 270 and the stored
	 * longitude and latitude, and it returns false on both paths.
	 */
	private boolean addVideoCommentAsync(final String uuid, final int sessionNum) {
		if (mVideoMessageHandler.preparePublishVideoMsg(sessionNum)) {
			MessageAPIClient.instance().publishConversationVideoMessage(
					mPLTConversation.getObjectId(),
					mPLTConversation.getParticipantIds(),
					270, null,
					GlobalPreference.getLongitude(this),
					GlobalPreference.getLatitude(this),
					new ResponseHandler() {

						@Override
						public void onSuccess(JSONObject json) {
							PLTMessage pltMessage = new PLTMessage();
							pltMessage.setValuesFromJson(json);
							pltMessage.save();
							
							VideoMessageItem videoItem = new VideoMessageItem(pltMessage);
							videoItem.mItemState = BaseMessageItem.MessageItemState.MessageState_Uploading;
							mConversationListView.addItem(videoItem);
							
							if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
								ConversationUtils.setNewConversationInfo(
										Json.getInteger(json, "pid"), pltMessage.getCreatedAt(), null, mPLTConversation);
								updateActionBarTitle();
							}
							
							CacheStore.updatePublishIdForPublishData(
									uuid, mPLTConversation.getObjectId());
							mVideoMessageHandler.publishVideoMsg(
									sessionNum,
									videoItem.getPublishUrl(),
									sessionNum == mVideoSessionNumber);
						}
						
						@Override
						public void onFailure(JSONObject json) {
							Log.v(TAG, "publish small video failure");
							// On failure the recording is stopped through the normal touch-up
							// path, which does nothing if the counter is already even.
							touchUpVideoRecordButton();
						}
					});
		}
		return false;
	}
	
	@Override
	public void videoMsgMediaUploadDone(boolean succ, String publishURL) {
		mConversationListView.updateVideoUploadStatus(succ, publishURL);
	}
	
	/**
	 * List delegate: opens SimpleInboxActivity with the source pid and mid of the message the user
	 * chose to forward.
	 */
	@Override
	public void forwardMessage(int pid, int mid) {
		Intent intent = new Intent(this, SimpleInboxActivity.class);
		intent.putExtra("com.elromex.android.activity.EXTRA_PID", pid);
		intent.putExtra("com.elromex.android.activity.EXTRA_MID", mid);
		startActivity(intent);
	}
}
