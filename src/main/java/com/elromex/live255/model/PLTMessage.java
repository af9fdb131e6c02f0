/*
 * Models one chat message held in a native cache and filled from server JSON. Static loaders open
 * a native iterator with nativeLoadMessages or nativeLoadMessagesForType and drain it with
 * nativeNextMessage until it returns null. fetchMessages accepts a cached page only when its
 * sequence numbers form an unbroken run; otherwise it asks MessageAPIClient, then parses and saves
 * each returned message. The type code decides whether a PLTMedia is attached, and the sender is
 * resolved lazily through PLTUser. pretty() turns stored content into display text using string
 * resources from AppContext.
 */
package com.elromex.live255.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.elromex.live255.R;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLTMessage extends PLTModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Receives the outcome of fetchMessages. onFailure is called directly for start numbers of 1
	 * or less, and onSuccess directly for a gap-free cache hit. In every other case the server
	 * response handler makes the call.
	 */
	public interface LoadMessageCallback {
		public abstract void onSuccess(List<PLTMessage> messages);

		public abstract void onFailure();
	}

	/**
	 * Message kinds paired with the short codes the server sends in "mtype", which
	 * getPictureMessages also passes to the native store as a filter; the Op constants are
	 * conversation operations, not content.
	 */
	public enum PLTMessageType {
		// Message
		None(""), Text("t"), Audio("a"), Video("v"), Picture("p"), NameCard(
				"n"), OpLike("l"), OpDelete("d"), OpAddPeople("ap"), OpRemovePeople(
				"rp"), OpChangeTitle("ut"); // Operation
		private final String apiValue;

		private PLTMessageType(final String apiValue) {
			this.apiValue = apiValue;
		}

		/**
		 * Linear search over all constants comparing codes exactly. Null and any unmatched code
		 * throw IllegalArgumentException, which setValuesFromJson passes up and fetchMessages uses
		 * to skip a single message.
		 */
		public static PLTMessageType valueOfApiKey(String val) {
			if (val == null) {
				throw new IllegalArgumentException();
			}
			for (PLTMessageType type : PLTMessageType.values()) {
				if (type.apiValue.equals(val)) {
					return type;
				}
			}

			throw new IllegalArgumentException("Unknown message type: " + val);
		}
	};

	private int mSequenceNumber;
	private String mContent;
	private int mUserId;
	private PLTMessageType mType;
	private PLTMedia mMedia;
	private int mTargetId;
	/**
	 * Starts at the epoch instead of null, so getCreatedTime gives 0 until a time is set.
	 */
	private Date mCreatedAt = new Date(0);
	private boolean mDeleted;
	/**
	 * Filled lazily by getUser, or eagerly by setUser and setValuesFromJson; mUserId keeps the id
	 * it is looked up by.
	 */
	private PLTUser mCachedUser;
 
	/**
	 * This method load messages from sequence number from cache, and will fetch
	 * from server if the messages in cache cannot meet the requirement.
	 * 
	 * @param pId
	 *            is the target id.
	 * @param startNumber
	 *            is the start sequence number, the sequence doesn't contain
	 *            startNumber result.
	 * @param count
	 *            is wanted message number.
	 * @param callback
	 *            receives the loaded messages.
	 */
	public static void fetchMessages(final int pId, final int startNumber,
			final int count, final LoadMessageCallback callback) {
		// A start of 1 or less fails at once, before the cache or the server is consulted.
		if (startNumber <= 1) {
			callback.onFailure();
			return;
		}

		ArrayList<PLTMessage> result = new ArrayList<PLTMessage>();

		// Asks the cache for up to count messages below startNumber, since startNumber itself is
		// excluded; the returned int is an iterator handle that is drained until nativeNextMessage
		// yields null.
		final int mIterator = nativeLoadMessages(pId, startNumber - 1, count);
		while (true) {
			final PLTMessage message = PLTMessage.nativeNextMessage(mIterator);
			if (null == message)
				break;

			result.add(message);
		}
		// Assumes newest-first order and checks for gaps through the last element. With
		// startNumber 10 and cached 9, 8, 7, the last is 7 and 10 - 3 = 7, so it succeeds. 9, 8, 6
		// gives 6, not 7, and goes to the server. A page shorter than count can still pass.
		if (result.size() > 0) {
			int lastSequence = result.get(result.size() - 1)
					.getSequenceNumber();
			boolean isConsecutive = (startNumber - result.size()) == lastSequence;
			if (isConsecutive) {
				callback.onSuccess(result);
				return;
			}
		}

		// A gap or an empty cache falls through to the server; on server failure the callback
		// gets onFailure.
		result.clear();
		// The server request passes the original startNumber and count; the handler builds its own
		// list, so the cleared local list is not reused.
		MessageAPIClient.instance().getConversationMessages(pId, startNumber,
				count, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						ArrayList<PLTMessage> result = new ArrayList<PLTMessage>();
						JSONArray msgs = Json.getJSONArray(json, "messages");
						for (int i = 0; i < msgs.length(); i++) {
							JSONObject data = Json.getJSONObject(msgs, i);
							PLTMessage m = new PLTMessage();
							// A message with an unknown type code makes setValuesFromJson throw;
							// only that message is dropped and the rest of the page is kept.
							try {
								m.setValuesFromJson(data);
							} catch (IllegalArgumentException e) {
								continue;
							}
							// Writes each parsed message to the native cache so later calls can be
							// served locally. save returns false without storing when the sequence
							// number or target id is 0, and that result is ignored here.
							m.save();

							result.add(m);
						}
						callback.onSuccess(result);
					}

					@Override
					public void onFailure(JSONObject result) {
						callback.onFailure();
					}
				});
	}

	public int getSequenceNumber() {
		return mSequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		mSequenceNumber = sequenceNumber;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public PLTMessageType getType() {
		return mType;
	}

	public void setType(PLTMessageType type) {
		mType = type;
	}

	public void setType(String val) {
		mType = PLTMessageType.valueOfApiKey(val);
	}

	public PLTMedia getMedia() {
		// Only Audio, Video and Picture messages look up media, keyed by target id and sequence
		// number. Other types return whatever mMedia holds, normally null. A media object that is
		// found is kept for later calls.
		if (mMedia == null && hasMediaContent(mType)) {
			mMedia = PLTMedia.findMedia(mTargetId, mSequenceNumber);
			// An empty placeholder is returned but not cached.
			if (mMedia == null) {
				return PLTMedia.emptyMedia();
			}
		}
		return mMedia;
	}

	public void setMedia(PLTMedia media) {
		mMedia = media;
	}

	public PLTUser getUser() {
		// Look up the user once and cache it.
		if (mCachedUser == null) {
			mCachedUser = PLTUser.findUser(mUserId);
		}
		return mCachedUser;
	}

	/**
	 * Keeps mUserId in step with the cached object so getUser and the id agree; user must not be
	 * null.
	 */
	public void setUser(PLTUser user) {
		mCachedUser = user;
		mUserId = user.getObjectId();
	}

	public int getTargetId() {
		return mTargetId;
	}

	public void setTargetId(int targetId) {
		mTargetId = targetId;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date createdAt) {
		mCreatedAt = createdAt;
	}

	public void setCreatedAt(long timeInMilliseconds) {
		mCreatedAt = new Date(timeInMilliseconds);
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	/**
	 * Chooses display text by type. Types without a case here, such as OpLike, OpDelete and None,
	 * fall to the default and show the raw content, as Text does.
	 */
	public String pretty() {
		String prettyString;
		switch (mType) {
		case Audio:
			prettyString = getString(R.string.audio_message);
			break;
		case Video:
			prettyString = getString(R.string.video_message);
			break;
		case Picture:
			prettyString = getString(R.string.picture_message);
			break;
		case NameCard:
			// NameCard content is itself a JSON object, and only its "screen_name" is substituted
			// into the format string.
			JSONObject jcontent = Json.load(mContent);
			String formatString = getString(R.string.namecard_message_format);
			String screenName = Json.getString(jcontent, "screen_name");
			prettyString = String.format(formatString, screenName);
			break;
		case OpAddPeople:
			// Parsing the participant list also saves each user into the user cache, a side effect
			// of rendering.
			List<PLTUser> userList = handleParticipantsInfo(mContent);
			prettyString = getString(R.string.guest_contact_invite)
					+ concatUserNames(userList) + " "
					+ getString(R.string.join_this_conversation);
			break;
		case OpRemovePeople:
			List<PLTUser> removeUserList = handleParticipantsInfo(mContent);
			prettyString = concatUserNames(removeUserList) + " "
					+ getString(R.string.remove_this_conversation);
			break;
		case OpChangeTitle:
			// A title change keeps the new title as plain content, which is substituted directly
			// into the format.
			formatString = getString(R.string.change_title_message_format);
			prettyString = String.format(formatString, mContent);
			break;
		case Text:
		default:
			prettyString = mContent;
			break;
		}

		return prettyString;
	}

	/**
	 * Turns a JSON array of user objects into PLTUser instances and saves each one; PLTUser.save
	 * keeps a stored copy that is newer. When Json.loadArray gives null, the result is null rather
	 * than an empty list.
	 */
	private static List<PLTUser> handleParticipantsInfo(final String msg) {
		JSONArray jsonArray = Json.loadArray((msg));
		if (jsonArray == null) {
			return null;
		}
		List<PLTUser> userList = new ArrayList<PLTUser>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = Json.getJSONObject(jsonArray, i);
			PLTUser user = new PLTUser();
			user.setValuesFromJson(obj);
			user.save();

			userList.add(user);
		}
		return userList;
	}

	/**
	 * Joins the non-empty names with " , ", so users named x, an empty name and y give "x , y". A
	 * null or empty list returns null, not an empty string.
	 */
	private static String concatUserNames(final List<PLTUser> userList) {
		if (null == userList || userList.size() == 0) {
			return null;
		}
		final ArrayList<String> userNameList = new ArrayList<String>();
		for (PLTUser user : userList) {
			if (TextUtils.isEmpty(user.getName())) {
				continue;
			}
			userNameList.add(user.getName());
		}
		return TextUtils.join(" , ", userNameList);
	}

	/**
	 * Resolves a string resource through the application context, so the static helpers and
	 * pretty() need no context from the caller.
	 */
	private final static String getString(final int resId) {
		return AppContext.getContext().getResources().getString(resId);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// The object id is zero-padded to three digits, so id 7 prints as <007>; the lint
		// suppression covers formatting without an explicit locale.
		return String.format("%s<%03d> seq = %d content = '%s'", getClass()
				.toString(), getObjectId(), getSequenceNumber(), getContent());
	}

	public static ArrayList<PLTMessage> readFromCache(final int pId,
			final int count) {
        ArrayList<PLTMessage> result = new ArrayList<PLTMessage>();

        // Loads up to count cached messages of the conversation, newest first, which are then
        // trimmed to their leading gap-free run.
        final int mIterator = nativeLoadMessages(pId, count);
        while (true) {
            final PLTMessage message = PLTMessage.nativeNextMessage(mIterator);
            if (null == message)
                break;

            result.add(message);
        }
        if (result.size() > 0) {
            // Check the continuity
            final int oldestSeq = result.get(result.size() - 1).getSequenceNumber();
            final int newestSeq = result.get(0).getSequenceNumber();
            // A gap-free newest-first list satisfies newest = oldest + size - 1: for 20, 19, 18
            // that is 18 + 3 - 1 = 20. For 20, 19, 17 the check fails, and the loop below keeps 20
            // and 19, stopping at the first message that is not newest - i.
            boolean isConsecutive = newestSeq == oldestSeq + result.size() - 1;
            if (!isConsecutive) {
            	// Never return a non-consecutive message list; keep only the leading consecutive run.
            	ArrayList<PLTMessage> tmpResult = new ArrayList<PLTMessage>();
            	for(int i = 0; i < result.size(); i++) {
            		final PLTMessage message = result.get(i);
            		if (message.getSequenceNumber() == newestSeq - i) {
            			tmpResult.add(message);
            		} else {
            			break;
            		}
            	}
            	
            	result = tmpResult;
            }
        }
        
		return result;
	}

	public static PLTMessage getLastReply(int tId) {
		return nativeLoadLastReply(tId);
	}

	/**
	 * Collects cached messages of the conversation whose stored type code is Picture's code, in
	 * the order the native iterator yields them.
	 */
	public static List<PLTMessage> getPictureMessages(final int pId) {
		ArrayList<PLTMessage> pictures = new ArrayList<PLTMessage>();

		final int mIterator = nativeLoadMessagesForType(pId,
				PLTMessageType.Picture.apiValue);
		while (true) {
			final PLTMessage message = PLTMessage.nativeNextMessage(mIterator);
			if (null == message)
				break;

			pictures.add(message);
		}
		return pictures;
	}

	@Override
	public void setValuesFromJson(JSONObject json) {
		// Reads the server keys pid, ts, status, mid, text, mtype and uid; a status of "d" marks
		// the message deleted. Fields set before the type remain assigned even when the type code
		// then throws.
		mTargetId = Json.getInteger(json, "pid");
		mCreatedAt = Json.getDate(json, "ts");
		mDeleted = Json.getString(json, "status").equals("d");
		mSequenceNumber = Json.getInteger(json, "mid");
		mContent = Json.getString(json, "text");
		String type_str = Json.getString(json, "mtype");

		mType = PLTMessageType.valueOfApiKey(type_str);
		// Media messages get a PLTMedia built from the same JSON, keyed by target id and sequence
		// number, and saved at once. Other types clear mMedia so a reused object drops old media.
		if (hasMediaContent(mType)) {
			mMedia = new PLTMedia();
			mMedia.setValuesFromJson(json, mTargetId, mSequenceNumber);
			mMedia.save();
		} else {
			mMedia = null;
		}

		mUserId = Json.getInteger(json, "uid");
		// Sender data travels in the same JSON, so an unknown user is created from it and saved. A
		// cached user is used as is, without being refreshed from this JSON.
		PLTUser user = PLTUser.findUser(mUserId);
		if (user == null) {
			user = new PLTUser();
			user.setValuesFromJson(json);
			user.save();
		}
		this.mCachedUser = user;
	}

	@Override
	public void setValues(Map<String, Object> dict) {
	}

	@Override
	protected void setValuesFromCache(Object cachedObect) {
	}

	@Override
	public boolean save() {
		// A zero sequence number or target id is treated as unset: nothing is stored and false is
		// returned. Otherwise the native store's result is returned.
		if (mSequenceNumber == 0 || mTargetId == 0) {
			return false;
		}
		return PLTMessage.this.nativeSave();
	}

	@Override
	public void remove() {
		// The mDeleted guard makes every call after the first do nothing. Media is removed only if
		// already loaded into mMedia, since getMedia is not called here.
		if (!mDeleted) {
			mDeleted = true;
			nativeRemove();
			if (mMedia != null) {
				mMedia.remove();
			}
		}
	}

	@Override
	public void invalidate() {
	}

	/**
	 * Audio, Video and Picture are the only types with attached media; every other constant,
	 * including OpLike and OpDelete through default, gives false.
	 */
	private static boolean hasMediaContent(PLTMessageType type) {
		switch (type) {
		case Audio:
		case Video:
		case Picture:
			return true;
		case None:
		case Text:
		case NameCard:
		case OpAddPeople:
		case OpChangeTitle:
		case OpRemovePeople:
		default:
			return false;
		}
	}

	private void setUserId(int userId) {
		mUserId = userId;
	}

	private int getUserId() {
		return mUserId;
	}

	private String getTypeValue() {
		return mType.apiValue;
	}

	/**
	 * Converts the creation time to whole seconds by truncation, so 1,999 ms becomes 1.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}

	private static native PLTMessage nativeLoadLastReply(int tId);

	private static native int nativeLoadMessages(int pId, int count);

	private static native int nativeLoadMessages(int pId, int sequenceNumber,
			int count);

	private static native int nativeLoadMessagesForType(int pId, String type);

	/**
	 * Returns the next message for the iterator handle, or null once it is exhausted, which ends
	 * each loading loop in this class.
	 */
	private static native PLTMessage nativeNextMessage(final int mIterator);

	private native void nativeRemove();

	private native boolean nativeSave();
}
