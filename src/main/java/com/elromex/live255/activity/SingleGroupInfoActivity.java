/*
 * Shows one contact group and lets the user edit it: a member grid, name and holder rows, extra
 * rows for service-account groups, and action buttons, all as rows of a single ListView. onCreate
 * reads the group id, name and creator id from the launching intent, then the init methods fill
 * mMenuItems in row order before initListView hands that list to the adapter. Each edit is sent
 * through ContactAPIClient first; only on success are the ContactModel cache, mGroupMembers and
 * the matching row updated and the adapter refreshed. Sub-screens return through onActivityResult,
 * keyed by request code. Avatar changes go out as a local broadcast, which this screen also
 * receives.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.adapter.GroupPerFuncAdapter;
import com.elromex.live255.adapter.GroupPerNormalAdapter;
import com.elromex.live255.adapter.GroupPerViewAdapter;
import com.elromex.live255.adapter.SingleGroupInfoAdapter;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.ContactAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.SelectContactUtils;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives taps from the member grid through the GroupPerViewAdapter callbacks;
 * createGridViewAdapter passes this activity as that listener.
 */
public class SingleGroupInfoActivity extends Activity implements GroupPerViewAdapter.ClickGroupPerViewListener{

	private static final String TAG = SingleGroupInfoActivity.class.getSimpleName();

	/**
	 * Extra keys read in handleIntent. INTENT_DATA_QUIT_GROUP is the one written here, into the
	 * result set when the user quits the group.
	 */
	public static final String INTENT_DATA_GROUP_CREATOR_ID = "com.elromex.live255.activity.INTENT_DATA_GROUP_OWNER_ID";
	public static final String INTENT_DATA_GROUP_NAME = "com.elromex.live255.activity.INTENT_DATA_GROUP_NAME";
    public static final String INTENT_DATA_GROUP_ID = "com.elromex.live255.activity.INTENT_DATA_GROUP_ID";
    public static final String INTENT_DATA_QUIT_GROUP = "com.elromex.live255.activity.INTENT_DATA_QUIT_GROUP";

	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult. They must
	 * stay distinct from each other and from the image codes 201 to 203.
	 */
	private static final int GROUP_NAME_REQUEST_CODE = 98;
	private static final int SELECT_CONTACT_REQUEST_CODE = 99;
	private static final int GROUP_CREATOR_REQUEST_CODE = 100;
	private static final int SEND_MESSAGE_REQUEST_CODE = 101;
	/**
	 * Tags set on the SimpleMenuItem rows. The list click handler switches on them, and
	 * getItemByTag uses them to find a row again after its data changes.
	 */
	private static final int MENU_ITEM_TAG_GROUP_NAME = 500;
	private static final int MENU_ITEM_TAG_GROUP_CREATOR = 501;
	private static final int MENU_ITEM_TAG_GROUP_VIRTUAL_AVATAR = 502;
	private static final int MENU_ITEM_TAG_GROUP_VIRTUAL_HUMAN = 503;
	/**
	 * Threshold for rebuilding the composite group avatar after members are removed or added; see
	 * clickMarkDeleteView and addContactGroupMembersResult for how it is compared.
	 */
	private static final int MAX_IMAGE_COUNT = 9;
	
