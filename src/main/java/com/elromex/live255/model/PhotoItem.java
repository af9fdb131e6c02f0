/*
 * Serializable value holder for a photo URL and two int ids, set and read through plain accessors.
 */
package com.elromex.live255.model;

import java.io.Serializable;

public class PhotoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mPhotoUrl;
	private int mPId;
	private int mMId;

	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPId(int pid) {
		mPId = pid;
	}

	public int getPId() {
		return mPId;
	}

	public void setMId(int mid) {
		mMId = mid;
	}

	public int getMId() {
		return mMId;
	}
}
