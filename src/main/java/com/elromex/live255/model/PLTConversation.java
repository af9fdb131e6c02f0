/*
 * Models a conversation: title, owner, participant ids, audience code, mute flag, unread and total
 * counts, and timestamps. It is filled from server JSON or returned by native lookup and cursor
 * methods, and it is stored through native calls only when its object id is nonzero. Display
 * helpers draw on other models. getLastReply falls back to a placeholder message, and getPicture
 * either picks one participant's avatar or builds a group image. The group image is cached in
 * mPicture until the next JSON parse clears it. Equality and hashing depend only on the class and
 * the object id.
 */
package com.elromex.live255.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elromex.live255.R;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTConversation extends PLTModel {
	
	private static final String TAG = "PLTConversation";
	
	private static final long serialVersionUID = 1L;
	
	private String mName;
	
	private String mTitle;
	
	private int mOwnerId;
	private PLTUser mCachedOwner;
	
	private List<Integer> mParticipantIds;
	
	private Date mCreatedAt;
	
	private String mAudience;
	
	private boolean mMute;
	
	private Date mModifiedAt;
	
	private int mUnreadCount;
	
	private String mTag;
	
	private int mMessageCount;
	
	private long mPriority;
	
	/**
	 * Transient, so the composite bitmap is left out of serialization; getPicture rebuilds it on
	 * demand.
	 */
	private transient Bitmap mPicture;
	
	public PLTConversation() {
		mCreatedAt = new Date(0);
		mModifiedAt = new Date(0);
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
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
	
	public List<Integer> getParticipantIds() {
		return mParticipantIds;
	}
	
	public void setParticipantIds(List<Integer> participantIds) {
		this.mParticipantIds = participantIds;
	}
	
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
	
	public String getAudience() {
		return mAudience;
	}
	
	public void setAudience(String audience) {
		this.mAudience = audience;
	}
	
	public boolean isMute() {
		return mMute;
	}
	
	public void setMute(boolean mute) {
		this.mMute = mute;
	}
	
	public Date getModifiedAt() {
		return mModifiedAt;
	}
	
	public void setModifiedAt(Date modifiedAt) {
		this.mModifiedAt = modifiedAt;
	}
	
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	public void setUnreadCount(int v) {
		mUnreadCount = v;
	}
	
	public int getMessageCount() {
		return mMessageCount;
	}
	
	public void setMessageCount(int v) {
		mMessageCount = v;
	}
	
	public long getPriority() {
		return mPriority;
	}
	
	public void setPriority(long v) {
		mPriority = v;
	}
	
	public String getTag() {
		return mTag;
	}
	
	public void setTag(String v) {
		mTag = v;
	}
	
	/**
	 * When no reply is found for this conversation id, returns an unsaved text message that holds
	 * the empty-conversation string and carries the conversation's creation date.
	 */
	public PLTMessage getLastReply() {
		PLTMessage reply = PLTMessage.getLastReply(mObjectId);
		if (reply == null) {
			reply = new PLTMessage();
			reply.setType(PLTMessage.PLTMessageType.Text);
			reply.setContent(AppContext.getContext().getString(R.string.empty_conversation));
			reply.setCreatedAt(mCreatedAt);
		}
		return reply;
	}
	
	/**
	 * Only the exact code "p" passes this check and only "a" passes allowsEveryone. Any other code
	 * makes both return false.
	 */
	public boolean allowsOnlyMe() {
		return mAudience.equals("p");
	}
	
	public boolean allowsEveryone() {
		return mAudience.equals("a");
	}
	
	public static PLTConversation findConversation(int objectId) {
		return nativeFindConversation(objectId);
	}
	
	public static ArrayList<PLTConversation> readFromCache() {
		ArrayList<PLTConversation> conversations = new ArrayList<PLTConversation>();
		int cursor = nativeLoadConversations();
		PLTConversation c;
		while ((c = nativeNextConversation(cursor)) != null) {
			conversations.add(c);
		}
		return conversations;
	}
	
	public Bitmap getPicture() {
		PLTUser currentUser = PLTUser.getCurrentUser();
		Bitmap bitmap;
		if (mParticipantIds.size() == 1) { // Just with me
			int userId = mParticipantIds.get(0);
			bitmap = getUserAvatar(userId);
		} else if (mParticipantIds.size() == 2 && currentUser != null && mParticipantIds.contains(currentUser.getObjectId())) {
			int idx = mParticipantIds.indexOf(currentUser.getObjectId());
			idx = (idx + 1) % 2;
			int userId = mParticipantIds.get(idx);
			bitmap = getUserAvatar(userId);
		} else {
			// Every other case uses a composite image: three or more participants, an empty list,
			// or two participants without the current user. It is built once and reused until
			// setValuesFromJson sets mPicture to null.
			if (mPicture == null) {
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (int userId : mParticipantIds) {
					// The size check runs before each add, so the loop stops once ten avatars are
					// collected.
					if (bitmaps.size() > 9) {
						break;
					}
					// Leaves the current user out of the group image.
					if (currentUser != null && userId == currentUser.getObjectId() && mParticipantIds.size() > 1) {
						continue;
					}
					Bitmap avatar = getUserAvatar(userId);
					bitmaps.add(avatar);
				}
				mPicture = ImageUtil.groupImage(bitmaps);
			}
			bitmap = mPicture;
		}
		
		return bitmap;
	}
	
	/**
	 * Uses the cached avatar, keyed by the id as a string, when the user is known and has a
	 * nonempty avatar URL. Otherwise, or when the cache returns null, it falls back to the default
	 * avatar for that id.
	 */
	private Bitmap getUserAvatar(int userId) {
		PLTUser user = PLTUser.findUser(userId);
		Bitmap bitmap = null;
		if (user != null && !TextUtils.isEmpty(user.getAvatarUrl())) {
			bitmap = TimelineUtils.cachedAvatar(user.getAvatarUrl(), String.valueOf(userId));
		}
		if (bitmap == null) {
			bitmap = ImageUtil.getDefaultAvatar(userId);
		}
		return bitmap;
	}
	
	@Override
	public int hashCode() {
		// For a class hash h and id 5 the result is (93 + h) * 31 + 5, with silent int overflow.
		// This matches equals, which compares only class and id.
		int hashCode = 93;
		hashCode += getClass().hashCode();
		hashCode *= 31;
		hashCode += mObjectId;
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires the exact same class, so a subclass instance with the same id is not equal.
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		PLTConversation other = (PLTConversation) obj;
		return mObjectId == other.getObjectId();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%s<%03d> title = '%s' name = '%s'", getClass().toString(), 
				getObjectId(), getTitle(), getName());
	}

	@Override
	public void setValuesFromJson(JSONObject json) {
		// The object id comes from "_id" in this JSON.
		mObjectId = Json.getInteger(json, "_id");
		mName = Json.getString(json, "party_stamp");
		mTitle = Json.getString(json, "title");
		mOwnerId = Json.getInteger(json, "uid");
		// Reuses the owner's stored record, or builds one from this same JSON object and saves it.
		PLTUser user = PLTUser.findUser(mOwnerId); 
		if (user == null) {
		    user = new PLTUser();
		    user.setValuesFromJson(json);
		    user.save();
        }
		mCachedOwner = user;
		mParticipantIds = Json.getIntegerArray(json, "party");
		mCreatedAt = Json.getDate(json, "ts");
		mAudience = Json.getString(json, "public");
		mMute = Json.getBoolean(json, "mute");
		// Adds to the current count instead of replacing it. A fresh object starts at 0, but one
		// holding 2 that parses an "unread" of 3 ends at 5.
		mUnreadCount += Json.getInteger(json, "unread");
		mMessageCount = Json.getInteger(json, "total");
		mTag = Json.getString(json, "tag");
		// Drops the cached group image so the next getPicture builds it again from the new
		// participant list.
		mPicture = null;
	}

	@Override
	public void setValues(Map<String, Object> dict) {
	}

	@Override
	protected void setValuesFromCache(Object cachedObect) {
		
	}
	
	@Override
	public boolean save() {
		boolean success = false;
		// With an object id of 0 there is no native call, and the method returns false.
		if (mObjectId != 0) {
			nativeSave();
			success = true;
		}
		return success;
	}

	@Override
	public void remove() {
		nativeRemove();
	}

	@Override
	public void invalidate() {
		
	}
	
	private void setOwnerId(int userId) {
		mOwnerId = userId;
	}
	
	private int getOwnerId() {
		return mOwnerId;
	}
	
	/**
	 * Splits on commas and parses each piece, so "3,7" gives [3, 7]. Any piece that is not an
	 * integer throws NumberFormatException, including the single empty piece produced by "".
	 * getParticipantIdsValue joins the list back with commas.
	 */
	private void setParticipantIds(String participantIdsVal) {
		String[] split = participantIdsVal.split(",");
		mParticipantIds = new ArrayList<Integer>();
		for (String val : split) {
			int userId = Integer.parseInt(val);
			mParticipantIds.add(userId);
		}
	}
	
	private String getParticipantIdsValue() {
		return TextUtils.join(",", mParticipantIds);
	}
	
	private void setCreatedAt(long timeInMilliseconds) {
		mCreatedAt = new Date(timeInMilliseconds);
	}
	
	/**
	 * Converts milliseconds to whole seconds with truncation.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}
	
	private void setModifiedAt(long timeInMilliseconds) {
		mModifiedAt = new Date(timeInMilliseconds);
	}
	
	private long getModifiedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(getModifiedAt().getTime());
	}
	
	private static native PLTConversation nativeFindConversation(int conversationId);
	
	private static native int nativeLoadConversations();
	
	private static native PLTConversation nativeNextConversation(int cursor);
	
	private native void nativeSave();
	
	private native void nativeRemove();

	
}
