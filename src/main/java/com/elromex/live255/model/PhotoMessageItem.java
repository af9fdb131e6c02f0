/*
 * Exposes a picture message's media for display. URL and pixel size come from the wrapped
 * message's PLTMedia, and thumbnail size and URL are derived through TimelineUtils with a width of
 * 114 and a maximum height of 228.
 */
package com.elromex.live255.model;

import android.graphics.Point;

import com.elromex.live255.utils.TimelineUtils;

public class PhotoMessageItem extends BaseMessageItem {

	public PhotoMessageItem(PLTMessage pltMessage) {
		super(pltMessage);
	}

	private static int suggestWidth = 114;

	private static int suggestMaxHeight = 228;

	public void setImageUrl(String imageUrl) {
		// Writes through to the wrapped message's media object rather than to this item.
		mPLTMessage.getMedia().setSource(imageUrl);
	}

	public String getImageUrl() {
		return mPLTMessage.getMedia().getSource();
	}

	public int getWidth() {
		return mPLTMessage.getMedia().getWidth();
	}

	public int getHeight() {
		return mPLTMessage.getMedia().getHeight();
	}

	public Point getThumbnailSize() {
		return TimelineUtils.thumbnailSize(getWidth(), getHeight(),
				suggestWidth, suggestMaxHeight);
	}

	public String getThumbnailUrl() {
		String url = getImageUrl();
		// Insert the thumbnail size string before the file extension.
		String suffix = url.substring(url.lastIndexOf('.') + 1, url.length());
		// For "a/b.jpg" the parts are "a/b" and "jpg", and the size string is placed between them.
		String preSuffix = url.substring(0, url.lastIndexOf('.'));
		return preSuffix
				+ TimelineUtils.thumbnailSizeString(getWidth(), getHeight(),
						suggestWidth, suggestMaxHeight) + '.' + suffix;
	}

}
