/*
 * Lets the user pick contacts from a list and return them to the caller, or hand off to a group
 * picker whose result is passed straight back. Each selection is stored as a list position in
 * mSelectIndexs. The toolbar reads that list through the callback methods, which use each stored
 * position to fetch an avatar or user id from the adapter. Tapping a row toggles its position,
 * while tapping the Boolean group row launches UserListActivity. The done button maps the stored
 * positions back to FriendItem objects and returns them under the result-list extra.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.SelectContactAdapter;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.ContactIndexerView;
import com.elromex.live255.widget.SelectContactToolbarView;
import com.elromex.live255.widget.TextImageButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public class SelectContactActivity extends Activity implements SelectContactToolbarView.SelectContactToolbarCallback,ContactIndexerView.IndexerListener {
	static final String TAG = SelectContactActivity.class.getSimpleName();
	
	private static final int PICK_GROUP_REQUEST_CODE = 100;

	private SelectContactAdapter mAdapter;

	private SelectContactToolbarView mSelectContactToolbarView;

	/**
	 * Selected list positions in the order they were tapped; the toggle in
	 * changeSelectContactStatus keeps each position in it at most once.
	 */
	private Vector<SelectItem> mSelectIndexs = new Vector<SelectItem>();

	private class SelectItem {
		public Integer mIndex;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_activity);

		setupViews();
	}

	@Override
	public void onResume(){
		super.onResume();
		if(mAdapter != null ){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void setupViews() {
		Bundle bundle = getIntent().getExtras();
		HashSet<String> filterUids = null;
		// The filter set is read only when that extra exists, and filterUids stays null otherwise.
		// When hasExtra is true the extras bundle is non-null, so the cast is not reached on a
		// null bundle.
		if (getIntent().hasExtra("com.elromex.live255.contact.select_filter_set")) {
			filterUids = (HashSet<String>)bundle.get("com.elromex.live255.contact.select_filter_set");
		}
		
		boolean pickGroup = false;
		if (bundle != null) {
			pickGroup = bundle.getBoolean("com.elromex.live255.contact.pick_group", false);
		}
		
		ContactIndexerView indexerView = (ContactIndexerView) findViewById(R.id.selectContactIndexerView);
		indexerView.setListener(this);
		mAdapter = new SelectContactAdapter(this, indexerView, filterUids, pickGroup);

		mSelectContactToolbarView = (SelectContactToolbarView)findViewById(R.id.selectContactToolbarView);
		mSelectContactToolbarView.setCallback(this);	
		// Runs once at setup, while the selection is still empty, so avatarCount returns 0.
		mSelectContactToolbarView.displayAvatar();
		
		ListView listView = (ListView)findViewById(R.id.selectContactListView);
		listView.setAdapter(mAdapter);
		
		initItemOnClick(listView);
		initActionBarView();
	}

	private void initItemOnClick(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onContactItemClick(position);
			}
		});
	}
	
	private void initActionBarView() {
		final ActionBarView actionBar = (ActionBarView)findViewById(R.id.mSelectContactActionBarView);
		// Title
		actionBar.mTitleTextView.setText(getResources().getString(R.string.user_contact_friend_contact_button));

		// Hide the right button in the ActionBar
		actionBar.mRightButton.setVisibility(View.INVISIBLE);

		// Setup the left button in the ActionBar (close button)
		actionBar.mLeftButton.setText(getString(R.string.close));
		actionBar.mLeftButton.changeButtonType(TextImageButton.TextImageButtonType.kTextImageButton_Default_Button);
		actionBar.mLeftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_view_default_button));
		actionBar.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectContactActivity.this.finish();
			}
		});
	}
	
	private void onContactItemClick(int position) {
		Object object = mAdapter.getItem(position);
		// The adapter returns a Boolean for the group row and other objects for contact rows.
		if (object instanceof Boolean) {
			// Group item
			Intent intent = new Intent(this, UserListActivity.class);
			startActivityForResult(intent, PICK_GROUP_REQUEST_CODE);
		} else {
			// Normal friend item
			changeSelectContactStatus(position);
			mAdapter.itemSelected(position);
		    mAdapter.notifyDataSetChanged();
		}
	}
	
	private void changeSelectContactStatus(int position) {
		// Example: with stored positions [5, 2], tapping position 2 finds index 1 and removes it,
		// leaving [5]. Tapping 7 instead appends it, giving [5, 2, 7].
		int findIndex = getSelectedIndex(position);	
		if(findIndex >= 0){
			mSelectIndexs.removeElementAt(findIndex);
		}else{
			SelectItem item = new SelectItem();
			item.mIndex = position;
			mSelectIndexs.addElement(item);
		}
		
		mAdapter.notifyDataSetChanged();
		mSelectContactToolbarView.displayAvatar();		
	}
	
	/**
	 * Linear search over the stored positions; returns the slot in mSelectIndexs, or -1 when the
	 * position is not selected.
	 */
	private int getSelectedIndex(int position) {
		int findIndex = -1;
		for (int i = 0; i < mSelectIndexs.size(); i++) {
			SelectItem item = mSelectIndexs.get(i);
			if (item.mIndex.intValue() == position) {
				findIndex = i;
				break;
			} 
		}
		return findIndex;
	}

	// ========= implement SelectContactToolbarCallback ============== //
	@Override
	public int avatarCount() {
		return mSelectIndexs.size();
	}

	@Override
	public Bitmap avatarImage(int index) {
		// The index counts toolbar avatars in selection order, not list rows; the stored position
		// is what the adapter needs.
		SelectItem item = mSelectIndexs.get(index);		
		return mAdapter.getAvatarImage(item.mIndex);
	}

	@Override
	public int avatarUserId(int index) {
		SelectItem item = mSelectIndexs.get(index);
		
		return mAdapter.getUserId(item.mIndex);
	}
	
	@Override
	public void removeAvatar(int index) {
		SelectItem item = mSelectIndexs.get(index);
		int itemIndex = item.mIndex;
		// The stored position is present in the list, so the following toggle always takes the
		// removal branch and also redraws the toolbar.
		mAdapter.removeSelectId(itemIndex);	
		changeSelectContactStatus(itemIndex);
	}
	
	@Override
	public void touchDoneButton() {	
		//create intent
		Intent intent = new Intent();
		intent.putExtra("com.elromex.live255.contact.select_result_list", getSelectContactList());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private ArrayList<ContactModel.FriendItem> getSelectContactList() {
		ArrayList<ContactModel.FriendItem> list = new ArrayList<ContactModel.FriendItem>();
		for (SelectItem selectItem : mSelectIndexs) {
			// Entries that are not FriendItem, such as the Boolean group row, are skipped, so the
			// returned list can be shorter than the selection.
			Object object = mAdapter.getItem(selectItem.mIndex);
			if (object instanceof ContactModel.FriendItem) {
				list.add((ContactModel.FriendItem)object);
			}
		}

		return list;
	}
	
	// ========= implement SelectContactToolbarCallback ============== //
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent) {
		// Pick group
		if (resultCode == RESULT_OK && requestCode == PICK_GROUP_REQUEST_CODE) {
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onIndexCharSelected(char ch) {
		int position = mAdapter.getPositionWithIndexChar(ch);
		// The adapter returns -1 when no row matches the chosen character, and then the list is
		// not scrolled.
		if (position != -1) {
			ListView listView = (ListView)findViewById(R.id.selectContactListView);
			listView.setSelection(position);
		}
	}
}
