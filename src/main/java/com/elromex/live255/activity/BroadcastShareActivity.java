/*
 * Shows a grid of share targets for one broadcast passed in the launching intent, and closes on
 * cancel or as soon as it stops. A local receiver for "WeiXinShareResultData" is registered in
 * onCreate before the layout is inflated and unregistered in onDestroy, so it stays registered for
 * the activity's whole life.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.BroadcastShareViewAdapter;
import com.elromex.live255.model.PLTBroadcast;

public class BroadcastShareActivity extends Activity {

	public static final String PUBLISH_VIDEO_ITEM = "com.elromex.live255.PUBLISH_VIDEO_ITEM";
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("WeiXinShareResultData"));
		
		this.setContentView(R.layout.broadcast_share_view);
		this.setUpViews();
	}
	
	private void setUpViews()
	{
		this.initGridView();
		this.setOnClickListenerToCancelButton();
	}
	
	private void initGridView()
	{
		GridView gridView = (GridView)this.findViewById(R.id.broadcast_share_view);
		
		// Without the broadcast extra the grid gets no adapter and stays empty.
		if(this.getIntent().hasExtra(PUBLISH_VIDEO_ITEM) == true )
		{
			BroadcastShareViewAdapter adapter = new BroadcastShareViewAdapter(this,
					(PLTBroadcast)this.getIntent().getSerializableExtra(PUBLISH_VIDEO_ITEM));
			
			gridView.setAdapter(adapter);	
		}
	}
	
	private void setOnClickListenerToCancelButton()
	{
		this.findViewById(R.id.broadcast_share_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				BroadcastShareActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Finishing in onStop means that once the activity is fully hidden, for example by another
		// app opened to share, it is closed instead of being kept on the back stack.
		this.finish();
	}

	@Override
	public void onDestroy(){
		// Pairs with the registration in onCreate and runs before super.onDestroy.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
