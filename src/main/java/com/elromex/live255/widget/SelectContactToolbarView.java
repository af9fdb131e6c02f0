/*
 * Horizontal toolbar that shows selected contacts as a scrollable row of avatars followed by a
 * done button. The strip takes the leftover width through weight 1, and the button sits at the
 * end, both centred vertically. displayAvatar rebuilds the strip from
 * SelectContactToolbarCallback: each avatar is the callback's bitmap or a default image chosen by
 * user id, and tapping one removes it and reports its index. A reused placeholder image closes the
 * row. setCallback must run before displayAvatar or any done tap, since both call the callback
 * directly.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elromex.live255.R;
import com.elromex.live255.utils.ImageUtil;

public class SelectContactToolbarView extends LinearLayout {
	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout		 mAvatarLinearLayout;
	private Button 				 mDoneButton;
	private ImageView 			 mLastAvatarImageView; 
	
	private SelectContactToolbarCallback mCallback;
	
	public interface SelectContactToolbarCallback {
		int avatarCount();
		int avatarUserId(int index);
		Bitmap avatarImage(int index);
		void removeAvatar(int index);
		void touchDoneButton();
	}
	
	public SelectContactToolbarView(Context context) {
		this(context, null);
	}
	
	public SelectContactToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHorizontalScrollView = new HorizontalScrollView(context);
		addView(mHorizontalScrollView);
		// The params are read after addView because the LinearLayout creates them when the view is
		// added.
		LayoutParams scrollViewParams = (LayoutParams) mHorizontalScrollView.getLayoutParams();
		scrollViewParams.width = LayoutParams.MATCH_PARENT;
		scrollViewParams.height = LayoutParams.WRAP_CONTENT;
		scrollViewParams.weight = 1;
		scrollViewParams.gravity = Gravity.CENTER_VERTICAL;
		mHorizontalScrollView.setLayoutParams(scrollViewParams);
		
		mDoneButton = new Button(context);
		mDoneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_contact_toolbar_done_button));
		// Starts at zero selected, so the button stays disabled until displayAvatar reports a
		// count.
		setDoneButton(0);
		mDoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.touchDoneButton();
			}
		});
		addView(mDoneButton);
		LayoutParams doneParams = (LayoutParams) mDoneButton.getLayoutParams();
		doneParams.gravity = Gravity.CENTER_VERTICAL;
		mDoneButton.setLayoutParams(doneParams);
		
		mAvatarLinearLayout = new LinearLayout(context);
		mHorizontalScrollView.addView(mAvatarLinearLayout);
		
		// Created once and appended at the end of every rebuild.
		mLastAvatarImageView = new ImageView(context);
		mLastAvatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.user_contact_select_contact_toolbar_avatar));
	}
	
	private void setDoneButton(int selectContactNum) {
		// The label is the ok string followed by the count in brackets, so 3 selected gives ok[3];
		// a count of zero disables the button.
		String text = getContext().getString(R.string.ok) + "[" + selectContactNum + "]";
		mDoneButton.setText(text);
		mDoneButton.setEnabled(selectContactNum > 0);
	}
	
	public void setCallback(SelectContactToolbarCallback cb) {
		mCallback = cb;
	}
	
	public void displayAvatar() {
		// Clearing first also detaches the reused placeholder, which must have no parent before it
		// is added again.
		mAvatarLinearLayout.removeAllViews();
		
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts 40 density-independent pixels to pixels: a density of 2.0 gives 80, and a
		// non-positive density leaves 40.
		int imgViewSize = 40;
		if (scale > 0) {
			imgViewSize = (int) (imgViewSize * scale);
		}
		
		int avatarCount = mCallback.avatarCount();
		setDoneButton(avatarCount);
		for (int i=0; i<avatarCount; i++) {
			// The index is fixed when the strip is built. Removing a view does not renumber the
			// others or update the done count until displayAvatar runs again.
			final int index = i;
			
			Bitmap img = mCallback.avatarImage(i);
			final ImageView imgView = new ImageView(getContext());
			imgView.setBackgroundResource(R.color.backgroundColor6);
			if (img != null) {
				imgView.setImageBitmap(img);
			}
			else {
				imgView.setImageResource(ImageUtil.getDefaultAvatarImageResId(mCallback.avatarUserId(i)));
			}
			mAvatarLinearLayout.addView(imgView);
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAvatarLinearLayout.removeView(imgView);
					mCallback.removeAvatar(index);
				}
			});
			
			LayoutParams imgViewParams = (LayoutParams) imgView.getLayoutParams();
			imgViewParams.gravity = Gravity.CENTER_VERTICAL;
			imgViewParams.width = imgViewSize;
			imgViewParams.height = imgViewSize;
			// These margins are raw pixels, unlike the density-scaled size.
			imgViewParams.leftMargin = 4;
			imgViewParams.rightMargin = 4;
			imgView.setLayoutParams(imgViewParams);
		}
		
		mAvatarLinearLayout.addView(mLastAvatarImageView);
		LayoutParams lastImgViewParams = (LayoutParams) mLastAvatarImageView.getLayoutParams();
		lastImgViewParams.gravity = Gravity.CENTER_VERTICAL;
		lastImgViewParams.width = imgViewSize;
		lastImgViewParams.height = imgViewSize;
		lastImgViewParams.leftMargin = 4;
		lastImgViewParams.rightMargin = 4;
		mLastAvatarImageView.setLayoutParams(lastImgViewParams);
	}
}
