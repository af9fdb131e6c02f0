/*
 * Button whose visible label is a separate TextView laid over it in a FrameLayout. The Button
 * draws the background and takes clicks, while setTextColor makes its own text transparent so only
 * the TextView's text shows. A touch listener switches the label to the highlight color on press
 * and back to the normal color on release. setText and setTextSize write to both children so they
 * measure alike, and changeButtonType sets their horizontal padding for plain and back styles.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;

public class TextImageButton extends FrameLayout {
	private Button				mButton;
	private TextView			mTextView;
	private ColorStateList		mNormalColor;
	private ColorStateList		mHighlightColor;
	
	public enum TextImageButtonType {
		kTextImageButton_Default_Button,
		kTextImageButton_Back_Button,
	};
	
	public TextImageButton(Context context) {
		this(context, null);
	}

	public TextImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context) {
		mButton = new Button(context);
		// Added first, so the label added next is drawn above the button.
		addView(mButton);
		
		mTextView = new TextView(context);
		addView(mTextView);
		LayoutParams textFrameParams = (LayoutParams) mTextView.getLayoutParams();
		textFrameParams.width = LayoutParams.WRAP_CONTENT;
		mTextView.setLayoutParams(textFrameParams);
		mTextView.setGravity(Gravity.CENTER);
		
		changeButtonType(TextImageButtonType.kTextImageButton_Default_Button);
		
		mButton.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    		mTextView.setTextColor(mHighlightColor);
		    	}
		    	else if (event.getAction() == MotionEvent.ACTION_UP) {
		    		mTextView.setTextColor(mNormalColor);
		    	}
		        // Returning false lets the button still handle the touch, so its pressed state and
		        // click listener keep working.
		        return false;
		    }
		});
	}
	
	public void setText(String text) {
		mButton.setText(text);
		mTextView.setText(text);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable bg) {
		// Only the inner button gets the background; the frame itself draws none.
		mButton.setBackgroundDrawable(bg);
	}
	
	public void setTextSize(float size) {
		mButton.setTextSize(size);
		mTextView.setTextSize(size);
	}
	
	public void setTextColor(ColorStateList colors) {
		// The label returns to this color on ACTION_UP.
		mNormalColor = colors;
		mTextView.setTextColor(colors);
		// Hides the button's copy of the text, leaving the overlaid TextView to show it.
		mButton.setTextColor(getResources().getColorStateList(R.color.transparent));
	}
	
	public void setTextHighlightColor(ColorStateList colors) {
		mHighlightColor = colors;
	}
	
	public void setOnClickListener(OnClickListener l) {
		// Clicks are delivered by the inner Button, not by the frame.
		mButton.setOnClickListener(l);
	}
	
	public void changeButtonType(TextImageButtonType type) {
		switch (type) {
		// 14 dp on both sides of both children, so the label sits where the button's own text
		// would.
		case kTextImageButton_Default_Button:
			mButton.setPadding((int)UIUtilities.getPixelValue(getContext(), 14), mButton.getPaddingTop(), 
					(int)UIUtilities.getPixelValue(getContext(), 14), mButton.getPaddingBottom());
			
			mTextView.setPadding((int)UIUtilities.getPixelValue(getContext(), 14), mTextView.getPaddingTop(), 
					(int)UIUtilities.getPixelValue(getContext(), 14), mTextView.getPaddingBottom());
			break;
			
		// The back style pads the left with 20 dp on the button and 28 dp on the label, which
		// shifts the label 8 dp further right than the button's text.
		case kTextImageButton_Back_Button:
			mButton.setPadding((int)UIUtilities.getPixelValue(getContext(), 20), mButton.getPaddingTop(), 
					(int)UIUtilities.getPixelValue(getContext(), 14), mButton.getPaddingBottom());
			
			mTextView.setPadding((int)UIUtilities.getPixelValue(getContext(), 28), mTextView.getPaddingTop(), 
					(int)UIUtilities.getPixelValue(getContext(), 14), mTextView.getPaddingBottom());
			break;
			
		default:
			break;
		}
	}
}
