/*
 * Models a user kept in a native cache. findUser returns null for ids of 0 or below and otherwise
 * asks the native store. getCurrentUser and isLoginUser read the logged-in user's id, name and
 * avatar from UserPreference instead of the cache. save writes only when there is no stored copy
 * or the stored modification time is not later, so older server data cannot replace newer cached
 * data.
 */
package com.elromex.live255.model;

import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.Json;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTUser extends PLTModel {
	private static final long serialVersionUID = 1L;
	private String mName;
	private String mAvatarUrl;
	private Date mCreatedAt = new Date(0);
	private Date mModifiedAt = new Date(0);

	public static PLTUser getCurrentUser() {
		PLTUser userLogin = new PLTUser();
		// Built fresh from preferences on each call and not saved, so its created and modified
		// times stay at the epoch defaults.
		userLogin.setObjectId(Integer.valueOf(UserPreference.getUserId(AppContext.getContext())));
		userLogin.setName(UserPreference.getScreenName(AppContext.getContext()));
		userLogin.setAvatarUrl(UserPreference.getAvatarUrl(AppContext
				.getContext()));

		return userLogin;
	}

	public static PLTUser findUser(int uId) {
		PLTUser user = null;
		// Ids of 0 or below skip the native lookup and give null.
		if (uId > 0) {
			user = PLTUser.nativeFindUser(uId);
		}

		return user;
	}

	public static boolean isLoginUser(PLTUser user) {
		return user.getObjectId() == Integer.valueOf(UserPreference.getUserId(AppContext
				.getContext())).intValue();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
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

	@Override
	public void setValuesFromJson(JSONObject json) {
		mObjectId = Json.getInteger(json, "uid");
		mName = Json.getString(json, "name");
		mAvatarUrl = Json.getString(json, "avatar");
		// The created time is the local time of parsing; only the modified time comes from the
		// "uv" key.
		mCreatedAt = new Date();
		mModifiedAt = Json.getDate(json, "uv");
	}

	@Override
	public void setValues(Map<String, Object> dict) {
	}

	@Override
	protected void setValuesFromCache(Object cachedObect) {
	}

	@Override
	public boolean save() {
		if (mObjectId == 0) {
			return false;
		}

		// Only overwrite when the stored user is not newer.
		PLTUser prevUser = PLTUser.findUser(mObjectId);
		// Equal modification times still overwrite. A stored time of 100 s against an incoming 90
		// s returns false without writing.
		if (prevUser == null || !prevUser.getModifiedAt().after(mModifiedAt)) {
			PLTUser.this.nativeSave();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void remove() {
	}

	@Override
	public void invalidate() {
		PLTUser.this.nativeInvalidate();
	}

	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}

	/**
	 * Whole seconds by truncation, like getCreatedTime.
	 */
	private long getModifiedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mModifiedAt.getTime());
	}

	// Static Methods
	private static native PLTUser nativeFindUser(int uId);

	// Instance Methods
	private native void nativeSave();

	private native void nativeInvalidate();
}
