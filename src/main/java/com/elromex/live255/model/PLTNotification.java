/*
 * Models a notification stored in a native cache. readFromCache opens a native iterator for up to
 * count notifications from sinceTime and drains it until nativeNextNotification returns null.
 * setValuesFromJson fills fields from server JSON and resolves the sender through PLTUser,
 * creating and saving the user from the same JSON when none is cached. getBroadcast resolves the
 * target through PLTBroadcast.
 */
package com.elromex.live255.model;

import com.elromex.live255.utils.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTNotification extends PLTModel {
	private static final long serialVersionUID = 1L;
	private int mUserId;
	private String mType;
	private String mContent;
	private String mPictureUrl;
	private int mTargetId;
	/**
	 * Starts at the epoch, so getCreatedTime returns 0 until a time is set.
	 */
	private Date mCreatedAt = new Date(0);
	private PLTUser mCachedUser;

	public static List<PLTNotification> readFromCache(final long sinceTime,
			final int count) {
		ArrayList<PLTNotification> results = new ArrayList<PLTNotification>();

		final int iterator = PLTNotification.nativeLoadNotifications(sinceTime,
				count);

		while (true) {
			final PLTNotification notif = PLTNotification
					.nativeNextNotification(iterator);
			if (null == notif)
				break;
			results.add(notif);
		}

		return results;
	}

	public PLTUser getUser() {
		// Look up the user once and cache it.
		if (mCachedUser == null) {
			mCachedUser = PLTUser.findUser(mUserId);
		}
		return mCachedUser;
	}

	/**
	 * Keeps mUserId matched to the cached object; user must not be null.
	 */
	public void setUser(PLTUser user) {
		mCachedUser = user;
		mUserId = user.getObjectId();
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		mPictureUrl = pictureUrl;
	}

	public int getTargetId() {
		return mTargetId;
	}

	public void setTargetId(int targetId) {
		this.mTargetId = targetId;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}

	/**
	 * Looked up by target id on every call rather than cached.
	 */
	public PLTBroadcast getBroadcast() {
		return PLTBroadcast.findBroadcast(mTargetId);
	}

	@Override
	public void setValuesFromJson(JSONObject json) {
		mUserId = Json.getInteger(json, "uid");
		// An existing cached user wins over the copy in this JSON; only a missing user is created
		// and saved.
		PLTUser user = PLTUser.findUser(mUserId);
		if (user == null) {
			user = new PLTUser();
			user.setValuesFromJson(json);
			user.save();
		}
		mCachedUser = user;
		mType = Json.getString(json, "m_mtype");
		mContent = Json.getString(json, "m_text");
		mPictureUrl = Json.getString(json, "p_url_r");
		mTargetId = Json.getInteger(json, "pid");
		mCreatedAt = Json.getDate(json, "ts");
	}

	@Override
	public boolean save() {
		// The native save gives no result, so true is returned every time, unlike PLTMessage and
		// PLTUser, which can refuse.
		PLTNotification.this.nativeSave();
		return true;
	}

	@Override
	public void remove() {
	}

	@Override
	public void invalidate() {
	}

	private int getUserId() {
		return mUserId;
	}

	private void setUserId(int userId) {
		mUserId = userId;
	}

	/**
	 * Whole seconds by truncation, so 2,500 ms gives 2.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}

	private void setCreatedAt(long timeInMilliseconds) {
		mCreatedAt = new Date(timeInMilliseconds);
	}

	private static native PLTNotification nativeNextNotification(
			final int mIterator);

	private static native int nativeLoadNotifications(final long createdTime,
			final int count);

	private native void nativeSave();
}
