/*
 * Data for one menu row: a title, optional detail text, a disclosure flag, an int tag defaulting
 * to -1, and a position type saying whether the row sits at the top, middle or bottom of a group
 * or stands alone.
 */
package com.elromex.live255.model;

public class SimpleMenuItem {

	public static final int ITEM_POSITION_TYPE_TOP = 0;
	public static final int ITEM_POSITION_TYPE_MIDDLE = 1;
	public static final int ITEM_POSITION_TYPE_BOTTOM = 2;
	public static final int ITEM_POSITION_TYPE_STANDALONE = 3;

	CharSequence mTitle;
	CharSequence mDetailText;
	boolean mDisclosure;
	int mTag = -1;
	/**
	 * New rows count as standalone until setPositionType places them in a group.
	 */
	int mPositionType = ITEM_POSITION_TYPE_STANDALONE;

	/**
	 * The two-argument form shows the disclosure indicator by default.
	 */
	public SimpleMenuItem(CharSequence title, CharSequence detailText) {
		mTitle = title;
		mDetailText = detailText;
		mDisclosure = true;
	}
	
	public SimpleMenuItem(CharSequence title, CharSequence detailText, boolean disclosure) {
		mTitle = title;
		mDetailText = detailText;
		mDisclosure = disclosure;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public void setDisclosure(Boolean disclosure) {
		mDisclosure = disclosure;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public CharSequence getDetailText() {
		return mDetailText;
	}

	public void setDetailText(String detailText) {
		mDetailText = detailText;
	}

	public boolean isDisclosure() {
		return mDisclosure;
	}

	public void setPositionType(int type) {
		mPositionType = type;
	}

	public int getPositionType() {
		return mPositionType;
	}

	public void setTag(int tag) {
		mTag = tag;
	}

	public int getTag() {
		return mTag;
	}

}
