/*
 * Draws its drawable as a thumb that slides across the view. Touch drags the thumb, and on release
 * the half it stopped in picks on or off; it then steps toward that end, one frame at a time.
 * mPosition is the thumb offset, from 0 to the view width minus padding and drawable width, and
 * both the touch handlers and onDraw use it. mState is the logical value, and the listener hears
 * only changes made by touch.
 */
package com.elromex.live255.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SwitchButton extends ImageView implements View.OnTouchListener {

	private OnStateChangeListener mListener;

	public interface OnStateChangeListener {
		void onStateChanged(boolean state);
	}

	private int mStep = 0;

	private boolean mState;

	private int mPosition = 0;

	private boolean mStartAnimation = false;

	public SwitchButton(Context context, AttributeSet attrset) {
		super(context, attrset);
		setOnTouchListener(this);
	}

	public boolean getState() {
		return mState;
	}


	/**
	 * Changes made from code snap the thumb into place without animation and do not notify the
	 * listener.
	 */
	public void setState(boolean state) {
		if (mState != state) {
			mState = state;
			mStartAnimation = false;
			this.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int maxWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight() - this.getDrawable().getIntrinsicWidth();
		// After release, each frame moves the thumb getStep pixels (3 while mStep is 0) toward the
		// end for mState and asks for another frame. It stops once the thumb is no longer strictly
		// between the ends. When not animating, an unpressed thumb rests at the end for mState.
		if (mStartAnimation) {
			if (mPosition > 0 && mPosition < maxWidth) {
				this.invalidate();
				mPosition += mState ? getStep() : -getStep();
			}
		} else {
			if (!isPressed()) {
				mPosition = mState ? maxWidth : 0;
			}
		}

		translate(canvas, mPosition + getPaddingLeft(), getPaddingTop());
	}

	private void translate(Canvas canvas, float x, float y) {
		final Drawable drawable = getDrawable();
		final int saveCount = canvas.getSaveCount();
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int maxWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight() - this.getDrawable().getIntrinsicWidth();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartAnimation = false;
			setPressed(true);
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			mStartAnimation = true;
			trackTouchEvent(event);
			// Example: with maxWidth 60, a release at 31 means on and a release at 30 means off.
			// trackTouchEvent runs first, so the decision uses the release point.
			notifyStateChanged(mPosition > maxWidth / 2);
			setPressed(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			invalidate();
			break;
		}
		return true;
	}

	private void trackTouchEvent(MotionEvent event) {
		int maxWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight() - this.getDrawable().getIntrinsicWidth();

		int x = (int) event.getX();
		// Centers the thumb under the finger: with padding 10, drawable width 40 and a touch at
		// 50, the offset is 20. It is then clamped to 0..maxWidth.
		mPosition = (x - getPaddingLeft() - getDrawable().getIntrinsicWidth()/2);

		if (mPosition < 0) {
			mPosition = 0;
		}

		if (mPosition > maxWidth) {
			mPosition = maxWidth;
		}
		invalidate();
	}

	private void notifyStateChanged(boolean state) {
		if (mState != state) {
			mState = state;
			if (mListener != null) {
				mListener.onStateChanged(mState);
			}
		}
	}

	private int getStep() {
		return mStep == 0 ? 3 : mStep;
	}

	public void setOnStateChangedListener(OnStateChangeListener listener) {
		mListener= listener;
	}
}
