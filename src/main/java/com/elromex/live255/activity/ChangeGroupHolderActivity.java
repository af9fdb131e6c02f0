/*
 * Lets the user pick one holder id from a list passed in by the caller and returns that id as the
 * activity result. The same extra key carries a string list on the way in and a single string on
 * the way out.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ChangeGroupHolderAdapter;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;

public class ChangeGroupHolderActivity extends Activity {
	public static final String INTENT_DATA_ARRAY_LIST_HOLDER_ID = "com.elromex.live255.change_group_holder";
	private ArrayList<String> mHolderIdList;
	private ChangeGroupHolderAdapter mHolderAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_group_holder_view);
		setupViews();
	}

	private void setupViews(){
		initActionBarView();
		// This default means the adapter gets an empty list, not null, when the caller passes no
		// extra.
		mHolderIdList = new ArrayList<String>();
		if (getIntent().hasExtra(INTENT_DATA_ARRAY_LIST_HOLDER_ID)){
			mHolderIdList = getIntent().getExtras().getStringArrayList(INTENT_DATA_ARRAY_LIST_HOLDER_ID);
		}
		mHolderAdapter = new ChangeGroupHolderAdapter(this, mHolderIdList);
		ListView listView = (ListView)findViewById(R.id.change_group_holder_list_view);
		listView.setAdapter(mHolderAdapter);
		initItemOnClick(listView);
	}
	private void initItemOnClick(ListView listView){
		AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The click position indexes mHolderIdList directly, so the adapter must list ids
				// in the same order as this list.
				intent.putExtra(INTENT_DATA_ARRAY_LIST_HOLDER_ID, mHolderIdList.get(position));
				// The left button finishes without a result, so the caller then sees
				// RESULT_CANCELED.
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		listView.setOnItemClickListener(onClickListener);
	}
	private void initActionBarView(){
		ActionBarView actionBar = (ActionBarView)findViewById(R.id.changeGroupHolderActionBarView);
		actionBar.mTitleTextView.setText(getResources().getString(R.string.change_group_holder));	

		// INVISIBLE rather than GONE keeps the button's space, so the title's position does not
		// shift.
		actionBar.mRightButton.setVisibility(View.INVISIBLE);

		actionBar.mLeftButton.setText(getString(R.string.group));
		actionBar.mLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
