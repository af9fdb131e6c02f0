/*
 * Presents a message's media as a video: every getter and setter except the thumbnail size methods
 * reads or writes through mPLTMessage.getMedia(), so no video data is copied into this object.
 * Thumbnail width is fixed at 114. Thumbnail height depends on the media orientation.
 */
package com.elromex.live255.model;

public class VideoMessageItem extends BaseMessageItem {
	private static int thumbnailWidth = 114;
	private static int thumbnailHeight = 86;
	private static int thumbnailPortaitHeight = 152;
	public static int InvalidTime = -1;

	public boolean mIsPlaying;

	public VideoMessageItem(PLTMessage pltMessage) {
		super(pltMessage);
	}

	public void setPlayUrl(String playUrl) {
		mPLTMessage.getMedia().setSource(playUrl);
	}

	public String getPlayUrl() {
		return mPLTMessage.getMedia().getSource();
	}

	public void setPublishUrl(String publishUrl) {
		mPLTMessage.getMedia().setPublishUrl(publishUrl);
	}

	public String getPublishUrl() {
		return mPLTMessage.getMedia().getPublishUrl();
	}

	public void setDuration(int duration) {
		mPLTMessage.getMedia().setDuration(duration);
	}

	public int getDuration() {
		return mPLTMessage.getMedia().getDuration();
	}

	public String getThumbnailUrl() {
		return mPLTMessage.getMedia().getPictureUrl();
	}

	public void setRotationDegree(int rotationDegree) {
		mPLTMessage.getMedia().setOrientation(rotationDegree);
	}

	public int getRotationDegree() {
		return mPLTMessage.getMedia().getOrientation();
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	public int getThumbnailHeight() {
		// A rotation of 90 or 270 means a portrait thumbnail and gives height 152. Any other
		// value, for example 0 or 180, gives 86.
		if (getRotationDegree() == 90 || getRotationDegree() == 270) {
			return thumbnailPortaitHeight;
		}

		return thumbnailHeight;
	}
}
