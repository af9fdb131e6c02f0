/*
 * Describes one media item (audio, video or picture) attached to a target id and sequence number.
 * It holds the owner, size, orientation, location and publish fields. It is filled from server
 * JSON, where the "url_r" path becomes a play URL and a picture URL depending on the type, or
 * returned by the native lookup, after which findMedia stamps the keys onto it. save and remove
 * pass those keys to native code, and save does nothing for type None. It implements Serializable
 * directly and keeps its own object id.
 */
package com.elromex.live255.model;

import android.annotation.SuppressLint;

import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTMedia implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Short codes read from JSON "mtype". The empty string maps to None.
	 */
	public static enum PLTMediaType {
		None(""),
		Audio("a"),
	    Video("v"),
	    Picture("p");
		
		private final String apiValue;
		
		private PLTMediaType(String v) {
			this.apiValue = v;
		}
		
		/**
		 * Requires an exact, case-sensitive code match. Null or an unknown code throws
		 * IllegalArgumentException instead of returning None.
		 */
		public static PLTMediaType valueOfApiKey(String val) {
			if (val == null) {
				throw new IllegalArgumentException();
			}
			for (PLTMediaType type : values()) {
				if (type.apiValue.equals(val)) {
					return type;
				}
			}
			throw new IllegalArgumentException("unknown type value: " + val);
		}
	}
	
	private int mTargetId;
	
	private int mSequenceNumber;
	
	private int mObjectId;
	
	private String mName;
	
	private String mLink;
	
	private String mSource;
	
	private PLTMediaType mType;
	
	private int mOwnerId;
	
	private String mPictureUrl;
	
	private int mWidth;

	private int mHeight;
	
	private int mOrientation;
	
	private int mDuration;
	
	private PLTUser mCachedOwner;
	
	private String mPublishUrl;
	
	private String mPublishKey;
	
	private Date mCreatedAt;
	
	private Date mModifiedAt;
	
	private String mLatitude;
	
	private String mLongitude;
	
	private String mLocation;
	
	/**
	 * Copies the lookup keys onto the found object so that later save or remove calls use the same
	 * pair. A null result is returned as is.
	 */
	public static PLTMedia findMedia(int targetId, int sequenceNumber) {
		PLTMedia media = nativeFindMedia(targetId, sequenceNumber);
		if (media != null) {
			media.mTargetId = targetId;
			media.mSequenceNumber = sequenceNumber;
		}
		return media;
	}
	
	/**
	 * A None-typed placeholder, which save declines to store.
	 */
	public static PLTMedia emptyMedia() {
		PLTMedia media = new PLTMedia();
		media.setType(PLTMediaType.None);
		return media;
	}
	
	public PLTMedia() {
		mCreatedAt = new Date(0);
		mModifiedAt = new Date(0);
	}
	
	public int getObjectId() {
		return mObjectId;
	}
	
	public void setObjectId(int v) {
		mObjectId = v;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getLink() {
		return mLink;
	}
	
	public void setLink(String link) {
		mLink = link;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public void setSource(String source) {
		mSource = source;
	}
	
	public PLTMediaType getType() {
		return mType;
	}
	
	public void setType(PLTMediaType type) {
		mType = type;
	}
	
	public PLTUser getOwner() {
		if (mCachedOwner == null) {
			mCachedOwner = PLTUser.findUser(mOwnerId);
		}
		return mCachedOwner;
	}
	
	public void setOwner(PLTUser owner) {
		mCachedOwner = owner;
		mOwnerId = owner.getObjectId();
	}
	
	public String getPictureUrl() {
		return mPictureUrl;
	}
	
	public void setPictureUrl(String pictureUrl) {
		mPictureUrl = pictureUrl;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public int getOrientation() {
		return mOrientation;
	}
	
	public void setOrientation(int orientaion) {
		mOrientation = orientaion;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public String getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(String latitude) {
		mLatitude = latitude;
	}
	
	public String getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(String longitude) {
		mLongitude = longitude;
	}
	
	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		mLocation = location;
	}
	
	public String getPublishUrl() {
		return mPublishUrl;
	}
	
	public void setPublishUrl(String publishUrl) {
		this.mPublishUrl = publishUrl;
	}
	
	public String getPublishKey() {
		return mPublishKey;
	}
	
	public void setPublishKey(String publishKey) {
		this.mPublishKey = publishKey;
	}
	
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
	
	public void setCreatedAt(long timeInMilliseconds) {
		mCreatedAt = new Date(timeInMilliseconds);
	}
	
	public Date getModifiedAt() {
		return mModifiedAt;
	}
	
	public void setModifiedAt(Date modifiedAt) {
		this.mModifiedAt = modifiedAt;
	}
	
	public void setModifiedAt(long timeInMilliseconds) {
		mModifiedAt = new Date(timeInMilliseconds);
	}
	
	/**
	 * Orientation is in degrees: 90 and 270 count as portrait, and any other value, including 0
	 * and 180, does not.
	 */
	public boolean isPortrait() {
		return (mOrientation == 90 || mOrientation == 270);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%s<%03d> name = '%s', source = '%s'", getClass().toString(), 
				getObjectId(), getName(), getSource());
	}

	/**
	 * The keys come from the caller, not the JSON. Name, link and publish key are reset to empty
	 * strings. The created and modified times are set to the current clock, not read from the
	 * JSON.
	 */
	public void setValuesFromJson(JSONObject json, int targetId, int sequenceNumber) {
		mName = "";
		mLink = "";
		String typeStr = Json.getString(json, "mtype");
		mType = PLTMediaType.valueOfApiKey(typeStr);
		String path = Json.getString(json, "url_r");
		mSource = getSourceFromPath(path, mType);
		mPictureUrl = getPictureUrlFromPath(path, mType);
		mOwnerId = Json.getInteger(json, "uid");
		PLTUser user = PLTUser.findUser(mOwnerId);
		if (user == null) {
		    user = new PLTUser();
		    user.setValuesFromJson(json);
		    user.save();
        }
		mCachedOwner = user;
		mWidth = Json.getInteger(json, "width");
		mHeight = Json.getInteger(json, "height");
		mOrientation = Json.getInteger(json, "orientation");
		// No duration is read from the JSON; every parse resets it to -1.
		mDuration = -1;
		mLatitude = Json.getString(json, "latitude");
		mLongitude = Json.getString(json, "longitude");
		// The location is the "city_name" field of the nested "geo" object.
		JSONObject geo = Json.getJSONObject(json, "geo");
		mLocation = Json.getString(geo, "city_name");
		mPublishUrl = Json.getString(json, "url_w");
		mPublishKey = "";
		mCreatedAt = new Date();
		mModifiedAt = new Date();
		mTargetId = targetId;
		mSequenceNumber = sequenceNumber;
	}
	
	/**
	 * Pictures keep the raw path. Every other type, None included, goes through makePlayUrl.
	 */
	private static String getSourceFromPath(String path, PLTMediaType type) {
		switch (type) {
		case Picture:
			break;
		default:
			path = TimelineUtils.makePlayUrl(path);
			break;
		}
		return path;
	}
	
	/**
	 * Audio gets an empty picture URL and video gets a thumbnail URL built from the path. Picture
	 * and None fall through the switch and keep the path unchanged.
	 */
	private static String getPictureUrlFromPath(String path, PLTMediaType type) {
		switch (type) {
		case Audio:
			path = "";
			break;
		case Video:
			path = TimelineUtils.makeThumbnailUrl(path);
			break;
		}
		return path;
	}
	
	protected void setValuesFromCache(Object cachedObect) {
		
	}


	public boolean save() {
		boolean ret = false;
		// None skips the native call and returns false. Any other type, and also a null type, is
		// passed to native code with the current keys.
		if (mType != PLTMediaType.None) {
			nativeSave(mTargetId, mSequenceNumber);
			ret = true;
		}
		return ret;
	}

	public void remove() {
		// Calls native remove for the current target id and sequence number whatever the type.
		nativeRemove(mTargetId, mSequenceNumber);
	}
	

	public void invalidate() {
		
	}
	
	private int getOwnerId() {
		return mOwnerId;
	}
	
	private void setOwnerId(int userId) {
		mOwnerId = userId;
	}
	
	private void setType(String typeStr) {
		mType = PLTMediaType.valueOfApiKey(typeStr);
	}
	
	private String getTypeValue() {
		return mType.apiValue;
	}
	
	/**
	 * Converts milliseconds to whole seconds with truncation, so 2500 ms gives 2.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}
	
	private long getModifiedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mModifiedAt.getTime());
	}
	
	private static native PLTMedia nativeFindMedia(int targetId, int sequenceNumber);
	
	private native void nativeSave(int targetId, int sequenceNumber);
	
	private native void nativeRemove(int targetId, int sequenceNumber);
	
}
