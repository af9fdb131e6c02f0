/*
 * A fragment that shows the contact list (head entries, section headers, friends and groups) with
 * a search box that swaps the list between a full-list adapter and a search adapter, and an index
 * sidebar that jumps to section headers. A boolean extra on the hosting activity's intent picks
 * the mode: in short-list mode a tapped friend is returned to the caller as the activity result,
 * otherwise taps open profile, group or head screens and a long press can remove a friend. Server
 * calls for removing friends, quitting or creating groups, and fetching new friends change the
 * shared static ContactModel only in their success handlers, then refresh whichever adapter is
 * current. onCreateView must run before onResume and the listeners, because it creates both
 * adapters, mContactListView and mSearchEdit.
 */
package com.elromex.live255.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.CreateGroupActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.NewFriendActivity;
import com.elromex.live255.activity.SearchContactActivity;
import com.elromex.live255.activity.SingleGroupInfoActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.adapter.ContactListAdapter;
import com.elromex.live255.adapter.ContactSearchListAdapter;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.ContactAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.PinYin;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ContactIndexerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the action bar source, a scroll-to-top target and the listener that the index sidebar
 * calls with the chosen character.
 */
public class ContactFragment extends Fragment implements
	ActionBarConfigurer.ActionBarConfigurerFactory, ScrollToTopFragment,
	ContactIndexerView.IndexerListener {

	private static final String TAG = ContactFragment.class.getSimpleName();
	/**
	 * Request codes let onActivityResult tell the group-info screen's result apart from the
	 * create-group screen's.
	 */
	private final static int SINGLE_GROUP_REQUEST_CODE = 99;
	private final static int CREATE_GROUP_REQUEST_CODE = 100;

	private ContactListAdapter mContactListAdapter;
	private ContactSearchListAdapter mContactSearchAdapter;

	/**
	 * Always one of the two adapters above; click, long-press and index lookups read items from
	 * it, so a position means a row of whichever list is currently shown.
	 */
	private BaseAdapter mAdapter;
	private EditText mSearchEdit;
	private ListView mContactListView;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// Only the title string is supplied; the custom title view and both buttons are returned
		// as null.
		return new ActionBarConfigurer() {
			@Override
			public View getCustomTitleView(LayoutInflater inflater,
					ViewGroup parent) {
				return null;
			}

			@Override
			public String getTitle(TextView titleTextView) {
				return getActivity().getString(R.string.contact);
			}

			@Override
			public View getLeftButton(LayoutInflater inflater, ViewGroup parent) {
				return null;
			}

			@Override
			public View getRightButton(LayoutInflater inflater,
					ViewGroup parent) {
				return null;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered for the fragment's whole lifetime, not per view, and are paired
		// with the unregister calls in onDestroy.
		LocalBroadcastManager.getInstance(getActivity())
			.registerReceiver(mBroadcastUserInfoDidUpdateReceiver,
				new IntentFilter(
					"com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));

		LocalBroadcastManager.getInstance(getActivity())
			.registerReceiver(mBroadcastReceiver,
				new IntentFilter(
					"com.elromex.live255.sync.CONTACT_UPDATED_NOTIFICATION"));
	}

	@Override
	public void onDestroy() {
		// The same receiver instances must be unregistered so LocalBroadcastManager drops its
		// references to this fragment.
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(this.mBroadcastUserInfoDidUpdateReceiver);

		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(mBroadcastReceiver);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the text fires the TextWatcher, which switches back to the full list; the
		// explicit adapter call below does the same if it was already current.
		mSearchEdit.setText("");

		if (mSearchEdit.isFocused()) {
			mSearchEdit.clearFocus();
		}

		setCurrentContactAdapter(mContactListAdapter);

		// The shared ContactModel may have changed while the fragment was paused, so the shown
		// list is redrawn.
		mAdapter.notifyDataSetChanged();

		MainTabActivity.hideBadgeIcon(getActivity(), MainTabActivity.TabTag.CONTACT);
	}

	@Override
	public void onPause() {
		// Hides the keyboard before the screen goes away so it does not stay open over the next
		// one.
		UIUtilities.collapseSoftKeyboard(getActivity(), mSearchEdit);

		super.onPause();
	}

	private void setCurrentContactAdapter(BaseAdapter adapter) {
		// Nothing happens when the adapter is already current, so typing more letters does not
		// reattach the search adapter on every keystroke.
		if (this.mAdapter != adapter) {
			this.mAdapter = adapter;
			mContactListView.setAdapter(this.mAdapter);

			// The index sidebar is shown only for the full list; search results have no sections
			// to jump to.
			if (adapter == mContactListAdapter) {
				getActivity().findViewById(R.id.contactIndexerView)
					.setVisibility(View.VISIBLE);
			}

			else if (adapter == mContactSearchAdapter) {
				getActivity().findViewById(R.id.contactIndexerView)
					.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CREATE_GROUP_REQUEST_CODE) {
				addContactGroup(data);
			}

			else if (requestCode == SINGLE_GROUP_REQUEST_CODE) {
				// The group id arrives as a string and is parsed to an int; a non-numeric value
				// throws NumberFormatException.
				if (data.hasExtra("com.elromex.live255.activity.INTENT_DATA_QUIT_GROUP")) {
					Bundle bundle = data.getExtras();
					String groupId = bundle
						.getString("com.elromex.live255.activity.INTENT_DATA_QUIT_GROUP");

					if (groupId != null) {
						quitContactGroup(Integer.parseInt(groupId));
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_fragment, null);

		// Defaults to the normal navigation mode when the hosting activity was started without
		// extras.
		boolean bShortList = false;
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			bShortList = extras.getBoolean("com.elromex.live255.contact.short_list",
				false);
		}

		ContactIndexerView contactIndexerView =
			(ContactIndexerView) view.findViewById(R.id.contactIndexerView);

		contactIndexerView.setListener(this);

		// The full-list adapter gets the indexer view so the two can work together.
		mContactListAdapter = new ContactListAdapter(getActivity(),
			contactIndexerView, bShortList);
		mContactSearchAdapter = new ContactSearchListAdapter(getActivity());
		// Set directly (not through setCurrentContactAdapter) so mAdapter matches what the list
		// shows from the start.
		mAdapter = this.mContactListAdapter;

		mContactListView = (ListView) view.findViewById(R.id.contactListView);
		mContactListView.setAdapter(mAdapter);

		// Both setup calls need mContactListView assigned first; the listeners installed here read
		// mSearchEdit, which is assigned in setupSearchTextWatcher.
		setListViewListener(bShortList);
		setupSearchTextWatcher(view);

		// One-shot sync: the flag is cleared before syncing and set back only on failure, so a
		// later view creation retries after a failed sync.
		if (GlobalPreference.getNeedUpdateContact(getActivity())) {
			GlobalPreference.saveNeedUpdateContact(getActivity(), false);

			ContactUtils
				.syncHostContacts(getActivity(), false, new ContactUtils.SyncContactsHandler() {
					@Override
					public void onSuccess() {
						ContactFragment.this.mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure() {
						// Uses AppContext instead of getActivity(), so saving the flag does not
						// call getActivity().
						GlobalPreference.saveNeedUpdateContact(AppContext.getContext(), true);
						Log.v(TAG, "get contacts failure");
					}
				});
		}

		return view;
	}

	private void setupSearchTextWatcher(View fragmentLayout) {
		mSearchEdit =
			(EditText) fragmentLayout
				.findViewById(R.id.search_contact_input_edit);

		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String searchString = s.toString();

				// The search adapter is updated on every change, including to empty, so its search
				// string always tracks the box.
				mContactSearchAdapter.setSearchString(searchString);

				// Example: typing "a" shows the search adapter and hides the sidebar; deleting
				// back to "" restores the full list and the sidebar.
				if (TextUtils.isEmpty(searchString)) {
					setCurrentContactAdapter(mContactListAdapter);
				}

				else {
					setCurrentContactAdapter(mContactSearchAdapter);
				}
			}
		});

		mSearchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter is consumed to close the keyboard; the key-down and all
				// other keys return false and go on to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					UIUtilities.collapseSoftKeyboard(getActivity(),
						mSearchEdit);

					return true;
				}

				return false;
			}
		});
	}

	private void setListViewListener(boolean isShortList) {
		setListViewItemClickListener(isShortList);
		setListViewItemLongClickListener(isShortList);

		mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reacts only when the user starts dragging the list, not on fling or idle,
				// dropping search focus and the keyboard so more rows are visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (mSearchEdit.isFocused()) {
						mSearchEdit.clearFocus();
					}

					UIUtilities.collapseSoftKeyboard(getActivity(),
						mSearchEdit);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void setListViewItemClickListener(boolean isShortList) {
		AdapterView.OnItemClickListener clickListener;

		// Both listeners behave the same except for the final action: return the selection or
		// navigate.
		if (isShortList) {
			clickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					UIUtilities.collapseSoftKeyboard(getActivity(),
						mSearchEdit);

					// When the search box is focused but empty, a tap only removes focus and does
					// not act on the row.
					if (mSearchEdit.isFocused() &&
							TextUtils.isEmpty(mSearchEdit.getText())) {
						mSearchEdit.clearFocus();
					}

					else {
						clickContactItemForSelection(position);
					}
				}
			};
		}

		else {
			clickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					UIUtilities.collapseSoftKeyboard(getActivity(),
						mSearchEdit);

					if (mSearchEdit.isFocused() &&
							TextUtils.isEmpty(mSearchEdit.getText())) {
						mSearchEdit.clearFocus();
					}

					else {
						clickContactItemForNavigation(position);
					}
				}
			};
		}

		mContactListView.setOnItemClickListener(clickListener);
	}

	private void setListViewItemLongClickListener(boolean isShortList) {
		// Friends can be removed by long press only in normal mode; short-list mode sets no
		// long-click listener.
		if (!isShortList) {
			mContactListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Requires a non-empty access token and the full list being shown; with
						// the search list shown nothing happens.
						if (UserPreference
							.getAccessToken(mContactListView.getContext()) != null
								&& UserPreference.getAccessToken(
									mContactListView.getContext()).length() != 0
								&& mAdapter == mContactListAdapter) {
							final Object item = mAdapter.getItem(position);

							// Only friend rows qualify, and the current user's own entry is
							// excluded; TextUtils.equals also handles a null friend id.
							if (item instanceof ContactModel.FriendItem
								&& !TextUtils.equals(((ContactModel.FriendItem)item).getFriendId(),
									UserPreference.getUserId(getActivity()))) {

								Dialog dlg = new AlertDialog.Builder(
									mContactListView.getContext())
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(
										R.string.user_contact_list_item_opera_title)
									.setNegativeButton(R.string.cancel, null)
									.setPositiveButton(R.string.remove,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The row object is captured as final so the dialog
												// callback acts on the row that was long-pressed,
												// even if positions change.
												deleteContactItem(item);
											}
										}).create();

								dlg.show();
							}
						}

						// Always consumes the long press, so no item click follows it even when no
						// dialog is shown.
						return true;
					}
				});
		}
	}

	@Override
	public void scrollToTop() {
		mContactListView.setSelection(0);
	}

	@Override
	public void onIndexCharSelected(char indexChar) {
		int position = getPositionWithIndexChar(indexChar);

		// When no section matches, the list keeps its current scroll position.
		if (position != ListView.INVALID_POSITION) {
			mContactListView.setSelection(position);
		}
	}

	/**
	 * Scans the current adapter in order and returns the index of the first String row (a section
	 * header) whose first character equals indexChar; '$' instead matches the header starting with
	 * the first character of the "group" string. Example: with headers at rows 3 "A" and 9 "C",
	 * 'C' returns 9 and 'B' returns INVALID_POSITION. Empty headers are skipped.
	 */
	private int getPositionWithIndexChar(char indexChar) {
		char chGroup = getActivity().getString(R.string.group).charAt(0);

		int contactNum = mAdapter.getCount();

		for (int i = 0; i < contactNum; i++) {
			Object item = mAdapter.getItem(i);

			if (item instanceof String) {
				if (!TextUtils.isEmpty((String) item)) {
					char sectionChar = ((String) item).charAt(0);

					// '$' selects the group section
					if (sectionChar == indexChar || (sectionChar == chGroup && indexChar == '$')) {
						return i;
					}
				}
			}
		}

		return ListView.INVALID_POSITION;
	}

	/**
	 * Only friend rows act in selection mode: the friend is wrapped in a one-element list, set as
	 * the activity's OK result, and the activity finishes. Other rows are ignored.
	 */
	private void clickContactItemForSelection(int position) {
		Object item = mAdapter.getItem(position);

		// a friend item
		if (item instanceof ContactModel.FriendItem) {
			Intent intent = new Intent();
			ArrayList<ContactModel.FriendItem> friendItemList =
				new ArrayList<ContactModel.FriendItem>();

			friendItemList.add((ContactModel.FriendItem) item);
			intent.putExtra("com.elromex.live255.contact.friend_item_selected",
				friendItemList);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	private void clickContactItemForNavigation(int position) {
		Object item = mAdapter.getItem(position);

		// contact_head item
		if (item instanceof ContactListAdapter.ContactHeadItem) {
			launchContactHead(position);
		}

		// a friend item
		else if (item instanceof ContactModel.FriendItem) {
			ContactModel.FriendItem friendItem = (ContactModel.FriendItem) item;
			Intent intent = new Intent(getActivity(),
				SomeoneProfileActivity.class);

			intent.putExtra(
				"com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl",
				friendItem.getAvatar());
			intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile",
				false);
			intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName",
				friendItem.getScreenName());
			// The friend id string is parsed to an int; a non-numeric id throws
			// NumberFormatException.
			intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId",
				Integer.valueOf(friendItem.getFriendId()).intValue());

			startActivity(intent);
		}

		// a group item
		else if (item instanceof ContactModel.ContactGroupItem) {
			Intent intent = new Intent(getActivity(),
				SingleGroupInfoActivity.class);

			intent.putExtra("com.elromex.live255.activity.INTENT_DATA_GROUP_OWNER_ID",
				((ContactModel.ContactGroupItem) item).getCreatorId());
			intent.putExtra("com.elromex.live255.activity.INTENT_DATA_GROUP_NAME",
				((ContactModel.ContactGroupItem) item).getScreenName());
			intent.putExtra("com.elromex.live255.activity.INTENT_DATA_GROUP_ID",
				((ContactModel.ContactGroupItem) item).getGroupId());

			// The result comes back to onActivityResult, which looks for the quit-group extra.
			startActivityForResult(intent, SINGLE_GROUP_REQUEST_CODE);
		}
	}

	/**
	 * Position 0 opens search, 1 opens new friends, 2 opens group creation; any other position
	 * does nothing. Only creation needs a result, so it alone uses the fragment's
	 * startActivityForResult, routing the result to this fragment's onActivityResult.
	 */
	public void launchContactHead(int position) {
		switch (position) {
			case 0:
				getActivity().startActivity(
					new Intent(getActivity(), SearchContactActivity.class));
				break;

			case 1:
				getActivity().startActivity(
					new Intent(getActivity(), NewFriendActivity.class));
				break;

			case 2:
				startActivityForResult(
					new Intent(getActivity(), CreateGroupActivity.class),
						CREATE_GROUP_REQUEST_CODE);
				break;

			default:
				break;
		}
	}

	/**
	 * Only friend rows are handled; the local model is changed only after the server confirms, and
	 * a failure is just logged.
	 */
	private void deleteContactItem(Object item) {
		// Delete friend contact
		if (item instanceof ContactModel.FriendItem) {
			final String friendId = ((ContactModel.FriendItem) item).getFriendId();

			UserAPIClient.instance()
				.removeFriendContacts(friendId, new ResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							ContactModel.removeFriendItem(friendId);
							mAdapter.notifyDataSetChanged();
						}

						@Override
						public void onFailure(JSONObject errorResponse) {
							Log.v(TAG, "delete friend contact failure");
						}
					});
		}
	}

	/**
	 * The current user's id is read from preferences and parsed to an int as the member to remove;
	 * on success the group row is dropped locally.
	 */
	private void quitContactGroup(final int groupId) {
		ContactAPIClient.instance()
			.removeContactGroupMember(groupId,
				Integer.parseInt(UserPreference.getUserId(getActivity())),
					new ResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							ContactModel.removeContactGroupItem(groupId);
							mAdapter.notifyDataSetChanged();
						}

						@Override
						public void onFailure(JSONObject errorResponse) {
							Log.e(TAG, "quit group failure");
						}
					});
	}

	/**
	 * Writes the returned avatar bitmap to a temporary JPEG, then uploads it with the group name
	 * and member ids; on success the file is moved to the group's avatar path and the group is
	 * added to the model. Without the name extra nothing is created.
	 */
	private void addContactGroup(Intent data) {
		if (!data.hasExtra("com.elromex.live255.create_group_name")) {
			Log.d(TAG, "No contact group data returned from CreateGroupActivity");

			return;
		}

		Bundle extras = data.getExtras();
		Bitmap avatar = (Bitmap) extras.get("com.elromex.live255.create_group_avatar");
		final String tempAvatarFile = TimelineUtils.tempAvatarFileName();
		FileOutputStream out;

		try {
			out = new FileOutputStream(tempAvatarFile);

			// Quality 100 is the highest JPEG setting, keeping as much detail as possible in the
			// uploaded avatar.
			avatar.compress(Bitmap.CompressFormat.JPEG, 100, out);

			// The file is flushed and closed before its path is handed to the API client; if
			// writing fails the method returns without calling the server.
			out.flush();
			out.close();
		}

		catch (IOException e1) {
			e1.printStackTrace();

			return;
		}

		final String groupName = (String) extras.get("com.elromex.live255.create_group_name");
		List<Integer> buddies = (List<Integer>) extras.get("com.elromex.live255.create_group_members");

		ContactAPIClient.instance()
			.addContactGroup(groupName, tempAvatarFile, buddies, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						ContactModel.ContactGroupItem groupItem = new ContactModel.ContactGroupItem(response);

						// The final path can only be built after the server responds, because it
						// uses the avatar and group id from the response.
						String realAvatarFile =
							TimelineUtils.buddyAvatarFullPath(
								groupItem.getAvatar(),
								String.valueOf(groupItem.getGroupId()));

						// Move the temporary avatar to the group's avatar path
						File oldf = new File(tempAvatarFile);
						File newf = new File(realAvatarFile);

						// The temporary file is moved, not copied, to the final avatar path.
						oldf.renameTo(newf);

						ContactModel.appendContactGroupItem(groupItem);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(JSONObject errorResponse) {
						Log.d(TAG, "add contact group failed");

						// Shows an error built from the server response, with the create-group
						// message as the fallback text.
						APIErrorHandler
							.showErrorMsg(getActivity(), errorResponse,
								getString(R.string.create_group_failed));
					}
				});
	}

	/**
	 * Fetches new friends. For each entry with a non-empty uid, the id is added as a stranger
	 * friend and the user is saved unless a cached PLTUser already exists, which is left
	 * unchanged. A missing or empty result array returns without refreshing.
	 */
	private void addNewFriendToLocal() {
		UserAPIClient.instance().getNewFriends(new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				JSONArray jArray = Json.getJSONArray(response, "result");

				if (jArray == null || jArray.length() == 0) {
					return;
				}

				try {
					int length = jArray.length();

					for (int i = 0; i < length; i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						// A missing uid defaults to "", so that entry is skipped rather than
						// parsed.
						String userId = Json.getValue(jObject, "uid", "")
								.toString();

						if (!TextUtils.isEmpty(userId)) {
							ContactModel.appendStrangeFriend(Integer.parseInt(userId));

							PLTUser pltUser =
								PLTUser.findUser(Integer.parseInt(userId));

							if (pltUser == null) {
								pltUser = new PLTUser();

								pltUser.setValuesFromJson(jObject);
								pltUser.save();
							}
						}
					}
				}

				catch (JSONException e) {
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(JSONObject errorResponse) {
				Log.e("load new friend result : ", "failure");
			}
		});
	}

	/**
	 * Every contact-updated broadcast triggers a fresh fetch of new friends.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			addNewFriendToLocal();
		}
	};

	private BroadcastReceiver mBroadcastUserInfoDidUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields id 0, which is then looked up like any other id.
			int userId = intent.getIntExtra(
					"com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", 0);

			PLTUser pltUser = PLTUser.findUser(userId);

			if (pltUser != null) {
				ArrayList<ContactModel.FriendItem> friendItemList =
					ContactModel.getContactList().getFriendItemList();

				// Updates only the first friend whose id matches, copying avatar, name and its
				// pinyin from the cached user, then refreshes and stops.
				for (ContactModel.FriendItem friendItem : friendItemList) {
					if (Integer.valueOf(friendItem.getFriendId()).intValue() == userId) {
						friendItem.setAvatar(pltUser.getAvatarUrl());
						friendItem.setScreenName(pltUser.getName());
						friendItem.setPinyinScreenName(
							PinYin.getPinYin(pltUser.getName()));

						// The current user's own entry keeps its place; any other matching friend
						// is removed and appended again.
						if (userId != Integer.valueOf(
										UserPreference
											.getUserId(getActivity()))
									.intValue()) {
							// Move <userId> contact position
							ContactModel.removeFriendItem(friendItem.getFriendId());
							ContactModel.appendFriendItem(friendItem);
						}

						mAdapter.notifyDataSetChanged();

						break;
					}
				}
			}
		}
	};
}
