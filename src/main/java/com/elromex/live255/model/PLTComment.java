/*
 * Represents one comment (text, audio or like) on a target, filled either from server JSON by
 * setValuesFromJson or by native code through findComment and readFromCache. Each comment is keyed
 * by its target id and sequence number, and save, update and remove all use that pair. The author
 * is held as an id plus a PLTUser resolved on first use. Parsing also creates and saves that user
 * when no record with the id exists yet.
 */
package com.elromex.live255.model;

import android.annotation.SuppressLint;

import com.elromex.live255.utils.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTComment extends PLTModel {

	/**
	 * Maps each comment kind to its short code in JSON "mtype". NONE has the empty code, so an
	 * empty string parses to NONE instead of failing.
	 */
	public static enum PLTCommentType {
		NONE(""),
		TEXT("t"),
		AUDIO("a"),
		LIKE("l"),
		;
		private final String apiValue;
		private PLTCommentType(String apiValue) {
			this.apiValue = apiValue;
		}
		
		/**
		 * Scans all constants for an exact, case-sensitive code match, so "a" gives AUDIO. Null,
		 * or an unlisted code such as "x", throws IllegalArgumentException; there is no default.
		 */
		public static PLTCommentType valueOfApiKey(String val) {
			if (val == null) {
				throw new IllegalArgumentException();
			}
			for (PLTCommentType type : values()) {
				if (type.apiValue.equals(val)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown message type: " + val);
		}
	}
	
	public interface LoadCommentCallback {
		public void onSuccess(List<PLTComment> comments);
		public void onFailure();
	}
	
	private static final long serialVersionUID = 1L;
	
	private int mSequenceNumber;
	
	private PLTCommentType mType;
	
	private String mContent;
	
	private String mSource;
	
	private int mDuration;
	
	private int mUserId;
	private PLTUser mCachedUser;
	
	private int mTargetId;
	
	private Date mCreatedAt;
	
	public PLTComment() {
		mCreatedAt = new Date(0);
	}
	
	public int getSequenceNumber() {
		return mSequenceNumber;
	}
	
	public void setSequenceNumber(int squenceNumber) {
		mSequenceNumber = squenceNumber;
	}
	
	public PLTCommentType getType() {
		return mType;
	}
	
	public void setType(PLTCommentType commentType) {
		mType = commentType;
	}
	
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public void setSource(String source) {
		mSource = source;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	/**
	 * Looks the author up by id only while nothing is cached. If the lookup returns null, the next
	 * call tries again.
	 */
	public PLTUser getUser() {
		if (mCachedUser == null) {
			mCachedUser = PLTUser.findUser(mUserId);
		}
		return mCachedUser;
	}
	
	public void setUser(PLTUser v) {
		mCachedUser = v;
		mUserId = v.getObjectId();
	}
	
	public int getTargetId() {
		return mTargetId;
	}
	
	public void setTargetId(int v) {
		mTargetId = v;
	}
	
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	
	public void setCreatedAt(Date v) {
		mCreatedAt = v;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// %03d zero-pads the object id to three digits, so id 7 prints as 007.
		return String.format("%s<%03d> seq = %d content = '%s'", getClass().toString(), 
				getObjectId(), getSequenceNumber(), getContent());
	}

	@Override
	public void setValuesFromJson(JSONObject json) {
		// "mid" becomes the sequence number that, together with "pid" below, keys this comment for
		// find, save and remove.
		mSequenceNumber = Json.getInteger(json, "mid");
		String type_str = Json.getString(json, "mtype");
		mType = PLTCommentType.valueOfApiKey(type_str);
		mContent = Json.getString(json, "text");
		mUserId = Json.getInteger(json, "uid");
		// Appends ".m3u8" to the "url_r" value, so "media/abc" becomes "media/abc.m3u8".
		mSource = Json.getString(json, "url_r").concat(".m3u8");
		// No duration is read from the JSON; every parse resets it to -1.
		mDuration = -1;
		// Reuses an existing user record. Otherwise it builds one from this same JSON object and
		// saves it, so later getUser calls find it by id.
		PLTUser user = PLTUser.findUser(mUserId);        
		if (user == null) {
		    user = new PLTUser();
		    user.setValuesFromJson(json);
		    user.save();
        }
		mCachedUser = user;
		mTargetId = Json.getInteger(json, "pid");
		mCreatedAt = Json.getDate(json, "ts");
	}
	
	public static PLTComment findComment(int targetId, int sequenceNumber) {
		return nativeFindComment(targetId, sequenceNumber);
	}

	@Override
	public boolean save() {
		boolean ret = false;
		// A zero in either key means nothing is passed to native code, and the method returns
		// false.
		if (mSequenceNumber != 0 && mTargetId != 0) {
			nativeSave();
			ret = true;
		}
		return ret;
	}

	@Override
	public void remove() {
		nativeRemove();
	}
	
	/**
	 * Rewrites the stored copy by calling remove and then save, but only when findComment already
	 * returns a comment for the same keys. Otherwise nothing is stored.
	 */
	public void update() {
		PLTComment c = findComment(mTargetId, mSequenceNumber);
		if (c != null) {
			remove();
			save();
		}
	}
	
	public void removeFromRemote(LoadCommentCallback callback) {
	}

	@Override
	public void invalidate() {
	}
	
	private int getUserId() {
		return mUserId;
	}
	
	private void setUserId(int v) {
		mUserId = v;
	}
	
	/**
	 * Converts milliseconds to whole seconds with truncation, so 1999 ms gives 1.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}
	
	private void setCreatedAt(long v) {
		mCreatedAt = new Date(v);
	}
	
	private String getTypeValue() {
		return mType.apiValue;
	}
	
	public void setType(String v) {
		mType = PLTCommentType.valueOfApiKey(v);
	}
	
	private static native int nativeLoadComments(int targetId, int physicalId);
	
	private static native PLTComment nativeNextComment(int cursor);
	
	private static native PLTComment nativeFindComment(int targetId, int mSequenceNumber);
	
	private native void nativeSave();
	
	private native void nativeRemove();

	/**
	 * Opens a native cursor for the target and physical ids, then collects comments until
	 * nativeNextComment returns null. With no rows it returns an empty list, not null.
	 */
	public static ArrayList<PLTComment> readFromCache(int targetId, int physicalId) {
		ArrayList<PLTComment> messages = new ArrayList<PLTComment>();
		int cursor = nativeLoadComments(targetId, physicalId);
		PLTComment c;
		while ((c = nativeNextComment(cursor)) != null) {
			messages.add(c);
		}
		return messages;
	}
}
