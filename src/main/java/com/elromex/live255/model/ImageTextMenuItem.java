package com.elromex.live255.model;

import android.graphics.Bitmap;

/**
 * Menu item with an image beside its title and detail text; the image may be null until loaded.
 */
public class ImageTextMenuItem extends SimpleMenuItem {
	/**
	 * Null until the picture is loaded; setImage swaps the reference, and no copy is made.
	 */
	Bitmap mImage;

	public ImageTextMenuItem(Bitmap image, CharSequence title, CharSequence detailText) {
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
