/*
 * Hosts a single ContactFragment under a simple action bar whose left button closes the activity.
 * The fragment is added only on the first creation, because after recreation the support fragment
 * manager restores the one it already had.
 */
package com.elromex.live255.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elromex.live255.R;
import com.elromex.live255.fragment.ContactFragment;
import com.elromex.live255.widget.ActionBarView;

public class ContactActivity extends FragmentActivity
{
	public static final String INTENT_CONTACT_SHORT_LIST = "com.elromex.live255.contact.short_list";
	public static final String	INTENT_CONTACT_FRIEND_ITEM_SELECTED = "com.elromex.live255.contact.friend_item_selected";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			
		this.setContentView(R.layout.activity_contact);
		this.initActionBarView();
		Fragment contactFragment = this.getSupportFragmentManager().findFragmentById(R.id.layout_container_contact);
		// A fragment is found here only when the activity is recreated, for example after a
		// rotation. Adding another one would stack a duplicate in the same container.
		if(contactFragment == null)
		{
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			
			ft.add(R.id.layout_container_contact, new ContactFragment());
			
			ft.commit();
		}
	}

	private void initActionBarView(){
		ActionBarView actionBar = (ActionBarView)this.findViewById(R.id.activity_contact_action_bar);
		
		// Hiding the right button keeps its space in the bar.
		actionBar.mRightButton.setVisibility(View.INVISIBLE);
		actionBar.mTitleTextView.setText(R.string.user_contact_friend_contact_button);
		
		actionBar.mLeftButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ContactActivity.this.finish();
			}
		});
	}
	
	/**
	 * These overrides only call the superclass, so they add no behaviour.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment){
		super.onAttachFragment(fragment);
	}
}
