/*
 * Shows the inbox: cached conversations plus upload rows kept by InboxAdapter, updated by two
 * local broadcasts and an upload monitor. The adapter is rebuilt from the cache on every resume.
 * While resumed, inbox-update broadcasts merge in changed conversations. User-info broadcasts and
 * upload-count callbacks update it from onCreate to onDestroy. Tapping a conversation clears its
 * unread count and opens it, and the context menu deletes it. The action-bar button opens a
 * contact picker, whose result onActivityResult turns into an existing or new conversation to
 * open.
 */
package com.elromex.live255.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.UploadTaskManagerActivity;
import com.elromex.live255.adapter.InboxAdapter;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.service.UploadMediaMonitor;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.SelectContactUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * InboxFragment is Inbox list.
 */
public class InboxFragment extends ListFragment implements ActionBarConfigurer.ActionBarConfigurerFactory, UploadMediaMonitor.UploadMediaMonitorListener, ScrollToTopFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "InboxFragment";

	/**
	 * Request code for the contact picker started from the action bar; onActivityResult acts only
	 * on results with this code.
	 */
	public static final int SelectContacts_RequestCode = 500;

	private InboxAdapter mAdapter;
	private UploadMediaMonitor mUploadMediaMonitor;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new ActionBarConfigurer() {

			@Override
			public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
                return null;
            }

			@Override
			public String getTitle(TextView titleView) {

				return getActivity().getString(R.string.inbox);
			}

			@Override
			public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
				return null;
			}

			@Override
			public View getRightButton(LayoutInflater inflater, ViewGroup container) {

				ImageButton btn = new ImageButton(getActivity());
				btn.setImageResource(R.drawable.inbox_action_bar_right_button);
				btn.setBackgroundDrawable(null);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Started through InboxFragment.this so the picker's result is delivered
						// to this fragment's onActivityResult.
						SelectContactUtils.startSelectContactActivityResult(InboxFragment.this, null, true, SelectContacts_RequestCode);

					}
				});
				return btn;
			}

		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both the upload monitor and the user-info receiver registered below report into
		// mAdapter, so it is created before they start.
		mAdapter = new InboxAdapter(getActivity());
		setListAdapter(mAdapter);

        //init  upload media monitor
        mUploadMediaMonitor = new UploadMediaMonitor(getActivity(), PLTAppConstants.MediaSource.kMediaSource_Chat);
        // Registers this fragment as listener, so uploadItemCountChanged begins feeding the
        // adapter; stopped in onDestroy.
        mUploadMediaMonitor.start(this);
        // Lives from onCreate to onDestroy, unlike the inbox receiver, which is tied to onResume
        // and onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserInfoDidUpdateReceiver,
            new IntentFilter("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Drawable divideColorDrawable = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
		int dividerHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
		getListView().setDivider(divideColorDrawable);
		getListView().setDividerHeight(dividerHeight);
		getListView().setBackgroundResource(R.drawable.inbox_bg);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //for upload_item and divide_item click, will forward to upload task manager
                if (mAdapter.getItem(position) instanceof PLTConversation) {
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    PLTConversation conversation = (PLTConversation) mAdapter.getItem(position);
                    // The zeroed unread count is saved before the conversation screen opens.
                    clearUnreadCount(conversation);
                    intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conversation);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), UploadTaskManagerActivity.class);
                    intent.putExtra("com.elromex.live255.media_source", PLTAppConstants.MediaSource.kMediaSource_Chat);
                    startActivity(intent);
                }
            }

            private void clearUnreadCount(PLTConversation conversation) {
                conversation.setUnreadCount(0);
                conversation.save();
            };
        });
        
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// String items are not conversations and get no delete menu.
		if(!(mAdapter.getItem(adapterInfo.position) instanceof String)) {
			getActivity().getMenuInflater().inflate(R.menu.inbox_context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();;
		switch (item.getItemId()) {
			case R.id.delete:
				deleteInboxItem(info.position);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	private void deleteInboxItem(int position) {
		// Same String guard as onCreateContextMenu; the conversation leaves the adapter first and
		// then remove() is called on it.
		if(!(mAdapter.getItem(position) instanceof String)) {
			PLTConversation conversation = (PLTConversation) mAdapter.getItem(position);
			mAdapter.removeConversation(conversation);
			conversation.remove();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt from the cache each time, so changes sent while paused, when
		// mInboxDidUpdateReceiver is unregistered, still appear.
		readFromCache();
		// Registered only while resumed and paired with the unregister in onPause.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mInboxDidUpdateReceiver,
            new IntentFilter("com.elromex.live255.sync.INBOX_UPDATED_NOTIFICATION"));
		MainTabActivity.hideBadgeIcon(getActivity(), MainTabActivity.TabTag.INBOX);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the inbox dismisses every notification this app has posted, not only chat ones.
        notificationManager.cancelAll();
	}

	private void readFromCache() {
		ArrayList<PLTConversation> result = PLTConversation.readFromCache();
		// Either way the cached list fully replaces the rows.
		if(mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		mAdapter.addConversation(result);
	}

	@Override
	public void onPause() {
        // Unregistered before super.onPause(); updates sent while paused are picked up by
        // readFromCache on the next resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mInboxDidUpdateReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
        mUploadMediaMonitor.stop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserInfoDidUpdateReceiver);
        super.onDestroy();
	}

	private BroadcastReceiver mInboxDidUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("unchecked")
            LinkedHashMap<PLTConversation, List<PLTMessage>> changes = (LinkedHashMap<PLTConversation, List<PLTMessage>>) intent.getSerializableExtra("changes");
            Set<PLTConversation> changeset = changes.keySet();
            List<PLTConversation>  conversationList = new ArrayList<PLTConversation>(changeset);
            // An empty adapter has nothing to merge into, so the changed conversations are added
            // as the whole list; otherwise updateConversation merges them.
            if (mAdapter.getCount() > 0) {
                mAdapter.updateConversation(conversationList);
			} else {
                mAdapter.addConversation(conversationList);
			}
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if( notificationManager != null ) {
                notificationManager.cancelAll();
            }
		}
	};

    private BroadcastReceiver mUserInfoDidUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives user id 0, which is still passed to the adapter.
            int userId = intent.getIntExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", 0);
            mAdapter.userInfoDidUpdate(userId);
        }
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, such as a cancelled picker, are ignored.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case SelectContacts_RequestCode: {

					if(data != null && data.getExtras() != null) {

						PLTConversation conversation = null;
						Bundle extras = data.getExtras();
						@SuppressWarnings("unchecked")
						ArrayList<ContactModel.FriendItem> selectUids = (ArrayList<ContactModel.FriendItem>)extras.get("com.elromex.live255.contact.select_result_list");
						if(selectUids != null) {
							// Only one or two selected contacts trigger a lookup for an existing
							// conversation; any other count skips it, so a new conversation is
							// built.
							if(selectUids.size() == 1) {
								String uid = selectUids.get(0).getFriendId();
								// Integer.valueOf throws NumberFormatException if a friend id is
								// not numeric.
								conversation = ConversationUtils.getLastestConversation(Integer.valueOf(uid));
							} else if(selectUids.size() == 2) {
								String uid1 = selectUids.get(0).getFriendId();
								String uid2 = selectUids.get(1).getFriendId();
								conversation = ConversationUtils.getLastestConversation(Integer.valueOf(uid1), Integer.valueOf(uid2));
							}

							// For example, picking ids "7", "9" and "12" skips the lookup, so a
							// conversation owned by the current user is built with participants
							// normalizeParticipants([7, 9, 12]).
							if(conversation == null) {
								conversation = new PLTConversation();
								ArrayList<Integer> uids = new ArrayList<Integer>();
								for(ContactModel.FriendItem item : selectUids) {
									String uid = item.getFriendId();
									uids.add(Integer.valueOf(uid));
								}
								conversation.setParticipantIds(ConversationUtils.normalizeParticipants(uids));
								conversation.setOwner(PLTUser.getCurrentUser());
							}

						} else {

							// Without a contact list the picker's result is read as a group; the
							// default 0 means no group, and nothing is opened.
							int groupId = extras.getInt("com.elromex.live255.contact.select_result_group", 0);
							if(groupId > 0) {
								conversation = ConversationUtils.getLastGroupInternalConversation(groupId);
								if(conversation == null) {
									conversation = new PLTConversation();
									ArrayList<Integer> uids = new ArrayList<Integer>();
									// The group id itself is stored as the only participant id.
									uids.add(groupId);
									conversation.setOwner(PLTUser.getCurrentUser());
									conversation.setParticipantIds(uids);
								}
							}
						}

						// Null only when neither contacts nor a positive group id came back.
						if(conversation != null) {

							Intent intent = new Intent(getActivity(), ConversationActivity.class);
							intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conversation);
							getActivity().startActivity(intent);
						}

					}
				}
			}
		}
	};

    @Override
    public void uploadItemCountChanged(int itemCount) {
        // Called by mUploadMediaMonitor with the current upload item count, which the adapter uses
        // for its upload rows.
        mAdapter.setUploadItemNumber(itemCount);
    }

    @Override
    public void scrollToTop() {
        setSelection(0);
    }
}
