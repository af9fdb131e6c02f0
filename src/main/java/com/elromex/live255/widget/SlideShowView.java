/*
 * A LinearLayout holding one ImageView that fills it and center-crops its picture; callers set the
 * image through the public mImageView field.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SlideShowView extends LinearLayout {
	public ImageView	mImageView;
	
	public SlideShowView(Context context) {
		this(context, null);
	}
	
	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context) {
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
