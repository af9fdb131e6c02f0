/*
 * Holds one video's metadata and moves it between a JSON response, a Parcel and a Bundle. The JSON
 * constructor maps server keys into fields, deriving the play and thumbnail URLs from one raw
 * "play_url". writeToParcel and the Parcel constructor carry every field in one fixed order.
 * toBundle and valueOf carry only ten fields under the Keys names. toString lists field values by
 * reflection.
 */
package com.elromex.live255.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class VideoItem implements Parcelable {
	/**
	 * Names used both as JSON keys in the constructor and as Bundle keys in toBundle and valueOf,
	 * so the two Bundle methods agree. Some JSON keys, such as "status" and "play_url", are
	 * written inline instead.
	 */
	private static final class Keys {
		private static final String CHANNEL = "channel";

		private static final String USER_ID = "owner_id";
		private static final String VIDEO_ID = "_id";
		private static final String WEB_URL = "web_url";
		private static final String PUBLIC = "public";

		private static final String TITLE = "title";

		private static final String WATCH_COUNT = "watcher_counter";
		private static final String COMMENT_COUNT = "comment_counter";
		private static final String LIKE_COUNT = "liker_counter";

		private static final String ORIENTATION = "orientation";
	}

	private int mUserId;
	private String mUserScreenName;
	private int mVideoId;
	private boolean mIsPublicVideo;
	private boolean mVideoIsHidden;
	private String mTitle;
	private String mChannel;
	private String mPlayUrl;
	private String mWebPlayUrl;
	private String mThumbnailUrl;
	private String mOwnerAvatarUrl;
	private String mLocation;
	private int mPublishUtc;
	private int mWatchCount;
	private boolean mLiked;
	private int mLikeCount;
	private int mCommentCount;
	private int mRotationDegree;
	/**
	 * -1 marks a duration that was never set. The JSON constructor and valueOf do not assign it,
	 * so it stays -1 unless setDuration is called or a Parcel supplies a value.
	 */
	private int mDuration = -1;

	/**
	 * Used by valueOf. Every field keeps its Java default (0, false or null) except mDuration,
	 * which starts at -1.
	 */
	public VideoItem() {

	}

	/**
	 * Required by Parcelable to rebuild instances, and arrays of them, from a Parcel through the
	 * Parcel constructor.
	 */
	public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
		@Override
		public VideoItem createFromParcel(Parcel source) {
			return new VideoItem(source);
		}

		@Override
		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with booleans stored as ints
	 * where 1 means true. Reordering or adding a field in one method without the other shifts
	 * every later value.
	 */
	public VideoItem(Parcel source) {
		mUserId = source.readInt();
		mUserScreenName = source.readString();

		mVideoId = source.readInt();
		mIsPublicVideo = (source.readInt() == 1);
		mVideoIsHidden = (source.readInt() == 1);

		mTitle = source.readString();
		mChannel = source.readString();
		mPlayUrl = source.readString();
		mWebPlayUrl = source.readString();
		mThumbnailUrl = source.readString();
		mOwnerAvatarUrl = source.readString();
		mLocation = source.readString();

		mPublishUtc = source.readInt();
		mWatchCount = source.readInt();
		mLiked = (source.readInt() == 1);
		mLikeCount = source.readInt();
		mCommentCount = source.readInt();

		mRotationDegree = source.readInt();
		mDuration = source.readInt();
	}

	public VideoItem(JSONObject jsonData) {
		mVideoId = Json.getInteger(jsonData, VideoItem.Keys.VIDEO_ID);
		mUserId = Json.getInteger(jsonData, VideoItem.Keys.USER_ID);
		Boolean isPublic = Json.getBoolean(jsonData, VideoItem.Keys.PUBLIC);
		// An absent, null or false "public" value gives false, so only an explicit true makes the
		// video public.
		mIsPublicVideo = (isPublic != null && isPublic == true);
		String status = Json.getString(jsonData, "status");
		// The video is hidden only when "status" is exactly "hidden". A missing status or any
		// other value leaves it visible.
		mVideoIsHidden = (status != null && status.equals("hidden"));
		mUserScreenName = Json.getString(jsonData, "owner_screen_name");

		mTitle = Json.getString(jsonData, VideoItem.Keys.TITLE);
		mChannel = Json.getString(jsonData, VideoItem.Keys.CHANNEL);

		mPublishUtc = Json.getInteger(jsonData, "publish_utc_ts");

		// Only the city name is kept from the location.
		JSONObject geo = Json.getJSONObject(jsonData, "geo");
		// When the JSON has no "geo" object, mLocation stays null.
		if (geo != null) {
			mLocation = Json.getString(jsonData, "city_name");
		}

		mWatchCount = Json.getInteger(jsonData, VideoItem.Keys.WATCH_COUNT);
		Boolean liked = Json.getBoolean(jsonData, "liked");
		mLiked = (liked != null && liked.booleanValue() == true);
		mLikeCount = Json.getInteger(jsonData, VideoItem.Keys.LIKE_COUNT);
		mCommentCount = Json.getInteger(jsonData, VideoItem.Keys.COMMENT_COUNT);

		// The raw "play_url" is not stored. Both the play URL and the thumbnail URL are computed
		// from it by TimelineUtils.
		String playUrl = Json.getString(jsonData, "play_url");
		mPlayUrl = TimelineUtils.makePlayUrl(playUrl);
		mThumbnailUrl = TimelineUtils.makeThumbnailUrl(playUrl);

		mWebPlayUrl = Json.getString(jsonData, VideoItem.Keys.WEB_URL);

		String ownerAvatarUrl = Json.getString(jsonData, "owner_avatar_url");
		// A literal "None" is turned into null, so callers only have to check for null to find a
		// missing avatar.
		if (ownerAvatarUrl != null && ownerAvatarUrl.equals("None"))
			ownerAvatarUrl = null;
		mOwnerAvatarUrl = ownerAvatarUrl;

		Integer orientation = Json.getInteger(jsonData, VideoItem.Keys.ORIENTATION);
		// A missing orientation falls back to 0 degrees.
		mRotationDegree = orientation != null ? orientation : 0;
	}

	@Override
	public String toString() {
		// Builds a listing of every field declared in VideoItem, static ones such as CREATOR
		// included, but none from superclasses.
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName());
		result.append(" Object {");
		result.append(newLine);

		// determine fields declared in this class only (no fields of superclass)
		Field[] fields = this.getClass().getDeclaredFields();

		// print field names paired with their values
		for (Field field : fields) {
			result.append("  ");
			// If a value cannot be read, the exception is printed to standard output and the entry
			// keeps its name with no value after the colon.
			try {
				result.append(field.getName());
				result.append(": ");
				// requires access to private field:
				result.append(field.get(this));
			} catch (IllegalAccessException ex) {
				System.out.println(ex);
			}
			result.append(newLine);
		}
		result.append("}");

		return result.toString();
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int val) {
		mUserId = val;
	}

	public String getUserScreenName() {
		return mUserScreenName;
	}

	public void setUserScreenName(String val) {
		mUserScreenName = val;
	}

	public int getVideoId() {
		return mVideoId;
	}

	public void setVideoId(int val) {
		mVideoId = val;
	}

	public boolean getIsPublicVideo() {
		return mIsPublicVideo;
	}

	public void setIsPublicVideo(boolean val) {
		mIsPublicVideo = val;
	}

	public boolean getVideoIsHidden() {
		return mVideoIsHidden;
	}

	public void setVideoIsHidden(boolean val) {
		mVideoIsHidden = val;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String val) {
		mTitle = val;
	}

	public String getChannel() {
		return mChannel;
	}

	public void setChannel(String val) {
		mChannel = val;
	}

	public String getPlayUrl() {
		return mPlayUrl;
	}

	public void setPlayUrl(String val) {
		mPlayUrl = val;
	}

	public String getWebPlayUrl() {
		return mWebPlayUrl;
	}

	public void setWebPlayUrl(String val) {
		mWebPlayUrl = val;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String val) {
		mThumbnailUrl = val;
	}

	public String getOwnerAvatarUrl() {
		return mOwnerAvatarUrl;
	}

	public void setOwnerAvatarUrl(String val) {
		mOwnerAvatarUrl = val;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String val) {
		mLocation = val;
	}

	public int getPublishUtc() {
		return mPublishUtc;
	}

	public void setPublishUtc(int val) {
		mPublishUtc = val;
	}

	public int getWatchesCount() {
		return mWatchCount;
	}

	public void setWatchesCount(int val) {
		mWatchCount = val;
	}

	public boolean getLiked() {
		return mLiked;
	}

	public void setLiked(boolean val) {
		mLiked = val;
	}

	public int getLikesCount() {
		return mLikeCount;
	}

	public void setLikesCount(int val) {
		mLikeCount = val;
	}

	public int getCommentsCount() {
		return mCommentCount;
	}

	public void setCommentsCount(int val) {
		mCommentCount = val;
	}

	public int getRotationDegree() {
		return mRotationDegree;
	}

	public void setRotationDegree(int val) {
		mRotationDegree = val;
	}

	/**
	 * @return the duration, or -1 if it has not been set
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * Stores only ten fields: video id, user id, public flag, title, channel, the three counters,
	 * web URL and orientation. Screen name, hidden flag, play, thumbnail and avatar URLs,
	 * location, publish time, liked and duration are dropped.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt(VideoItem.Keys.VIDEO_ID, mVideoId);
		b.putInt(VideoItem.Keys.USER_ID, mUserId);
		b.putBoolean(VideoItem.Keys.PUBLIC, mIsPublicVideo);
		b.putString(VideoItem.Keys.TITLE, mTitle);
		b.putString(VideoItem.Keys.CHANNEL, mChannel);
		b.putInt(VideoItem.Keys.WATCH_COUNT, mWatchCount);
		b.putInt(VideoItem.Keys.LIKE_COUNT, mLikeCount);
		b.putInt(VideoItem.Keys.COMMENT_COUNT, mCommentCount);
		b.putString(VideoItem.Keys.WEB_URL, mWebPlayUrl);

		b.putInt(VideoItem.Keys.ORIENTATION, mRotationDegree);

		return b;
	}

	public void setDuration(int val) {
		mDuration = val;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mUserId);
		dest.writeString(mUserScreenName);
		dest.writeInt(mVideoId);
		dest.writeInt(mIsPublicVideo ? 1 : 0);
		dest.writeInt(mVideoIsHidden ? 1 : 0);
		dest.writeString(mTitle);
		dest.writeString(mChannel);
		dest.writeString(mPlayUrl);
		dest.writeString(mWebPlayUrl);
		dest.writeString(mThumbnailUrl);
		dest.writeString(mOwnerAvatarUrl);
		dest.writeString(mLocation);
		dest.writeInt(mPublishUtc);
		dest.writeInt(mWatchCount);
		dest.writeInt(mLiked ? 1 : 0);
		dest.writeInt(mLikeCount);
		dest.writeInt(mCommentCount);
		dest.writeInt(mRotationDegree);
		dest.writeInt(mDuration);
	}

	/**
	 * Used when restoring VideoItems from a Bundle.<br>
	 * <b>Note:</b> This method does not restore all attributes.
	 */
	public static VideoItem valueOf(Bundle b) {
		// Missing keys come back as Bundle defaults (0, false or null). Fields that toBundle does
		// not store keep their defaults, so duration reads as -1.
		VideoItem videoItem = new VideoItem();

		videoItem.setVideoId(b.getInt(VideoItem.Keys.VIDEO_ID));
		videoItem.setUserId(b.getInt(VideoItem.Keys.USER_ID));
		videoItem.setIsPublicVideo(b.getBoolean(VideoItem.Keys.PUBLIC));

		videoItem.setTitle(b.getString(VideoItem.Keys.TITLE));
		videoItem.setChannel(b.getString(VideoItem.Keys.CHANNEL));

		videoItem.setWatchesCount(b.getInt(VideoItem.Keys.WATCH_COUNT));
		videoItem.setLikesCount(b.getInt(VideoItem.Keys.LIKE_COUNT));
		videoItem.setCommentsCount(b.getInt(VideoItem.Keys.COMMENT_COUNT));

		videoItem.setWebPlayUrl(b.getString(VideoItem.Keys.WEB_URL));

		videoItem.setRotationDegree(b.getInt(VideoItem.Keys.ORIENTATION));

		return videoItem;
	}

}
