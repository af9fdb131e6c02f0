/*
 * Lets the user pick a contact group from a list and returns the group id to the calling activity.
 * setupViews creates the adapter, binds the list, wires item clicks and sets up an action bar that
 * has only a close button. A tap on an item returns RESULT_OK with the group id and finishes;
 * close finishes without setting a result, so the caller gets the platform default of
 * RESULT_CANCELED.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.UserListAdapter;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TextImageButton;

public class UserListActivity extends Activity {

    private UserListAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        setContentView(R.layout.user_list_activity);
        setupViews();
    }
    
    private void setupViews() {
        mAdapter = new UserListAdapter(this);
        
        ListView listView = (ListView) findViewById(R.id.user_list_view);
        listView.setAdapter(mAdapter);
        initItemOnClick(listView);
        initActionBarView();
    }
    
    private void initItemOnClick(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onUserItemClick(position);
            }
            
        });
    }
    
    private void initActionBarView() {
        ActionBarView actionBar = (ActionBarView) findViewById(R.id.user_list_action_bar);
        actionBar.mTitleTextView.setText(getResources().getString(R.string.pick_up_contact_group));
        // INVISIBLE rather than GONE, so the button still takes up its layout space.
        actionBar.mRightButton.setVisibility(View.INVISIBLE);
        actionBar.mLeftButton.setText(getString(R.string.close));
        actionBar.mLeftButton.changeButtonType(TextImageButton.TextImageButtonType.kTextImageButton_Default_Button);
        actionBar.mLeftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_view_default_button));
        actionBar.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    
    /**
     * Expects the adapter item to be a ContactGroupItem; a null item leaves the activity open with
     * no result set.
     */
    private void onUserItemClick(int position) {
        ContactModel.ContactGroupItem groupItem = (ContactModel.ContactGroupItem) mAdapter.getItem(position);
        if (groupItem != null) {
            Intent intent = new Intent();
            // The caller reads the group id from the result intent under this key.
            intent.putExtra("com.elromex.live255.contact.select_result_group", groupItem.getGroupId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