	/**
	 * Edge length in pixels of the square bitmap uploaded as a service-account avatar. Whatever
	 * size the crop returns is rescaled to 200 by 200.
	 */
	private static final int AVATAR_IMAGE_SIZE = 200;
    private static final int PICK_AVATAR_GALLERY = 201;
    private static final int TAKE_IMAGE_CAMERA = 202;
    private static final int CROP_IMAGE_CAMERA = 203;
    /**
     * Index 0 holds the add button. Index 1 holds the delete button, present only when the
     * logged-in user created the group. changeGroupCreator removes index 1, so the order matters.
     */
    private ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem> mFuncButtonList;
	/**
	 * Rows in display order. setupViews fills this list before initListView copies it into the
	 * adapter, so the order of the init calls sets the row order.
	 */
	private List<Object> mMenuItems = new ArrayList<Object>();
	/**
	 * Member items given to the grid adapter. Changes here are followed by a notify call on
	 * mSingleGroupAdapter so the grid redraws.
	 */
	private ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem> mGroupMembers = new ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem>();
	private SingleGroupInfoAdapter mSingleGroupAdapter;
	/**
	 * File the camera writes into. It is saved in onSaveInstanceState and restored in onCreate
	 * because Android may recreate the activity while the camera is in front, and the crop step
	 * and file cleanup still need it afterwards.
	 */
	private Uri mImageCaptureUri;
	private ListView mListView;
	/**
	 * Stays 0 when the intent has no creator extra. It is compared with the current user's id to
	 * decide edit rights.
	 */
	private int mGroupCreatorId;
	private String mGroupCreatorName;
	private String mGroupName;
    private int mGroupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending capture URI only after a recreation; a fresh start leaves it null.
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
		}
		// Must run before setupViews, because the row builders read mGroupId, mGroupName and the
		// creator fields.
		handleIntent();
		setContentView(R.layout.single_group_info);
		setupViews();
        // Listens for user-info updates so member names and avatars can refresh in place.
        // onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastUserInfoDidUpdateReceiver,
            new IntentFilter("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));
	}

	@Override
	public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastUserInfoDidUpdateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
	}

	private void handleIntent() {
		// Each extra is read only when present; a missing extra leaves its field at 0 or null. If
		// the creator is not in the local user store, the holder row shows the unnaming string
		// instead of a name.
		if (getIntent().hasExtra(INTENT_DATA_GROUP_CREATOR_ID)) {
			mGroupCreatorId = getIntent().getExtras().getInt(
					INTENT_DATA_GROUP_CREATOR_ID);
			PLTUser creator = PLTUser.findUser(mGroupCreatorId);
            if (creator != null) {
                mGroupCreatorName = creator.getName();
            } else {
                mGroupCreatorName = getResources().getString(R.string.unnaming);
            }
		}
		if (getIntent().hasExtra(INTENT_DATA_GROUP_NAME)) {
			mGroupName = getIntent().getExtras().getString(
					INTENT_DATA_GROUP_NAME);
		}
        if (getIntent().hasExtra(INTENT_DATA_GROUP_ID)) {
            mGroupId = getIntent().getExtras().getInt(
                INTENT_DATA_GROUP_ID);
        }
	}

	/**
	 * initListView has to come last. It copies mMenuItems into the adapter, and the calls before
	 * it append the grid, then the settings rows, then the action buttons.
	 */
	private void setupViews() {
		initActionBarView();
		initGridView();
		initGroupSettingsView();
		initContactGroupActionsView();
		initListView();
	}

	private void initActionBarView() {
		ActionBarView actionBarView = (ActionBarView) findViewById(R.id.singleGroupActionBarView);
		// The right action-bar button is hidden, and the left one only closes this screen.
		actionBarView.mRightButton.setVisibility(View.INVISIBLE);
        actionBarView.mTitleTextView.setText(getResources().getString(R.string.group));
        actionBarView.mLeftButton.setText(getResources().getString(R.string.contact));
        actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				finish();
            }
        });
	}

	private void initGridView() {
		// Members arrive through the first handler and are appended to mGroupMembers, then the
		// list is refreshed. The second handler refreshes the list again each time a member image
		// finishes loading. The grid row itself is added below, whether or not members load.
		ContactUtils.getContactGroupMembers(mGroupId, new ContactUtils.RequestUserHandler() {
			@Override
			public void onSuccess(List<PLTUser> users) {
				for (PLTUser user : users) {
					// The contact id is kept as a string. Later code parses it back with
					// Integer.parseInt or Integer.valueOf, so it must hold a decimal int.
					GroupPerNormalAdapter.GroupPerViewNormalItem perInfo = new GroupPerNormalAdapter.GroupPerViewNormalItem(user.getAvatarUrl(), user.getName(), String.valueOf(user.getObjectId()), false);
					mGroupMembers.add(perInfo);
				}
				mSingleGroupAdapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure() {
				Log.e(TAG, "get contact group members failure");
			}
		}, new TimelineUtils.NetImageHandler() {
            @Override
            public void onSuccess(Bitmap image) {
                mSingleGroupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status) {

            }
		});

		// The function buttons must exist before createGridViewAdapter runs, because that adapter
		// is given mFuncButtonList.
		createAddButtonAndDeleteButton();
		GridViewMenuItem gridViewItem = new GridViewMenuItem(addClickListenerToGridView(), createGridViewAdapter());
		mMenuItems.add(gridViewItem);
	}
	
	private void initGroupSettingsView() {
		// The name and holder rows show a disclosure arrow only for the creator. The list click
		// handler checks the same condition before opening an editor, so the arrow and the action
		// agree.
		boolean disclosure = loginUserIsGroupCreator();
		SimpleMenuItem menuItem = new SimpleMenuItem(getResources().getString(R.string.group_name), mGroupName, disclosure);
		menuItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
		menuItem.setTag(MENU_ITEM_TAG_GROUP_NAME);
		mMenuItems.add(menuItem);

		menuItem = new SimpleMenuItem(getResources().getString(R.string.group_holder), mGroupCreatorName, disclosure);
		menuItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
		menuItem.setTag(MENU_ITEM_TAG_GROUP_CREATOR);
		mMenuItems.add(menuItem);

        // Service-account groups get two more rows: one for posting as the group, and an avatar
        // row showing the cached group avatar, or a default one derived from mGroupId when none is
        // cached. Otherwise the list ends with the holder row, which keeps the MIDDLE position
        // type.
        if (getContactGroup().isServiceAccount()) {
            disclosure = getContactGroup().isServiceAccount();
            menuItem = new SimpleMenuItem(getResources().getString(R.string.virtual_human), getResources().getString(R.string.send), disclosure);
            menuItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
            menuItem.setTag(MENU_ITEM_TAG_GROUP_VIRTUAL_HUMAN);
            mMenuItems.add(menuItem);

            Bitmap avatar = TimelineUtils.cachedAvatar(getContactGroup().getAvatar(), String.valueOf(mGroupId));
            if (avatar == null) {
                avatar = ImageUtil.getDefaultAvatar(mGroupId);
            }
            menuItem = new ImageTextMenuItem(avatar, null, getResources().getString(R.string.change_avatar));
            menuItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM);
            menuItem.setTag(MENU_ITEM_TAG_GROUP_VIRTUAL_AVATAR);
            mMenuItems.add(menuItem);
        }

	}

	private void initContactGroupActionsView() {
		// The button label depends on whether the group is a service account; its click behaviour
		// does not.
		ButtonMenuItem sendBroadcastMenuItem = new ButtonMenuItem(
		    getContactGroup().isServiceAccount() ? R.string.someone_profile_send_internal_conversation_message : R.string.someone_profile_send_conversation_message,
		    R.drawable.send_text_backgroud,
		    getResources().getColor(R.color.white));
		sendBroadcastMenuItem.setClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
                //just open the most recent internal conversation if exist
                Intent intent = new Intent(SingleGroupInfoActivity.this, ConversationActivity.class);
                PLTConversation conversation = ConversationUtils.getLastGroupInternalConversation(mGroupId);
                // When no earlier conversation exists, a new one is built with mGroupId as its
                // only participant id and the current user as owner. It is passed to
                // ConversationActivity unsaved.
                if (conversation == null) {
                    conversation = new PLTConversation();
                    ArrayList<Integer> uids = new ArrayList<Integer>();
                    uids.add(mGroupId);
                    conversation.setOwner(PLTUser.getCurrentUser());
                    conversation.setParticipantIds(uids);
                }
                intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conversation);
                startActivity(intent);
	        }
		});
		mMenuItems.add(sendBroadcastMenuItem);
		
		// Only users who are not the creator get a quit button. changeGroupCreator appends one
		// later when the current user hands the group to someone else.
		if (!loginUserIsGroupCreator()) {
			mMenuItems.add(createQuitGroupButton());
		} 
	}

    /**
     * No API call is made here. On confirm, the group id goes into the result as a string under
     * INTENT_DATA_QUIT_GROUP with RESULT_OK, and the screen finishes. Cancel only closes the
     * dialog.
     */
    private ButtonMenuItem createQuitGroupButton() {
        ButtonMenuItem quitGroup = new ButtonMenuItem(R.string.quit_group, R.drawable.backgroud_color_e05a47, getResources().getColor(R.color.white));
        quitGroup.setClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Dialog dlg = new AlertDialog.Builder(SingleGroupInfoActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.sure_to_quit_group)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.putExtra(INTENT_DATA_QUIT_GROUP, String.valueOf(mGroupId));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        })
                        .create();
                dlg.show();
            }
        });
        return quitGroup;
    }

	private GroupPerViewAdapter createGridViewAdapter(){
		// The activity is passed twice: once as the context and once as the click listener that
		// receives the grid callbacks.
		GroupPerViewAdapter adapter = new GroupPerViewAdapter(this, this, mGroupMembers, mFuncButtonList);
		return adapter;
	}
	private void createAddButtonAndDeleteButton() {
		// Builds a new list on each call, so calling it again also drops any edit flags set on the
		// old buttons.
		mFuncButtonList = new ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem>();
		mFuncButtonList.add(createAddFuncButtonItem());
		if (loginUserIsGroupCreator()) {
			mFuncButtonList.add(createDeleteFuncButtonItem());
		}
	}
	
	private GroupPerFuncAdapter.GroupPerViewFuncItem createAddFuncButtonItem() {
		return new GroupPerFuncAdapter.GroupPerViewFuncItem(GroupPerFuncAdapter.FuncButtonType.BUTTON_TYPE_ADD, false, R.drawable.contact_group_add_button_bckground);
	}
	
	private GroupPerFuncAdapter.GroupPerViewFuncItem createDeleteFuncButtonItem() {
		return new GroupPerFuncAdapter.GroupPerViewFuncItem(GroupPerFuncAdapter.FuncButtonType.BUTTON_TYPE_DELETE, false, R.drawable.contact_group_delete_button_bckground);
	}
	
	/**
	 * Any finger lift on the grid row leaves delete mode: every member and function button is set
	 * non-editable and the list refreshes. Returning true for ACTION_UP consumes that event; other
	 * actions return false and pass through.
	 */
	private View.OnTouchListener addClickListenerToGridView() {
		View.OnTouchListener listener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean consumed = false;
            	if (event.getAction() == MotionEvent.ACTION_UP) {
            		for (int i = 0; i < mGroupMembers.size(); i++) {
            			mGroupMembers.get(i).setEditAble(false);
            		}
					for (GroupPerFuncAdapter.GroupPerViewFuncItem buttonItem : mFuncButtonList) {
						buttonItem.setEditAble(false);
					}
            		mSingleGroupAdapter.notifyDataSetChanged();
            		consumed = true;
            	}
                return consumed;
            }
		};
		return listener;
	}
	
	/**
	 * The check is evaluated on each call, so once changeGroupCreator updates mGroupCreatorId,
	 * every later call returns false for the old creator.
	 */
	private boolean loginUserIsGroupCreator(){
		return isGroupCreator(PLTUser.getCurrentUser().getObjectId());
	}
	
	private boolean isGroupCreator(int userId) {
		return userId == mGroupCreatorId;
	}

	/**
	 * Only SimpleMenuItem rows are handled here; the avatar row counts because ImageTextMenuItem
	 * is stored as a SimpleMenuItem. Grid and button rows rely on their own listeners. Each case
	 * repeats the rights check that set the row's disclosure, so tapping a row the user may not
	 * edit does nothing.
	 */
	private void initListView() {
		mListView = (ListView) findViewById(R.id.single_per_group_info);
		mSingleGroupAdapter = new SingleGroupInfoAdapter(this);
		mSingleGroupAdapter.addItems(mMenuItems);
		mListView.setAdapter(mSingleGroupAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
				Object menuItem = parent.getItemAtPosition(position);
				if (menuItem instanceof SimpleMenuItem) {
					switch (((SimpleMenuItem) menuItem).getTag()) {
					case MENU_ITEM_TAG_GROUP_NAME:
						if (loginUserIsGroupCreator()) {
							// ChangeNameActivity gets the current name and a title, and sends the
							// new name back under the same key; onActivityResult reads it there.
							Intent intent = new Intent(SingleGroupInfoActivity.this, ChangeNameActivity.class);
							intent.putExtra("com.elromex.live255.change_name", mGroupName);
							intent.putExtra("com.elromex.live255.activity.title", getResources().getString(R.string.group_name));
							startActivityForResult(intent, GROUP_NAME_REQUEST_CODE);
						}
						break;
					case MENU_ITEM_TAG_GROUP_CREATOR:
						if (loginUserIsGroupCreator()) {
							createChangeGroupCreatorDialog();
						}
						break;
					case MENU_ITEM_TAG_GROUP_VIRTUAL_AVATAR:
						if (getContactGroup().isServiceAccount()) {
							showPickAvatarDlg();
						}
						break;
					case MENU_ITEM_TAG_GROUP_VIRTUAL_HUMAN:
						if (getContactGroup().isServiceAccount()) {
							showPostMessageDlg();
						}
						break;
					default:
						break;
					}
				}
            }
		});
	}

	@Override
    public void clickNormalBuddyView(int position) {
		GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = mGroupMembers.get(position);
		Intent intent = new Intent(SingleGroupInfoActivity.this, SomeoneProfileActivity.class);
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false); 
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.parseInt(userInfo.getContactId()));
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", userInfo.getAvartar());
		intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", userInfo.getScreenName());
		startActivity(intent);
    }
	
	@Override
    public void clickFuncAddBuddyView() {
        if (mGroupMembers.size() != 0) {
            HashSet<String> filterUids = new HashSet<String>();
            for (int i = 0; i < mGroupMembers.size(); i++) {
                GroupPerNormalAdapter.GroupPerViewNormalItem user = mGroupMembers.get(i);
                filterUids.add(user.getContactId());
            }

            SelectContactUtils.startSelectContactActivityResult(this, filterUids, SELECT_CONTACT_REQUEST_CODE);
        }
    }
	
	@Override
    public void clickFuncDeleteBuddyView() {
        if (mGroupMembers.size() != 0) {
			for (GroupPerNormalAdapter.GroupPerViewNormalItem userInfo : mGroupMembers) {
                userInfo.setEditAble(!(isGroupCreator(Integer.valueOf(userInfo.getContactId()))));
            }
            for (GroupPerFuncAdapter.GroupPerViewFuncItem buttonItem : mFuncButtonList) {
                buttonItem.setEditAble(true);
            }
            mSingleGroupAdapter.notifyDataSetChanged();
        }
    }

	@Override
    public void clickMarkDeleteView(final int position) {
		if (position < mGroupMembers.size()) {
            final ProgressDialog dlg = showNetBusyDialog(getResources().getString(R.string.deleting_group_members));
            dlg.show();
			final int userId = Integer.parseInt(mGroupMembers.get(position).getContactId());

            ContactAPIClient.instance().removeContactGroupMember(mGroupId, userId, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    dlg.cancel();

                    ContactModel.removeContactGroupMember(mGroupId, userId);

                    mGroupMembers.remove(position);

                    if (mGroupMembers.size() < MAX_IMAGE_COUNT || position < MAX_IMAGE_COUNT){
                        updateContactGroupAvatar();
                    }

                    mSingleGroupAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(JSONObject json) {
                    dlg.cancel();
                    Log.e(TAG, "delete contact group members failure");
                }
			});
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled sub-screen leaves all state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GROUP_NAME_REQUEST_CODE:
				String strName = data.getExtras().getString("com.elromex.live255.change_name");
				
				changeGroupName(strName);
				
				break;
			case SELECT_CONTACT_REQUEST_CODE:
                ArrayList<ContactModel.FriendItem> friendArray = (ArrayList<ContactModel.FriendItem>)data.getExtras().get("com.elromex.live255.contact.select_result_list");
                addContactGroupMembersResult(friendArray);
				break;
			case GROUP_CREATOR_REQUEST_CODE:
				String creatorIdStr = data.getExtras().getString("com.elromex.live255.change_group_holder");
				// The new holder id comes back as a string and is converted here; a non-numeric
				// value would throw.
				changeGroupCreator(Integer.valueOf(creatorIdStr));
				break;
			// A result from the contact picker opened in showPostMessageDlg; the picked contacts
			// start a conversation sent as the group.
			case SEND_MESSAGE_REQUEST_CODE: {
				ArrayList<ContactModel.FriendItem> selectUids = (ArrayList<ContactModel.FriendItem>)data.getExtras().get("com.elromex.live255.contact.select_result_list");
				startConversationAsServiceAccount(selectUids);
			}
			break;
			case PICK_AVATAR_GALLERY:{
                changeContactGroupProfilePicture(data);
            }
			break;
            case TAKE_IMAGE_CAMERA: {
				// A camera shot goes through an extra crop step. The first activity that answers
				// the crop action is called explicitly, and its result comes back as
				// CROP_IMAGE_CAMERA. If none answers, the flow stops here.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setType("image/*");

				List<ResolveInfo> resolvers = getPackageManager().queryIntentActivities(intent, 0);
				if (resolvers.size() > 0) {
					intent.setData(mImageCaptureUri);
					setIntentCropData(intent);
					intent.putExtra("return-data", true);
					ResolveInfo resolveInfo = resolvers.get(0);
					intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					startActivityForResult(intent, CROP_IMAGE_CAMERA);
				}
			}
			break;
            // After the upload starts, the camera's file is deleted and the URI cleared. This
            // reads mImageCaptureUri, which is why it is saved across recreation.
            case CROP_IMAGE_CAMERA: {
                changeContactGroupProfilePicture(data);
				// delete the temporary capture file
				File f = new File(mImageCaptureUri.getPath());
                if(f.exists()) {
                    f.delete();
                }
                mImageCaptureUri = null;
			}
            break;
			default:
				break;
			}
		}
	};

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The field and the ContactModel cache change only after the server accepts the name. The row
     * text is then refreshed through updateGroupSettingMenuItem. On failure the error is only
     * logged and the old name stays.
     */
    private void changeGroupName(final String groupName) {
		ContactAPIClient.instance().changeContactGroupName(mGroupId, groupName, new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				mGroupName = groupName;

                ContactModel.updateContactGroupName(mGroupId, mGroupName);

				SimpleMenuItem menuItem = (SimpleMenuItem)mSingleGroupAdapter.getItemByTag(MENU_ITEM_TAG_GROUP_NAME);
				updateGroupSettingMenuItem(menuItem);
			}

			@Override
			public void onFailure(JSONObject json) {
				Log.e(TAG, "change group name failure");
			}
		});
	}


	/**
	 * Two choices: index 0 opens ChangeGroupHolderActivity, and index 1 (cancel) just closes the
	 * dialog. The candidate ids are all members except the current creator. Touching outside the
	 * dialog does not close it.
	 */
	private void createChangeGroupCreatorDialog(){
		AlertDialog dlg = new AlertDialog.Builder(SingleGroupInfoActivity.this)
				.setItems(new String[]{getResources().getString(R.string.change_group_holder), getResources().getString(R.string.cancel)}, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(SingleGroupInfoActivity.this, ChangeGroupHolderActivity.class);
							ArrayList<String> creatorIdList = new ArrayList<String>();
							for (GroupPerNormalAdapter.GroupPerViewNormalItem userInfo : mGroupMembers) {
								if (mGroupCreatorId != Integer.valueOf(userInfo.getContactId()).intValue()) {
									creatorIdList.add(userInfo.getContactId());
								}
							}
							intent.putStringArrayListExtra("com.elromex.live255.change_group_holder", creatorIdList);
							startActivityForResult(intent, GROUP_CREATOR_REQUEST_CODE);
						}
					}
				}).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * Proceeds only when the new owner is found in the local user store. Only the creator can
	 * reach this path, and the candidates exclude the old creator, so on success the current user
	 * stops being creator. Both rows lose their disclosure arrows, the delete button is removed,
	 * and a quit button is appended.
	 */
	private void changeGroupCreator(final int creatorId) {
        final PLTUser newOwner = PLTUser.findUser(creatorId);
        if (newOwner != null) {
            ContactAPIClient.instance().changeContactGroupCreator(mGroupId, creatorId, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    mGroupCreatorId = newOwner.getObjectId();
                    mGroupCreatorName = newOwner.getName();
                    SimpleMenuItem menuItem = (SimpleMenuItem) mSingleGroupAdapter.getItemByTag(MENU_ITEM_TAG_GROUP_NAME);
                    menuItem.setDisclosure(false);

                    menuItem = (SimpleMenuItem) mSingleGroupAdapter.getItemByTag(MENU_ITEM_TAG_GROUP_CREATOR);

                    updateGroupSettingMenuItem(menuItem);

                    // don't show delete button
                    mFuncButtonList.remove(1);

                    ContactModel.changeContactGroupCreator(mGroupId, creatorId);

                    mSingleGroupAdapter.addItem(createQuitGroupButton());

                    // getItem(count - 1) is the quit button just appended to the adapter; adding
                    // it to mMenuItems keeps both lists the same.
                    mMenuItems.add(mSingleGroupAdapter.getItem(mSingleGroupAdapter.getCount() - 1));

                    // Setting the same adapter again makes the ListView rebuild all rows,
                    // including the new button row.
                    mListView.setAdapter(mSingleGroupAdapter);
                }

                @Override
                public void onFailure(JSONObject json) {
                    Log.e(TAG, "change group holder failure");
                }
            });
        }
    }

    /**
     * The chosen ids are sent first, and members join mGroupMembers only after the server accepts
     * them. This first loop builds view items only to read each contact id back as an int. On
     * failure the busy dialog closes and an error message built from the response is shown.
     */
    private void addContactGroupMembersResult(final ArrayList<ContactModel.FriendItem> friendArray) {
        final ProgressDialog dlg = showNetBusyDialog(getResources().getString(R.string.adding_group_members));
        dlg.show();

        final ArrayList<Integer> memberId = new ArrayList<Integer>();

        for (ContactModel.FriendItem friendItem : friendArray) {
            GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = new GroupPerNormalAdapter.GroupPerViewNormalItem(friendItem.getAvatar(), friendItem.getScreenName(), friendItem.getFriendId(), false);
            memberId.add(Integer.parseInt(userInfo.getContactId()));
        }

        ContactAPIClient.instance().addContactGroupMembers(mGroupId, memberId, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {

                dlg.cancel();

                // ContactModel.addContactGroupMembers takes an int array, so the id list is copied
                // into one.
                int[] numId = new int[memberId.size()];
                for (int i = 0; i < memberId.size(); i ++) {
                    numId[i] = memberId.get(i);
                }

                // add to local cache
                int beginNum = mGroupMembers.size();
                // beginNum is taken before anything is appended, so mGroupMembers.size() -
                // beginNum below counts the members just added.
                ContactModel.addContactGroupMembers(mGroupId, numId);

                for (ContactModel.FriendItem friendItem : friendArray) {
                    GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = new GroupPerNormalAdapter.GroupPerViewNormalItem(friendItem.getAvatar(), friendItem.getScreenName(), friendItem.getFriendId(), false);
                    mGroupMembers.add(userInfo);
                }

                // Rebuilds when something was added and the group had fewer than nine members
                // before. Example: 7 members plus 3 added gives 10 and 7 < 9, so it rebuilds; 9
                // members plus 2 added does not.
                if (mGroupMembers.size() - beginNum > 0 && beginNum < MAX_IMAGE_COUNT) {
                    updateContactGroupAvatar();
                }

                mSingleGroupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(JSONObject json) {
                dlg.cancel();
                Log.e(TAG, "add contact group members failure");
                APIErrorHandler.showErrorMsg(SingleGroupInfoActivity.this, json, getString(R.string.add_contact_group_member_failed));
            }
        });
    }

    /**
     * Builds a composite from each current member's cached avatar, using a per-id default when
     * none is cached. It writes the result as a JPEG at quality 100 to a temp file and uploads it.
     * If writing fails, or groupImage returns null, nothing is uploaded.
     */
    private void updateContactGroupAvatar() {
        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        ArrayList<Integer> members = new ArrayList<Integer>();

        for (GroupPerNormalAdapter.GroupPerViewNormalItem groupMember : mGroupMembers) {
            String uid = groupMember.getContactId();
            members.add(Integer.parseInt(uid));

            Bitmap avatar = TimelineUtils.cachedAvatar(groupMember.getAvartar(), uid);
            if (avatar == null) {
                avatar = ImageUtil.getDefaultAvatar(Integer.valueOf(uid));
            }
            images.add(avatar);
        }

        Bitmap bitmap = ImageUtil.groupImage(images);
        if (bitmap != null) {
            String photoJpgFile = TimelineUtils.tempImageFileName();

            try {
                FileOutputStream fos = new FileOutputStream(photoJpgFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

			ContactAPIClient.instance().updateContactGroupAvatar(mGroupId, photoJpgFile, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    String avatarUrl = Json.getString(json, "avatar");

                    ContactModel.updateContactGroupAvatar(mGroupId, avatarUrl);

                    String avatarFile = TimelineUtils.buddyAvatarFullPath(avatarUrl, String.valueOf(mGroupId));
                    File oldf = new File(photoJpgFile);
                    File newf = new File(avatarFile);

                    // Moving the temp file to the cache path for the new URL lets later
                    // cachedAvatar lookups find it without a download. The broadcast carries
                    // mGroupId so group avatars elsewhere can refresh.
                    oldf.renameTo(newf);
					Intent intent = new Intent("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION");
					intent.putExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", mGroupId);
					LocalBroadcastManager.getInstance(SingleGroupInfoActivity.this).sendBroadcast(intent);
                }

                @Override
                public void onFailure(JSONObject json) {
                    Log.e(TAG, "update avatar group image fail");
                }
            });
        }
    }

    /**
     * Reads the updated id, defaulting to 0 when missing, and looks it up locally. Only the first
     * member item with that id gets the new avatar URL and name. The list is invalidated whenever
     * the user is found, even when no member matched.
     */
    private BroadcastReceiver mBroadcastUserInfoDidUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int userId = intent.getIntExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", 0);
            PLTUser user = PLTUser.findUser(userId);
            if (user != null) {
				for (GroupPerNormalAdapter.GroupPerViewNormalItem item : mGroupMembers) {
					if (Integer.valueOf(item.getContactId()).intValue() == userId) {
						item.setAvartar(user.getAvatarUrl());
						item.setScreenName(user.getName());
						break;
					}
				}
				mSingleGroupAdapter.notifyDataSetInvalidated();
			}
        }
    };

	/**
	 * Looks the group up again on every call instead of caching it. Callers use the result
	 * directly, so a group for mGroupId must exist locally.
	 */
	private ContactModel.ContactGroupItem getContactGroup() {
		return ContactUtils.findContactGroup(mGroupId);
	}

	/**
	 * Recomputes one row from the current fields. An empty name is shown as the unnaming string.
	 * The avatar row changes its image only when a cached bitmap exists, otherwise it keeps the
	 * old one. Other tags change nothing, but the list is refreshed for every tag.
	 */
	private void updateGroupSettingMenuItem(SimpleMenuItem menuItem) {
		switch (menuItem.getTag()) {
			case MENU_ITEM_TAG_GROUP_NAME:
				menuItem.setDetailText(mGroupName.length() > 0 ? mGroupName : getString(R.string.unnaming));
				menuItem.setDisclosure(loginUserIsGroupCreator());
				break;
			case MENU_ITEM_TAG_GROUP_CREATOR:
				menuItem.setDetailText(mGroupCreatorName);
				menuItem.setDisclosure(loginUserIsGroupCreator());
				break;
			case MENU_ITEM_TAG_GROUP_VIRTUAL_AVATAR: {
				Bitmap avatar = TimelineUtils.cachedAvatar(getContactGroup().getAvatar(), String.valueOf(mGroupId));
				if (avatar != null) {
					((ImageTextMenuItem) menuItem).setImage(avatar);
				}
				menuItem.setDisclosure(getContactGroup().isServiceAccount());
			}
			break;
			default:
				break;
		}

		mSingleGroupAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the dialog without showing it, so callers call show() and must cancel it in both
	 * response callbacks. Being non-cancelable, it cannot be closed with the back key while a
	 * request runs.
	 */
	private ProgressDialog showNetBusyDialog(String title) {
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setCancelable(false);
		dlg.setProgressStyle(4);
		dlg.setMessage(title);
		return dlg;
	}

	/**
	 * Item 0 opens the contact picker, filtering out current members and the group's own id, and
	 * the picks come back as SEND_MESSAGE_REQUEST_CODE. It does nothing while mGroupMembers is
	 * empty. Item 1 opens the broadcast type dialog.
	 */
	private void showPostMessageDlg() {

		new AlertDialog.Builder(this)
			.setItems(R.array.post_message_dialog_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: {
								if (mGroupMembers.size() != 0) {
									HashSet<String> filterUids = new HashSet<String>();
									for (int i = 0; i < mGroupMembers.size(); i++) {
										GroupPerNormalAdapter.GroupPerViewNormalItem user = mGroupMembers.get(i);
										filterUids.add(user.getContactId());
									}
									filterUids.add(String.valueOf(mGroupId));

									SelectContactUtils.startSelectContactActivityResult(SingleGroupInfoActivity.this, filterUids, false, SEND_MESSAGE_REQUEST_CODE);
								}
							}
							break;
							case 1:
								showSendBroadcastDlg();
								break;
							default:
								break;
						}
					}
				}).create().show();

	}
	/**
	 * The case order (video, audio, text, image) must match the order of
	 * R.array.send_broadcast_dialog_items, because choices are matched by index.
	 */
	private void showSendBroadcastDlg() {
		new AlertDialog.Builder(this)
			.setItems(R.array.send_broadcast_dialog_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								sendVideoBroadcast();
								break;
							case 1:
								sendAudioBroadcast();
								break;
							case 2:
								sendTextBroadcast();
								break;
							case 3:
								sendImageBroadcast();
								break;
							default:
								break;
						}
					}
				}).create().show();

	}

	/**
	 * Each broadcast screen receives mGroupId under its own EXTRA_VIRTUAL_UID key. This one also
	 * asks the capture screen to show its privacy options dialog.
	 */
	private void sendVideoBroadcast() {
		Intent intent = new Intent(this, MediaCaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.mediasource", PLTAppConstants.MediaSource.kMediaSource_Broadcast);
		PLTBroadcast broadcast = new PLTBroadcast();
		broadcast.setAudience("a");
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.publish.object", broadcast);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.show.privacyoptionsdialog", true);
		intent.putExtra("com.elromex.live255.activity.CameraFragment.EXTRA_VIRTUAL_UID", mGroupId);
		startActivity(intent);
	}

	private void sendAudioBroadcast() {
		Intent intent = new Intent(this, AudioBroadcastActivity.class);
		intent.putExtra("com.elromex.live255.activity.AudioBroadcastActivity.EXTRA_VIRTUAL_UID", mGroupId);
		startActivity(intent);
	}

	/**
	 * Differs from sendImageBroadcast only in also setting the WhetherSendText extra.
	 */
	private void sendTextBroadcast() {
		Intent intent = new Intent(this, SendTextAndImageActivity.class);
		intent.putExtra("WhetherSendText", "");
		intent.putExtra("com.elromex.live255.activity.SendTextAndImageActivity.EXTRA_VIRTUAL_UID", mGroupId);
		startActivity(intent);
	}

	private void sendImageBroadcast() {
		Intent intent = new Intent(this, SendTextAndImageActivity.class);
		intent.putExtra("com.elromex.live255.activity.SendTextAndImageActivity.EXTRA_VIRTUAL_UID", mGroupId);
		startActivity(intent);
	}

    /**
     * Index 0 takes a photo and index 1 picks from the gallery, matching
     * R.array.pick_avatar_dialog_items by position.
     */
    private void showPickAvatarDlg(){
        Dialog dlg = new AlertDialog.Builder(SingleGroupInfoActivity.this)
        .setItems(R.array.pick_avatar_dialog_items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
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
		}).create();
    	dlg.show();
    }
    
    /**
     * The file name includes the current time in milliseconds, so each capture gets its own file
     * in the app's root directory. The URI is stored before launch because onActivityResult crops
     * and deletes that file.
     */
    private void takeImageWithCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mImageCaptureUri = Uri.fromFile(new File(StorageUtils.getRootDirectory(SingleGroupInfoActivity.this),"pick_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            
        intent.putExtra("return-data", true);
        startActivityForResult(intent, TAKE_IMAGE_CAMERA);
    }
    
    /**
     * The gallery request asks for cropping directly, so its result goes straight to
     * changeContactGroupProfilePicture without the separate crop step used for camera shots.
     */
    private void pickAvatarFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        setIntentCropData(intent);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PICK_AVATAR_GALLERY);
    }

    /**
     * Requests a square 1:1 crop at 100 by 100 pixels, returned as bitmap data;
     * changeContactGroupProfilePicture then rescales it to AVATAR_IMAGE_SIZE.
     */
    private void setIntentCropData(Intent intent){
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
    }

    /**
     * Expects the cropped bitmap under "data" in the extras. Nothing happens when there are no
     * extras, no bitmap or no avatar row.
     */
    private void changeContactGroupProfilePicture(Intent data){
        // get bitmap data
        Bundle extras = data.getExtras();
        // The avatar row exists only for service-account groups, so the lookup can return null.
        // The null check below then stops any upload.
        final ImageTextMenuItem item = (ImageTextMenuItem)mSingleGroupAdapter.getItemByTag(MENU_ITEM_TAG_GROUP_VIRTUAL_AVATAR);
        if (extras != null && item != null && extras.getParcelable("data") != null) {
            // Scales with filtering off before writing the file. The same bitmap is later put on
            // the row, so the screen shows exactly what was uploaded.
            final Bitmap avatar = Bitmap.createScaledBitmap((Bitmap) extras.getParcelable("data"), AVATAR_IMAGE_SIZE, AVATAR_IMAGE_SIZE, false);

            // write file to local storage
            final String avatarJpgFile = TimelineUtils.tempImageFileName();

            try {
                FileOutputStream fos = new FileOutputStream(avatarJpgFile);
                avatar.compress(Bitmap.CompressFormat.JPEG, 100,fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // On success the temp file moves to the cache path for the returned URL, the row shows
            // the new image, and the broadcast tells other screens. On failure a toast appears and
            // the temp file is deleted.
            ContactAPIClient.instance().updateContactGroupAvatar(mGroupId, avatarJpgFile, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    String avatarUrl = Json.getString(json, "avatar");

                    ContactModel.updateContactGroupAvatar(mGroupId, avatarUrl);

                    String avatarFile = TimelineUtils.buddyAvatarFullPath(avatarUrl, String.valueOf(mGroupId));
                    File oldf = new File(avatarJpgFile);
                    File newf = new File(avatarFile);
                    oldf.renameTo(newf);
                    item.setImage(avatar);

					updateGroupSettingMenuItem(item);

					Intent intent = new Intent("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION");
					intent.putExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", mGroupId);
					LocalBroadcastManager.getInstance(SingleGroupInfoActivity.this).sendBroadcast(intent);
                }

                @Override
                public void onFailure(JSONObject json) {
                    UIUtilities.showToast(getApplicationContext(), getString(R.string.upload_avatar_failed));
                    File f = new File(avatarJpgFile);
                    f.delete();
                    Log.d(TAG, "Upload avatar failed " + ((json != null) ? json.toString() : ""));
                }
			});
        }
    }

    /**
     * Null or empty selections return at once. With exactly one pick, the latest conversation
     * between the group and that contact is reused. Otherwise a new one is built with the picked
     * ids plus mGroupId, owned by the current user. Example: picks 5 and 8 in group 40 give
     * participants 5, 8 and 40.
     */
    private void startConversationAsServiceAccount(List<ContactModel.FriendItem> selectedUids) {
        if (selectedUids == null || selectedUids.size() == 0) return;

        ArrayList<Integer> participantIds = new ArrayList<Integer>();
        for (ContactModel.FriendItem item : selectedUids) {
            participantIds.add(Integer.valueOf(item.getFriendId()));
        }

        PLTConversation conversation = null;
        if (selectedUids.size() == 1) {
            conversation = ConversationUtils.getLastestConversation(mGroupId, participantIds.get(0));
        }
        if (conversation == null) {
            participantIds.add(mGroupId);
            conversation = new PLTConversation();
            conversation.setParticipantIds(participantIds);
            conversation.setOwner(PLTUser.getCurrentUser());
        }
        if (conversation != null) {
            launchConversationActivity(conversation);
        }
    }

    /**
     * Uses the same conversation extra key as the send button, so ConversationActivity reads both
     * launches the same way.
     */
    private void launchConversationActivity(PLTConversation conversation)
    {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conversation);
        startActivity(intent);
    }
}
