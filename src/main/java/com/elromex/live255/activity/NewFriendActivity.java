/*
 * Lists users from ContactModel.getAllStrangeFriends that PLTUser can resolve, one map per row,
 * whose "user_added" status string drives each row's add control. setUpViews fills mNewFriendList
 * before building the adapter, and the adapter is handed that same list object. Later changes to a
 * row map, followed by notifyDataSetChanged, repaint that row. A row tap opens
 * SomeoneProfileActivity, and a long press offers removal. The adapter's add button calls back
 * clickButton, which checks the contact cap and then sends an add request whose callbacks set the
 * row's final status.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.NewFriendListSimpAdapter;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NewFriendActivity extends Activity implements NewFriendListSimpAdapter.AddButtonClickDelegate {

	public static final String FROM_NEW_FRIEND_LIST_ACTIVITY = "FromNewFriendListActivity";
	/**
	 * Row position here equals list position; each map holds string values under the four keys set
	 * in createItem.
	 */
	private ArrayList<HashMap<String, Object>> mNewFriendList;
	private NewFriendListSimpAdapter mNewFriendAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_friend);
		this.setUpViews();
	}

	/**
	 * getExistFriend must run before initializeAdapter, or the adapter would be built with a null
	 * list.
	 */
	private void setUpViews() {
		initActionBarView();
		getExistFriend();
		initializeAdapter();
		initItemOnClick();
		initItemOnLongClick();
	}
	
	private void initActionBarView() {
		ActionBarView actionBarView = (ActionBarView) findViewById(R.id.newFriendActionbarView);
		actionBarView.mRightButton.setVisibility(View.INVISIBLE);
		actionBarView.mTitleTextView.setText(getResources().getString(R.string.new_friend));
		actionBarView.mLeftButton.setText(getResources().getString(R.string.contact));
		// Only this button runs removeDuplicateItem; the system back key finishes through the
		// default Activity handling without it.
		actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeDuplicateItem();
				NewFriendActivity.this.finish();
			}
		});
	}

	/**
	 * Users with no PLTUser record are skipped, and a null id array leaves the list empty. For
	 * example, ids {7, 9}, where 7 is already a contact and 9 has no PLTUser, give one row for 7
	 * with status "AddFriendToListSuccess".
	 */
	private void getExistFriend() {	
		mNewFriendList = new ArrayList<HashMap<String, Object>>();		
		int[] userId = ContactModel.getAllStrangeFriends();
		if(userId != null){
			// The contact list is fetched once and reused for every id check in the loop.
			ContactModel.ContactList contactList = ContactModel.getContactList();
			for(int i = 0; i < userId.length; i++){
				HashMap<String,Object>  map = null;
				PLTUser userInfo = PLTUser.findUser(userId[i]);
				if(userInfo != null){
					if(ContactUtils.isFriend(contactList, null, String.valueOf(userId[i]))){
						map = createItem(String.valueOf(userId[i]), 
								userInfo.getName(), userInfo.getAvatarUrl(), 
								"AddFriendToListSuccess");
					}else{
						map = createItem(String.valueOf(userId[i]), 
								userInfo.getName(), userInfo.getAvatarUrl(), 
								"AddFriendToListNoAdd");
					}
					mNewFriendList.add(map);
				}
			}
		}
	}
	
	/**
	 * Drops from the strange-friend store every listed user now found in the contact list. The
	 * rows themselves are left unchanged because the activity is finishing.
	 */
	private void removeDuplicateItem() {
		ContactModel.ContactList contactList = ContactModel.getContactList();
		for(HashMap<String,Object> user : mNewFriendList){
			if(ContactUtils.isFriend(contactList, null, user.get("user_id").toString()))
				ContactModel.removeStrangeFriend(Integer.valueOf(user.get("user_id").toString()));
		}
	}
	
	/**
	 * Ids are stored as strings and parsed back with Integer.parseInt by the click and remove
	 * paths. Status values used in this class are NoAdd, Doing, Success and Failure.
	 */
	private HashMap<String, Object> createItem(String id, String name, String avartar, String added) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("user_id", id);
		map.put("user_avatar", avartar);
		map.put("user_screenName", name);
		map.put("user_added", added);
		return map;
	}

	private void initializeAdapter() {
		// Keys pair with the view ids below by index, so both arrays must keep the same order and
		// length.
		String[] from = new String[]{"user_avatar", "user_id", "user_screenName", "user_added"};
        int[]  to = new int[]{R.id.newFriendViewAvatarImageView, R.id.newFriendViewIdTextView, R.id.newFriendViewScreenNameTextView, R.id.newFriendComponentView};

        // Passing this as the delegate is what routes the row's add button to clickButton.
        mNewFriendAdapter = new NewFriendListSimpAdapter(this, mNewFriendList, R.layout.new_friend_list_item, from, to, this);
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(mNewFriendAdapter);
        mNewFriendAdapter.notifyDataSetChanged();
	}

	private void initItemOnClick() {
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if ((arg2 >= 0) && (arg2 < mNewFriendList.size())) {
					HashMap<String,Object>  map = mNewFriendList.get(arg2);
					Intent profileIntent = new Intent(NewFriendActivity.this, SomeoneProfileActivity.class);
					profileIntent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", true);
	                profileIntent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.parseInt((String)map.get("user_id")));
	                profileIntent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", (String)map.get("user_avatar"));
	                profileIntent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", (String)map.get("user_screenName"));
	                startActivity(profileIntent);		
				}
			}
		});
	}

	private void initItemOnLongClick() {
		final ListView listView = (ListView)findViewById(R.id.listView);
    	
    	listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
    		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)   {    		 
    			Dialog dlg = new AlertDialog.Builder(listView.getContext()).setIconAttribute(android.R.attr.alertDialogIcon)
    				.setTitle(R.string.user_contact_list_item_opera_title)
    				.setNegativeButton(R.string.cancel, null)
    				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton){
    						// position is the index captured at long-press time, so the Remove
    						// button acts on whatever row sits at that index when it is tapped.
    						int userId = Integer.parseInt((String)mNewFriendList.get(position).get("user_id"));
    						ContactModel.removeStrangeFriend(userId);
    	            		mNewFriendList.remove(position);
    	            		mNewFriendAdapter.notifyDataSetChanged();
    					}
    				})
    		        .create();    			
    			dlg.show();
    			return true;            
            }        
		});
    }
	
	/**
	 * Marks the row "Doing" before any check, so it shows progress at once. With a maximum of 200,
	 * a count of 200 gives 201 > 200, so the row reverts to NoAdd with a toast; a count of 199
	 * gives 200, so the request proceeds. With a null contactId the row stays "Doing" and no
	 * refresh is triggered.
	 */
	public void clickButton(final String contactId, final int position){
		final HashMap<String,Object>   map = mNewFriendList.get(position);
		map.put("user_added", "AddFriendToListDoing");
		
		int currentContactCount = ContactUtils.getFriendsCount();
		if (currentContactCount + 1 > GlobalPreference.getContactListMaxCount(this)) {
		    String strMaxContactCount = getResources().getString(R.string.user_contact_max)
                        + GlobalPreference.getContactListMaxCount(this) 
                        + getResources().getString(R.string.user_contact_friend_count);
		    UIUtilities.showToast(this, strMaxContactCount);
		    map.put("user_added", "AddFriendToListNoAdd");
			mNewFriendAdapter.notifyDataSetChanged();
		} else if (null != contactId) {   
	        addYuncaiContact(contactId, position);
	    }		
	}
	
	/**
	 * Sends a one-element id list. On success it merges the response into the contact list,
	 * removes the user from the strange-friend store and marks the row Success; on failure it
	 * marks the row Failure.
	 */
	private void addYuncaiContact(final String contactId, final int position) {
        ArrayList<String> contactIdList = new ArrayList<String>();
        contactIdList.add(contactId);
	    UserAPIClient.instance().addYuncaiContact(contactIdList, new ResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject responseJson) {
	            ContactUtils.addContactFriendList(responseJson);
	            ContactModel.removeStrangeFriend(Integer.parseInt(contactId));
	            mNewFriendList.get(position).put("user_added", "AddFriendToListSuccess");
	            mNewFriendAdapter.notifyDataSetChanged();
	        }
	        @Override
	        public void onFailure(JSONObject errorJson){
	            mNewFriendList.get(position).put("user_added", "AddFriendToListFailure");
	            mNewFriendAdapter.notifyDataSetChanged();
	        }
	    });       
	}
}
