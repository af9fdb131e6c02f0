/*
 * Lays out one equally weighted TextView per string passed to showIndexList and turns touches into
 * index selections. A press or drag finds the label under the touch's y position and reports that
 * label's first character, but only when it differs from the last one reported. Lifting the finger
 * resets the selection so the same character can be reported on the next touch.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elromex.live255.R;

import java.util.List;

public class ContactIndexerView extends LinearLayout {
	private IndexerListener mIndexerListener;
	/**
	 * A value of 0 means nothing has been selected in the current gesture.
	 */
	private char mSelectedIndexChar;

	public ContactIndexerView(Context context) {
		this(context, null);
	}

	public ContactIndexerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContactIndexerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static interface IndexerListener {
		void onIndexCharSelected(char indexChar);
	}

	public void setListener(IndexerListener listener) {
		mIndexerListener = listener;
	}

	private void addIndexText(String text) {
		TextView t = new TextView(getContext());
		addView(t);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Zero height with weight 1 shares the height equally among the labels when the layout is
		// vertical.
		lp.height = 0;
		lp.weight = 1.0f;
		t.setLayoutParams(lp);
		t.setGravity(Gravity.CENTER);
		t.setText(text);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		t.setTextColor(this.getResources().getColorStateList(
				R.color.color_4b8ff9a10));
		t.setSingleLine();
		t.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void showIndexList(List<String> indexList) {
		mSelectedIndexChar = 0;
		this.removeAllViews();
		for (String index : indexList) {
			addIndexText(index);
		}
	}

	private TextView findTouchPointTextView(float x, float y) {
		for (int i = 0; i < this.getChildCount(); ++i) {
			View v = this.getChildAt(i);
			if (v instanceof TextView) {
				float startY = v.getY();
				float endY = startY + (float) v.getHeight();
				// Only y is tested and x is ignored. The start is inclusive and the end exclusive,
				// so a y value on a boundary belongs to the lower label.
				if (y >= startY && y < endY) {
					return (TextView) v;
				}
			}
		}

		return null;
	}

	private void onTouchIndexChar(float x, float y) {
		TextView tv = findTouchPointTextView(x, y);
		if (tv != null) {
			String text = (String) tv.getText();
			if (!TextUtils.isEmpty(text)) {
				char c = text.charAt(0);
				// Dragging within one label therefore notifies the listener only once.
				if (c != mSelectedIndexChar) {
					mSelectedIndexChar = c;
					if (null != mIndexerListener) {
						mIndexerListener.onIndexCharSelected(mSelectedIndexChar);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			this.onTouchIndexChar(event.getX(), event.getY());
		} else if (action == MotionEvent.ACTION_MOVE) {
			this.onTouchIndexChar(event.getX(), event.getY());
		} else if (action == MotionEvent.ACTION_UP) {
			mSelectedIndexChar = 0;
		}

		// Returning true for every event keeps the whole gesture coming to this view.
		return true;
	}
}
