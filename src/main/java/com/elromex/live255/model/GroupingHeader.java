/*
 * Header row that holds only a string resource id for its label.
 */
package com.elromex.live255.model;

public class GroupingHeader {

	int mStringResId;
	
	public GroupingHeader(int stringResId) {
		mStringResId = stringResId;
	}

	public int getStringResId() {
		return mStringResId;
	}
}
