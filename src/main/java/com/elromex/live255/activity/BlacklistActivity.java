/*
 * Shows the user's blocked contacts in a list; a tap opens a simple profile and a confirmed long
 * press removes the contact from the blacklist. Rows are copied from BlacklistUtils' local
 * blacklist into map_black_list, the list the adapter is built on. A preference flag decides
 * whether a fresh blacklist is fetched from the server first. Server answers update ContactModel
 * and then the rows, and notifyDataSetChanged redraws the list.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.ContactListSimpleAdapter;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.utils.BlacklistUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BlacklistActivity extends Activity {
    static final String TAG = "BlacklistActivity";
    
    private ContactListSimpleAdapter mAdapter;
    private ListView mBlackListView;
    /**
     * One map per row, with keys avatar, screenName, channel and id. The adapter is built on this
     * same object, and after initializeAdapter it is only changed in place, never reassigned.
     */
    private ArrayList<HashMap<String, Object>> map_black_list = null;

    private ActionBarView mActionBarView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.black_list_activity);
        
        setupViews();
    }
    
    private void setupViews() {
        initializeAdapter();
        initActionBarView();
        
        mBlackListView = (ListView) findViewById(R.id.blacklistListView);     
        mBlackListView.setAdapter(mAdapter);
        
        initItemOnClick();
        initItemOnLongClick();
    }
    
    private void initializeAdapter() {
        map_black_list = new ArrayList<HashMap<String, Object>>();
        // The flag is cleared before the request and set again on failure, so the next
        // initializeAdapter call fetches again. Without the flag, rows come straight from the
        // local blacklist.
        if (GlobalPreference.getNeedUpdateBlacklist(this)) {
        	GlobalPreference.saveNeedUpdateBlacklist(this, false);
    		UserAPIClient.instance().getBlacklist(new ResponseHandler(){
    			@Override
    			public void onSuccess(JSONObject json) {
    				// The local blacklist is emptied before the server's list is added, so entries
    				// removed on the server disappear here too.
    				ContactModel.removeAllBlackItems();
    				BlacklistUtils.addBlacklist(json);
    				reloadDataSource();
    				mAdapter.notifyDataSetChanged();
    			}
    			@Override
    			public void onFailure(JSONObject json) {
    				Log.v(TAG, "update black list failure");
    				GlobalPreference.saveNeedUpdateBlacklist(BlacklistActivity.this, true);
    			}
    		});
    	} else {
    		reloadDataSource();
    	}

        ContactListSimpleAdapter.AvatarLoader avatarLoader = new ContactListSimpleAdapter.AvatarLoader() {
            @Override
            public void loadAvatar(String avatarUrl, String userId, TimelineUtils.NetImageHandler imageHandler) {
                TimelineUtils.loadAvatarImage(avatarUrl, userId, imageHandler);
            }
        };

        // Keys pair with view ids by position; for example, "channel" fills the channel text view.
        // The rows built in reloadDataSource set avatar, screenName and channel from these keys.
        mAdapter = new ContactListSimpleAdapter(this, map_black_list, R.layout.contact_listview_item, 
                new String[] { "avatar", "screenName", "channel", "attribute", "addButtonText"}, 
                new int[] { R.id.contactListViewAvatarImageView, R.id.contactListViewScreenNameTextView,
                    R.id.contactListViewChannelTextView, R.id.contactListViewAttributeTextView, 
                    R.id.contactListViewAddButton }, null, avatarLoader);
    }

	/**
	 * Rebuilds the rows in blacklist order. The channel text is a localized label, a space and the
	 * black id, so id 1024 gives the label followed by " 1024".
	 */
	private void reloadDataSource() {
		map_black_list.clear();
		ContactModel.BlackList blacklist = BlacklistUtils.getBlacklist();
		int blacklistCount = blacklist.getBlackItemsCount();
        for (int i = 0; i < blacklistCount; i++) {
        	ContactModel.BlackItem item = blacklist.getBlackItem(i);
        	HashMap<String, Object> tmpmap = new HashMap<String, Object>();
        	tmpmap.put("avatar", item.getAvatar());
            tmpmap.put("screenName", item.getScreenName());
            String channel = getString(R.string.user_contact_yuncaiId) + " " + item.getBlackId();
            tmpmap.put("channel", channel);
            tmpmap.put("id", item.getBlackId());
            map_black_list.add(tmpmap);
        }
	}

    private void initActionBarView() {
        mActionBarView = (ActionBarView) findViewById(R.id.blacklistActionBarView);
        mActionBarView.mRightButton.setVisibility(View.INVISIBLE);

        mActionBarView.mTitleTextView.setText(R.string.black_list_actionbar_title);
        mActionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initItemOnClick() {
        mBlackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current rows are ignored.
                if (position >= 0 && position < map_black_list.size()) {
	                HashMap<String, Object> map =  map_black_list.get(position);
	                String blackId = (String)map.get("id");
	                String screenName = (String)map.get("screenName");
	                String avatarUrl = (String)map.get("avatar");
	                Intent intent = new Intent(BlacklistActivity.this, SomeoneProfileActivity.class);
	                intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", avatarUrl);
	                intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", true);
	                intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", screenName);
	                // The id is stored as a String and parsed here; Integer.valueOf throws
	                // NumberFormatException for a non-numeric id.
	                intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.valueOf(blackId).intValue());
	                startActivity(intent);
                }
            }
        });
    }
    
    private void initItemOnLongClick() {
    	mBlackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        	  Dialog dlg = new AlertDialog.Builder(mBlackListView.getContext())
	        	  .setTitle(R.string.black_list_item_opera_title)
	        	  .setNegativeButton(R.string.cancel, null)
	        	  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
					public void onClick(DialogInterface dialog, int which) {
	                      // The position captured at long-press time is resolved to a row only
	                      // when OK is pressed.
	                      deleteBlacklistItem(position);
					}
				}).create();
        	  dlg.show();
        	  // Returning true consumes the long press, so the item click listener does not also
        	  // open the profile.
        	  return true;
          }
        });
    }
    
    /**
     * The index is used when the dialog is confirmed to read the id. When the server answers, the
     * row is looked up again by that id, so a list change in between does not drop another row.
     */
    private void deleteBlacklistItem(final int index) {
    	if (index >= 0 && index < map_black_list.size()) {
    		HashMap<String, Object> map =  map_black_list.get(index);
    		final String blackId = (String)map.get("id");
    		UserAPIClient.instance().removeBlackContacts(blackId, new ResponseHandler(){
    			@Override
    			public void onSuccess(JSONObject json) {
    				// The ContactModel entry is removed first, then the first row with a matching
    				// id; later duplicates, if any, stay.
    				ContactModel.removeBlackItem(blackId);
    				for (int i = 0; i < map_black_list.size(); i++) {
    					if (blackId.equals(map_black_list.get(i).get("id"))) {
    						map_black_list.remove(i);
    						break;
    					}
    				}
    				mAdapter.notifyDataSetChanged();
    			}
    			
    			@Override
    			public void onFailure(JSONObject json) {
    			}
    		});
    	}
    }
}
