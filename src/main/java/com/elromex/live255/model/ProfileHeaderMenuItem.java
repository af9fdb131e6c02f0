package com.elromex.live255.model;

import android.graphics.Bitmap;

/**
 * Header row of a profile: avatar, name as title and a short detail line.
 */
public class ProfileHeaderMenuItem extends SimpleMenuItem {
	/**
	 * Avatar, null until loaded; setImage swaps the reference, and no copy is made.
	 */
	Bitmap mImage;

	public ProfileHeaderMenuItem(Bitmap image, CharSequence title, CharSequence detailText) {
		super(title, detailText);
		mImage = image;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}
}
