/*
 * Fills a custom action bar from an attached ActionBarConfigurer and reports changes and clicks
 * through LocalBroadcastManager. getInstance fetches the object by name from the application
 * context's getSystemService, so the application must hand it out under ACTION_BAR_SERVICE. attach
 * stores the configurer and broadcasts ACTION_BAR_UPDATED. configureActionBar then rebuilds the
 * left button, right button and title inside a given view from that configurer, so attach must
 * come first.
 */
package com.elromex.live255.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.fragment.ActionBarConfigurer;

public class ActionBarService {
	public final static String ACTION_BAR_SERVICE = "com.elromex.android.service.actionBarService";
	public final static String ACTION_BAR_UPDATED = "com.elromex.android.service.action_bar_updated";
	public final static String ACTION_BAR_CLICK = "com.elromex.android.service.action_bar_clicked";
	public final static String ACTION_BAR_BACK_CLICK = "com.elromex.android.service.action_bar_back_clicked";
	public final static String ACTION_BAR_REFRESH_CLICK = "com.elromex.android.service.action_bar_refresh_clicked";
	private Context mContext;
	private ActionBarConfigurer mConfigurer;

	public ActionBarService(Context context) {
		mContext = context;
	}

	public static ActionBarService getInstance(Context context) {
		// Throws IllegalStateException rather than returning null when the application does not
		// supply the object.
		ActionBarService service = (ActionBarService)context.getApplicationContext().getSystemService(ACTION_BAR_SERVICE);
		if (service == null) {
			throw new IllegalStateException("ActionBarService not available");
		}
		return service;
	}

	private void actionBarChanged() {
		LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(mContext);
		Intent intent = new Intent(ACTION_BAR_UPDATED);
		// sendBroadcastSync runs the registered receivers before returning, so listeners react
		// inside attach.
		localBroadcaster.sendBroadcastSync(intent);
	}

	public void attach(ActionBarConfigurer configurer) {
		mConfigurer = configurer;
		actionBarChanged();
	}

	public void setIsLoading(boolean isLoading) {
	}

	public void configureActionBar(View contentView) {
		// The listener is replaced on every call and broadcasts ACTION_BAR_CLICK for a tap
		// anywhere on the bar view.
		contentView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent intent = new Intent(ACTION_BAR_CLICK);
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				broadcastManager.sendBroadcastSync(intent);
			}
		});				

		LayoutInflater inflater = LayoutInflater.from(contentView.getContext());

		//leftbutton
		ViewGroup leftButtonContainer = (ViewGroup)contentView.findViewById(R.id.action_bar_left_button_container);
		// Each slot is emptied first so reconfiguring the same view does not stack old buttons; a
		// null from the configurer leaves the slot empty.
		leftButtonContainer.removeAllViews();
		View leftButton = mConfigurer.getLeftButton(inflater, leftButtonContainer);
		if (leftButton != null) {
			leftButtonContainer.addView(leftButton);
		}

		//right button
		FrameLayout rightButtonContainer = (FrameLayout)contentView.findViewById(R.id.action_bar_right_button_container);
		rightButtonContainer.removeAllViews();
		View rightButton = mConfigurer.getRightButton(inflater, rightButtonContainer);
		if (rightButton != null) {
			rightButtonContainer.addView(rightButton);
		}

		//title views
		ViewGroup customTitleContainer = (ViewGroup)contentView.findViewById(R.id.action_bar_textview_custom_title_container);
		customTitleContainer.removeAllViews();
		View customTextView = mConfigurer.getCustomTitleView(inflater, customTitleContainer);
		// Both title views have their visibility set in each branch, because the same view may
		// earlier have been configured the other way.
		if (customTextView == null) {
			customTitleContainer.setVisibility(View.GONE);
			TextView title = (TextView)contentView.findViewById(R.id.action_bar_textview_title);
			title.setText(mConfigurer.getTitle(title));
			title.setVisibility(View.VISIBLE);
		} else {
			customTitleContainer.setVisibility(View.VISIBLE);
			View title = contentView.findViewById(R.id.action_bar_textview_title);
			title.setVisibility(View.GONE);
			customTitleContainer.addView(customTextView);
			customTextView.setVisibility(View.VISIBLE);
		}
	}
}
