/*
 * Shows the signed-in user's profile as a list of rows (avatar, account id, screen name,
 * introduction, gender, birthday) and lets the user edit them. Tapping a row opens a dialog. A
 * confirmed edit goes through UserAPIClient.updateProfile with every other field read back from
 * UserPreference, and only on success is the new value saved to preferences and written into the
 * row. Avatar changes come from a gallery pick, or a camera capture followed by a crop activity;
 * the returned bitmap is scaled, written as a JPEG, uploaded and then renamed into the local
 * avatar path. mImageCaptureUri carries the camera file through the capture-then-crop round trip
 * and is kept in the saved instance state. Screen name and avatar successes also update the stored
 * PLTUser and send a local broadcast.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.elromex.live255.R;
import com.elromex.live255.adapter.SettingViewAdapter;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.SettingViewUtils;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.FullPersonAvatarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UserProfileActivity extends Activity implements SettingViewAdapter.UserProfileAdapterDelegate {
	private static final String TAG = UserProfileActivity.class.getSimpleName();
	/**
	 * Side length in pixels for avatars. It is passed to the crop activity as its output size, and
	 * changeAvatarImage scales the returned bitmap to exactly this square before uploading.
	 */
	private static final int AVATAR_IMAGE_SIZE = 200; //When upload avatar, the width and height
    /**
     * Request codes told apart in onActivityResult. A camera result starts a crop request, and the
     * crop result then takes the same path as a gallery result.
     */
    private static final int PICK_AVATAR_GALLERY = 101;
    private static final int TAKE_IMAGE_CAMERA = 102;
    private static final int CROP_IMAGE_CAMERA = 103;
	
    /**
     * Row tags used by the click switch and by SettingViewUtils.getMenuItemWithTag to find a row,
     * so each value must stay unique. The account id tag has no case in the click switch, so
     * tapping that row does nothing.
     */
    private static final int MENU_ITEM_TAG_AVATAR = 500;
	private static final int MENU_ITEM_TAG_YUNCAI_ID = 501;
	private static final int MENU_ITEM_TAG_SCREEN_NAME = 502;
	private static final int MENU_ITEM_TAG_INTRODUCTION = 503;
	private static final int MENU_ITEM_TAG_GENDER = 504;
	private static final int MENU_ITEM_TAG_BIRTHDAY = 505;

	/**
	 * Built in setupAdapter before setupViews attaches it to the list; async callbacks later
	 * change its items and call notifyDataSetChanged.
	 */
	private SettingViewAdapter mAdapter;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT, then given to the crop activity as its data,
	 * and reset to null once the crop result is handled.
	 */
	private Uri mImageCaptureUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored first because the activity can be recreated while the camera app is in
			// front, and the crop step still needs the capture file.
			mImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
		}
		setContentView(R.layout.user_profile_activity);
		// Order matters: setupViews calls listView.setAdapter(mAdapter), so the adapter must exist
		// first.
		setupAdapter();
		setupViews();
	}
	
	private void setupViews() {
		View bgView = getLayoutInflater().inflate(R.layout.user_profile_activity, null);
		bgView.setBackgroundResource(R.color.metadata_background);
		setupActionBarView();
        ListView listView = (ListView)findViewById(R.id.profile_list);
        listView.setBackgroundResource(R.color.metadata_background);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only SimpleMenuItem rows are dispatched, by their tag; anything else in the list
				// is ignored.
				final Object menuItem = parent.getItemAtPosition(position);
				if (menuItem instanceof SimpleMenuItem) {
					switch (((SimpleMenuItem)menuItem).getTag()) {
					case MENU_ITEM_TAG_AVATAR:
						showPickAvatarDlg();
						break;
					case MENU_ITEM_TAG_SCREEN_NAME:
						changeScreenName(MENU_ITEM_TAG_SCREEN_NAME);
						break;
					case MENU_ITEM_TAG_INTRODUCTION:
						changeIntroduction(MENU_ITEM_TAG_INTRODUCTION);
						break;
					case MENU_ITEM_TAG_GENDER:
						changeGender(MENU_ITEM_TAG_GENDER);
						break;
					case MENU_ITEM_TAG_BIRTHDAY:
						changeBirthday(MENU_ITEM_TAG_BIRTHDAY);
						break;
					default:
						break;
					}
				}
			}});
	
	}
	
	private void setupActionBarView() {
		ActionBarView actionBarView = (ActionBarView) findViewById(R.id.user_profile_action_bar);
		// The right button is hidden and the left button just closes the screen.
		actionBarView.mTitleTextView.setText(getString(R.string.personal_info_category));
		actionBarView.mRightButton.setVisibility(View.GONE);
		actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	private void setupAdapter() {
		// Insertion order is the row order. The position types (TOP, MIDDLE, MIDDLE, MIDDLE,
		// BOTTOM) mark where each row sits in its group, so reordering rows means adjusting these
		// types too.
		List<Object> menuItems = new ArrayList<Object>();
		
		/** 头像 */
		final ImageTextMenuItem citem = new ImageTextMenuItem(null, null,
				getString(R.string.change_avatar));
		citem.setTag(MENU_ITEM_TAG_AVATAR);
		menuItems.add(citem);
		final String userId = UserPreference.getUserId(this);
		// Avatar source order: the locally cached bitmap if present. Otherwise a default built
		// from the numeric user id is shown, and the stored URL, if any, is downloaded. The stored
		// user id must parse as an int.
		Bitmap avatar = TimelineUtils.getMyOwnLocalAvatarImage(userId);
		if (avatar != null) {
			citem.setImage(avatar);
		} else {
			citem.setImage(ImageUtil.getDefaultAvatar(Integer.valueOf(userId)));
			String avatarUrl = UserPreference.getAvatarUrl(this);
			if (!TextUtils.isEmpty(avatarUrl)) {
				TimelineUtils.loadAvatarImage(avatarUrl, userId, new TimelineUtils.NetImageHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						// A downloaded avatar is cached so the next visit takes the local branch,
						// and the list is redrawn to show it.
						if (bitmap != null) {
							citem.setImage(bitmap);
							TimelineUtils.saveMyOwnLocalAvatarImage(userId, bitmap);
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int errorCode) {
						Log.d(TAG, "Get my own avatar failed");
					}
				});
			}
		}

		/** 用户ID */
		SimpleMenuItem sitem = new SimpleMenuItem(getString(R.string.yuncai_account_number),
				UserPreference.getUserId(this), false);
		sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
		sitem.setTag(MENU_ITEM_TAG_YUNCAI_ID);
		menuItems.add(sitem);

		/** 昵称 */
		sitem = new SimpleMenuItem(getString(R.string.screen_name),
				UserPreference.getScreenName(this));
		sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
		sitem.setTag(MENU_ITEM_TAG_SCREEN_NAME);
		menuItems.add(sitem);

		/** 简介 */
		sitem = new SimpleMenuItem(getString(R.string.self_introduction),
				UserPreference.getSelfIntroduction(this));
		sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
		sitem.setTag(MENU_ITEM_TAG_INTRODUCTION);
		menuItems.add(sitem);
		
		/** 性别 */
		sitem = new SimpleMenuItem(getString(R.string.gender),
				getGenderSymbol(UserPreference.getGender(this)));
		sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
		sitem.setTag(MENU_ITEM_TAG_GENDER);
		menuItems.add(sitem);
		
		/** 生日 */
		sitem = new SimpleMenuItem(getString(R.string.birth_day),
				UserPreference.getBirthday(this));
		sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM);
		sitem.setTag(MENU_ITEM_TAG_BIRTHDAY);
		menuItems.add(sitem);
		
		// Registering this activity as delegate is what routes avatar image taps to
		// clickAvatarImageView.
		mAdapter = new SettingViewAdapter(this);
		mAdapter.setUserProfileAdapterDelegate(this);
		mAdapter.addItems(menuItems);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps a pending capture URI across recreation; it may be null when no capture is in
		// progress.
		outState.putParcelable("image_capture_uri", mImageCaptureUri);
	}
	
	/**
	 * Maps the stored code to a display string: "M" gives male_symbol, "F" gives female_symbol,
	 * any other value gives an empty string. The argument must not be null.
	 */
	private String getGenderSymbol(String gender) {
		return gender.equals("M") ? getString(R.string.male_symbol)
				: (gender.equals("F") ? getString(R.string.female_symbol) : "");
	}
	
   private void showPickAvatarDlg() {
    	Dialog dlg = new AlertDialog.Builder(this)
    	.setItems(R.array.pick_avatar_dialog_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens the camera and 1 the gallery, so the entry order in
				// pick_avatar_dialog_items must match.
				switch (which) {
				case 0:
					takeImageWithCamera();
					break;
				case 1:
					pickAvatarFromGallery();
					break;
				default:
					break;
				}
			}
    	})
    	.create();
    	dlg.show();
    }
    
    /*从相册选择头像*/
    private void pickAvatarFromGallery() {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setType("image/*");
    	// The crop extras ask the picker to return a square bitmap in the "data" extra, which
    	// changeAvatarImage reads.
    	setIntentCropData(intent);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PICK_AVATAR_GALLERY);
    }
    
    /*
	 * 拍照方式上传头像
	 */
	private void takeImageWithCamera() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The timestamp gives each capture its own file under the storage root. The URI is kept in
		// a field so the crop and cleanup steps know where the photo was written.
		this.mImageCaptureUri = Uri.fromFile(new File(StorageUtils.getRootDirectory(this),
				"pick_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.mImageCaptureUri);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, TAKE_IMAGE_CAMERA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_AVATAR_GALLERY:
				changeAvatarImage(data);
				break;
			case TAKE_IMAGE_CAMERA:
				// After a capture, the app looks for any activity that handles the crop action. If
				// none resolves, nothing more happens, the captured photo is not used and
				// mImageCaptureUri stays set.
				final Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setType("image/*");

				List<ResolveInfo> resolvers = getPackageManager().queryIntentActivities( intent, 0 );

				if (resolvers.size() > 0) {
					intent.setData(this.mImageCaptureUri);

					setIntentCropData(intent);

					intent.putExtra("return-data", true);

					// The first matching crop activity is chosen and targeted explicitly, so no
					// chooser is shown.
					ResolveInfo resolveInfo = resolvers.get(0);
					intent.setComponent( new ComponentName( resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name) );
					startActivityForResult(intent, CROP_IMAGE_CAMERA);
				}
				break;
			case CROP_IMAGE_CAMERA:
				// The crop result carries the bitmap in its "data" extra, like a gallery result.
				changeAvatarImage(data);
				// 移除临时文件
				File f = new File(this.mImageCaptureUri.getPath());
				if (f.exists()) {
					f.delete();
				}

				this.mImageCaptureUri = null;
				break;
			default:
				break;
			}
		}
	}
    
	private void changeAvatarImage(Intent data) {
		// Returns without change when the result has no extras, when no avatar row is found, or
		// when the "data" extra holds no bitmap.
		Bundle extras = data.getExtras();
		final ImageTextMenuItem item = (ImageTextMenuItem)SettingViewUtils.getMenuItemWithTag(mAdapter, MENU_ITEM_TAG_AVATAR);
		if (extras == null || item == null) {
			return;
		}
		final Bitmap picked = (android.graphics.Bitmap) extras.getParcelable("data");
		if (picked == null) {
			return;
		}
		// Always scaled to 200x200 without filtering. For example, a 400x300 result becomes
		// 200x200 and is stretched, because its aspect is not preserved.
		final Bitmap avatar = Bitmap.createScaledBitmap(picked,
				AVATAR_IMAGE_SIZE, AVATAR_IMAGE_SIZE, false);

		/* 上传头像图片，然后用服务器返回的地址更新到本地 */
		final String userId = UserPreference.getUserId(this);
		// The ".jpg" suffix keeps the upload file apart from the path myOwnLocalAvatarImageName
		// returns, so the current cached avatar stays until the upload succeeds.
		final String tmpAvatarJpgFile = TimelineUtils.myOwnLocalAvatarImageName(userId) + ".jpg";
		try {
			FileOutputStream fos = new FileOutputStream(tmpAvatarJpgFile);
			avatar.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		

		// The row image, avatar URL and file location change only in onSuccess; a failed upload
		// leaves all of them as they were.
		UserAPIClient.instance().uploadAvatar(tmpAvatarJpgFile, new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonData) {
				item.setImage(avatar);
				mAdapter.notifyDataSetChanged();
				// The new remote URL comes from the "url" field of the response. It is saved
				// before the PLTUser update below reads it back from preferences.
				UserPreference.saveAvatarUrl(UserProfileActivity.this, Json.getString(jsonData, "url"));
				// 放到用户头像正式路径
				File oldf = new File(tmpAvatarJpgFile);
				File newf = new File(TimelineUtils.myOwnLocalAvatarImageName(userId));
				oldf.renameTo(newf);
				
				//To notify update avatar
				PLTUser pltUser = PLTUser.findUser(Integer.valueOf(UserPreference.getUserId(UserProfileActivity.this)));
				if (pltUser != null) {
					pltUser.setAvatarUrl(UserPreference.getAvatarUrl(UserProfileActivity.this));
					pltUser.save();
					Intent intent = new Intent("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION");
					intent.putExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", pltUser.getObjectId());
			        // Fire broadcast notification
					LocalBroadcastManager.getInstance(UserProfileActivity.this).sendBroadcast(intent);
				}
			}

			@Override
			public void onFailure(JSONObject jsonData) {
				UIUtilities.showToast(getApplicationContext(),
						getString(R.string.upload_avatar_failed));
				// On failure only the temporary JPEG is deleted; the existing avatar file and URL
				// are untouched.
				File f = new File(tmpAvatarJpgFile);
				f.delete();
				Log.d(TAG, "Upload avatar failed " + (jsonData != null ? jsonData.toString() : ""));
			}

		});
	}
	
	/**
	 * Constraint croped image to specified size
	 */
	private void setIntentCropData(Intent intent) {
		// Crop extras: a 1:1 aspect with scaling to AVATAR_IMAGE_SIZE on each side. Note that
		// "crop" is passed as the string "true".
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", AVATAR_IMAGE_SIZE);
		intent.putExtra("outputY", AVATAR_IMAGE_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
	}

	/**
	 * 修改用户昵称
	 */
	private void changeScreenName(final int tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.edit_text_dialog, null);
		final EditText textInput = (EditText)textEntryView.findViewById(R.id.edit_text_the_id);
		textInput.setText(UserPreference.getScreenName(this));
		textInput.setHint(R.string.screen_name);
		// The 20-character filter limits typing and pasting in the dialog; the prefilled current
		// name is subject to it too.
		textInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		Dialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.screen_name).setView(textEntryView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final String screenName = textInput.getText().toString().trim();
						// A name that is empty after trimming shows a toast and sends nothing; the
						// dialog still closes.
						if (screenName.length() == 0) {
							UIUtilities.showToast(getApplicationContext(),
									getString(R.string.must_have_screen_name));
						}
						else {
							// updateProfile sends the whole profile each time, so the other four
							// fields are read from preferences and only the screen name changes.
							// Preferences are written only in onSuccess, so a failed request keeps
							// the old local value.
							UserAPIClient.instance().updateProfile(UserPreference.getAvatarUrl(UserProfileActivity.this),
									screenName, UserPreference.getSelfIntroduction(UserProfileActivity.this),
									UserPreference.getGender(UserProfileActivity.this),
									UserPreference.getBirthday(UserProfileActivity.this), new ResponseHandler() {
								@Override
								public void onSuccess(JSONObject jsonData) {
									UserPreference.saveScreenName(UserProfileActivity.this, screenName);
									SimpleMenuItem menuItem = SettingViewUtils.getMenuItemWithTag(mAdapter, tag);
									if (menuItem != null) {
										menuItem.setDetailText(screenName);
										mAdapter.notifyDataSetChanged();
									}
									
									//To notify update user info
									PLTUser pltUser = PLTUser.findUser(Integer.valueOf(UserPreference.getUserId(UserProfileActivity.this)));
									if (pltUser != null) {
										pltUser.setName(UserPreference.getScreenName(UserProfileActivity.this));
										pltUser.save();
										Intent intent = new Intent("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION");
										intent.putExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", pltUser.getObjectId());
								        // Fire broadcast notification
										LocalBroadcastManager.getInstance(UserProfileActivity.this).sendBroadcast(intent);
									}
								}

								@Override
								public void onFailure(JSONObject jsonData) {
									UIUtilities.showToast(getApplicationContext(),
											getString(R.string.update_personal_info_failed));
								}
							}
							);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}
	
	private void changeIntroduction(final int tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.edit_text_dialog, null);
		final EditText textInput = (EditText)textEntryView.findViewById(R.id.edit_text_the_id);
		textInput.setText(UserPreference.getSelfIntroduction(this));
		textInput.setHint(R.string.self_introduction);
		// The multi-line flag is ORed onto the existing input type and a 30-character limit
		// applies. Unlike the screen name, an empty introduction is sent as is.
		textInput.setInputType(textInput.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		textInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		Dialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.self_introduction).setView(textEntryView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final String introduction = textInput.getText().toString().trim();
						UserAPIClient.instance().updateProfile(UserPreference.getAvatarUrl(UserProfileActivity.this),
								UserPreference.getScreenName(UserProfileActivity.this), introduction,
								UserPreference.getGender(UserProfileActivity.this),
								UserPreference.getBirthday(UserProfileActivity.this), new ResponseHandler() {
							@Override
							public void onSuccess(JSONObject jsonData) {
								UserPreference.saveSelfIntroduction(UserProfileActivity.this, introduction);
								SimpleMenuItem menuItem = SettingViewUtils.getMenuItemWithTag(mAdapter, tag);
								if (menuItem != null) {
									menuItem.setDetailText(introduction);
									mAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onFailure(JSONObject jsonData) {
								UIUtilities.showToast(getApplicationContext(),
										getString(R.string.update_personal_info_failed));
							}
						}
						);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}
	
	private void changeGender(final int tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dlgView = inflater.inflate(R.layout.edit_gender_dialog, null);
		final RadioButton maleButton = (RadioButton)dlgView.findViewById(R.id.edit_gender_radio_male);
		final RadioButton femaleButton = (RadioButton)dlgView.findViewById(R.id.edit_gender_radio_female);
		String savedGender = UserPreference.getGender(UserProfileActivity.this);
		// Both buttons are cleared first, so a saved value other than "M" or "F" leaves neither
		// checked.
		maleButton.setChecked(false);
		femaleButton.setChecked(false);
		if (savedGender.equals("M")) {
			maleButton.setChecked(true);
		} else if (savedGender.equals("F")){
			femaleButton.setChecked(true);
		}
		
		Dialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(R.string.gender).setView(dlgView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// If neither button is checked, an empty gender is sent and the row then shows an
				// empty string.
				String s = "";
				if (maleButton.isChecked()) {
					s = "M";
				} else if (femaleButton.isChecked()) {
					s = "F";
				}
				
				final String gender = s;
				UserAPIClient.instance().updateProfile(UserPreference.getAvatarUrl(UserProfileActivity.this),
						UserPreference.getScreenName(UserProfileActivity.this), UserPreference.getSelfIntroduction(UserProfileActivity.this),
						s, UserPreference.getBirthday(UserProfileActivity.this), new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonData) {
						UserPreference.saveGender(UserProfileActivity.this, gender);
						SimpleMenuItem menuItem = SettingViewUtils.getMenuItemWithTag(mAdapter, tag);
						if (menuItem != null) {
							menuItem.setDetailText(getGenderSymbol(gender));
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(JSONObject jsonData) {
						UIUtilities.showToast(getApplicationContext(),
								getString(R.string.update_personal_info_failed));
					}
				}
				);
			}
		}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}
	
	private void changeBirthday(final int tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dlgView = inflater.inflate(R.layout.edit_birth_day_dialog, null);
		final DatePicker picker = (DatePicker)dlgView.findViewById(R.id.birth_day_picker);
		// Defaults to 1 January 1970 (months are zero-based here) when no birthday is saved or it
		// cannot be parsed.
		picker.updateDate(1970, 0, 1);
		String birthday = UserPreference.getBirthday(this);
		if (!TextUtils.isEmpty(birthday)) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
				// parse with a ParsePosition returns null instead of throwing on bad input, so a
				// malformed stored value keeps the default date. Date.getYear counts from 1900 and
				// getMonth is zero-based: "1990/05/17" gives 90, 4 and 17, which become 1990, 4,
				// 17 for the picker.
				Date date = dateFormat.parse(birthday, new ParsePosition(0));
				if (date != null) {
					picker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		Dialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(R.string.birth_day).setView(dlgView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Rebuilds the same "yyyy/MM/dd" form that is parsed above, adding one to the
				// zero-based month. For example, picker values 1990, 4, 17 give "1990/05/17".
				final String selectdBirthday = String.format("%04d/%02d/%02d", picker.getYear(), picker.getMonth() + 1,
						picker.getDayOfMonth());
				UserAPIClient.instance().updateProfile(UserPreference.getAvatarUrl(UserProfileActivity.this),
						UserPreference.getScreenName(UserProfileActivity.this), UserPreference.getSelfIntroduction(UserProfileActivity.this),
						UserPreference.getGender(UserProfileActivity.this), selectdBirthday, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonData) {
						UserPreference.saveBirthday(UserProfileActivity.this, selectdBirthday);
						SimpleMenuItem menuItem = SettingViewUtils.getMenuItemWithTag(mAdapter, tag);
						if (menuItem != null) {
							menuItem.setDetailText(selectdBirthday);
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(JSONObject jsonData) {
						UIUtilities.showToast(getApplicationContext(),
								getString(R.string.update_personal_info_failed));
					}
				}
				);
			}
		}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}

	@Override
	public void clickAvatarImageView(ImageView imageView) {
		// Opens a full-screen avatar viewer that starts from the tapped image's on-screen
		// rectangle.
		FullPersonAvatarView fullView = new FullPersonAvatarView(this);
		int[] orign = new int[2];
		
		Rect screenRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(screenRect);
		float statusBarHeight = screenRect.top;
		imageView.getLocationInWindow(orign);
		// Window y minus the status bar height gives a position relative to the area below the
		// status bar, and removing padding matches the drawn image. For example, location (32,
		// 210), top 50 and padding 8 on each side give x 40 and y 168.
		FullPersonAvatarView.ViewRect rect = new FullPersonAvatarView.ViewRect(orign[0] + imageView.getPaddingLeft(), orign[1] - statusBarHeight + imageView.getPaddingTop(), 
				imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight(),
				imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom());

		// The viewer opens only when a locally cached avatar exists; otherwise the tap does
		// nothing.
		if (TimelineUtils.getMyOwnLocalAvatarImage(UserPreference.getUserId(this)) != null) {
			// First set initial content
			fullView.initImageView(this, TimelineUtils.getMyOwnLocalAvatarImage(UserPreference.getUserId(this)), rect);
			// A full-screen translucent application window with FLAG_ALT_FOCUSABLE_IM hosts the
			// viewer over the activity.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);
			fullView.addOnClickListener();
			fullView.showImageView(params);
		}
	}

}
