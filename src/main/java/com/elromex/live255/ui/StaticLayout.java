/*
 * Places children left to right and starts a new row when the next child would pass the available
 * width. onMeasure and onLayout walk the children in the same order with the same wrap test and
 * per-child spacing: the first computes the total height, and the second places each child at its
 * measured size.
 */
package com.elromex.live255.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout that wraps children onto new lines, with per-child line and
 * word spacing taken from its LayoutParams.
 */
public class StaticLayout extends ViewGroup {

	/**
	 * Holds the tallest child seen in the current measure pass and is reset when each measure
	 * starts; layout tracks the same running maximum, so both passes advance lines alike.
	 */
	private int mLineHeight = 0;

	public StaticLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaticLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
				- getPaddingRight();

		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();

		mLineHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// UNSPECIFIED lets each child report its natural size, so a child wider than a row is
			// not shrunk to fit.
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// Example with left padding 0, content width 100, word spacing 5 and three children 40
			// wide: x goes 0, 45, 90, and the third wraps because 90 + 40 exceeds 100. The
			// vertical gap comes from the child that starts the new row.
			if (xPos + childWidth > width) {
				xPos = getPaddingLeft();
				yPos += mLineHeight + lp.getLineSpacing();
			}

			mLineHeight = Math.max(mLineHeight, childHeight);
			xPos += childWidth + lp.getWordSpacing();
		}

		// The height is the top of the last row plus the tallest child seen so far.
		setMeasuredDimension(width, yPos + mLineHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();

		// Here the wrap limit is the full width taken from the layout bounds.
		int width = r - l;

		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (xPos + childWidth > width) {
				xPos = getPaddingLeft();
				yPos += lineHeight + lp.getLineSpacing();
			}

			lineHeight = Math.max(lineHeight, childHeight);
			child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
			xPos += childWidth + lp.getWordSpacing();
		}
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Copies only width and height, so both spacings start at 0. Because checkLayoutParams
		// rejects other types, the framework converts foreign params through this method, which
		// keeps the casts in measure and layout valid.
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		private int mLineSpacing;
		private int mWordSpacing;

		public LayoutParams(int lineHeight, int wordSpacing) {
			super(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mLineSpacing = lineHeight;
			mWordSpacing = wordSpacing;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public int getLineSpacing() {
			return mLineSpacing;
		}

		public int getWordSpacing() {
			return mWordSpacing;
		}
	}

}
