/*
 * Chat list item that wraps a PLTMessage and reads or writes its target, sequence number, sender
 * and creation date directly in that message. It decides which side a message is drawn on by
 * comparing the sender id with the current user id from preferences. Upload state, copy and
 * forward flags and a thumbnail file name live only on the item, not in the message.
 */
package com.elromex.live255.model;

import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;

import java.util.Date;

public class BaseMessageItem {
    public static enum ViewAlignment { ViewAlignmentLeft, ViewAlginmentRight }

    public static enum MessageItemState { MessageState_Failed, MessageState_Normal, MessageState_Uploading }

    public MessageItemState mItemState = MessageItemState.MessageState_Normal;
    public boolean mHideCreateTime;
    /**
     * Copy starts off and forward starts on; subclasses change these in their constructors.
     */
    public boolean mFreshItem = false;
    public boolean mCanCopy = false;
    public boolean mCanForward = true;

    public PLTMessage mPLTMessage;
	
	public BaseMessageItem(PLTMessage msg) {
		mPLTMessage = msg;
	}
	
	/**
	 * The P id is stored as the message's target id.
	 */
	public void setPId(int pId) {
		mPLTMessage.setTargetId(pId);
	}
	
	public int getPId() {
		return mPLTMessage.getTargetId();
	}
	
	/**
	 * The M id is stored as the message's sequence number.
	 */
	public void setMId(int mId) {
		mPLTMessage.setSequenceNumber(mId);
	}
	
	public int getMId() {
		return mPLTMessage.getSequenceNumber();
	}
	
	/**
	 * The sender fields go into the message's user object, so that user must be non-null.
	 */
	public void setUserId(int userId) {
		mPLTMessage.getUser().setObjectId(userId);
	}
	
	public int getUserId() {
		return mPLTMessage.getUser().getObjectId();
	}
	
	public void setScreenName(String screenName) {
		mPLTMessage.getUser().setName(screenName);
	}
	
	public String getScreenName() {
		return mPLTMessage.getUser().getName();
	}
	
	public void setAvatarUrl(String avatarUrl) {
		mPLTMessage.getUser().setAvatarUrl(avatarUrl);
	}
	
	public String getAvatarUrl() {
		return mPLTMessage.getUser().getAvatarUrl();
	}
	
	public void setCreateDate(Date createAt) {
		mPLTMessage.setCreatedAt(createAt);
	}
	
	public Date getCreateDate() {
		return mPLTMessage.getCreatedAt();
	}

    public ViewAlignment getViewAlignment() {
        int userId = getUserId();
        // The sender id is compared with the current user's id; for example, sender 42 with a
        // stored id of 42 gives right alignment, and any other sender gives left.
        boolean myMessage = (userId == Integer.valueOf(UserPreference.getUserId(AppContext.getContext())));

        return myMessage ? ViewAlignment.ViewAlginmentRight : ViewAlignment.ViewAlignmentLeft;
    }

    /**
     * Kept on the item only, never written into the message.
     */
    private String thumbnailImageFile;

    public void setThumbnailImageFile(String fileName) {
        thumbnailImageFile = fileName;
    }

    public String getThumbnailImageFile() {
        return thumbnailImageFile;
    }
}
