/*
 * Broadcast model that is filled from JSON or from a native store, and written back to that store
 * through JNI calls. setValuesFromJson also saves an owner built from the same JSON when no stored
 * user is found, and saves a media record for audio, video and picture types. The owner and the
 * media are looked up lazily and cached in fields. Equality and hashing use the object id alone,
 * and save refuses any broadcast whose id is 0. Thumbnail size and URL are derived from the
 * media's type and dimensions.
 */
package com.elromex.live255.model;

import android.graphics.Point;

import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PLTBroadcast extends PLTModel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Bound passed to ImageUtil.getPictureDisplaySize for picture thumbnails; the two points are
     * fixed 158x210 and 210x158 sizes used for videos and other types.
     */
    private static final float kMaxPictureDisplaySize = 210;
    private static final Point kMaxPictureDimensionPortrait = new Point(158, 210);
    private static final Point kMaxPictureDimensionLandscape = new Point(210, 158);
    
    
    /**
     * Each type carries the code the API uses for it; None maps to the empty string.
     */
    public static enum PLTBroadcastType { 
    	None(""), 
    	Text("t"), 
    	Audio("a"), 
    	Video("v"), 
    	Picture("p");
    	
    	private final String apiValue;
    	
    	PLTBroadcastType(String apiValue) {
    		this.apiValue = apiValue;
    	}
    	
    	/**
    	 * Finds the type by its API code; for example, "v" gives Video. Null or any unknown code
    	 * throws IllegalArgumentException.
    	 */
    	public static PLTBroadcastType valueOfApiKey(String val) {
    		if (val == null) {
    			throw new IllegalArgumentException();
    		}
    		for (PLTBroadcastType t : values()) {
    			if (t.apiValue.equals(val)) {
    				return t;
    			}
    		}
    		throw new IllegalArgumentException();
    	}
    }
    
    // Data members
    private int mOwnerId;
    /**
     * Filled on demand from mOwnerId; setOwner sets both together.
     */
    private PLTUser mCachedOwner;
    private String mTitle;
    private String mContent;
    private PLTBroadcastType mType;
    /**
     * Defaults to epoch time 0 until a setter or the JSON replaces it.
     */
    private Date mCreatedAt = new Date(0);
    private String mAudience;

    private int mWatchCount;
    private int mLikeCount;
    private int mCommentCount;
    private boolean mLiked;
    
    // Media data
    private PLTMedia mMedia;

    /**
     * Opens a native cursor and adds broadcasts until it yields null; the result is an empty list
     * when the store has none.
     */
    public static ArrayList<PLTBroadcast> readFromCache() {
        ArrayList<PLTBroadcast> broadcasts = new ArrayList<PLTBroadcast>();
        PLTBroadcast broadcast;
        final int cursor = nativeLoadBroadcast();
        while ((broadcast = nativeNextBroadcast(cursor)) != null) {
            broadcasts.add(broadcast);
        }
        return broadcasts;
    }

    /**
     * Same cursor loop, but the native load is limited to the given user id.
     */
    public static ArrayList<PLTBroadcast> readFromCache(int userId) {
        ArrayList<PLTBroadcast> broadcasts = new ArrayList<PLTBroadcast>();
        PLTBroadcast broadcast;
        final int cursor = nativeLoadBroadcast(userId);
        while ((broadcast = nativeNextBroadcast(cursor)) != null) {
            broadcasts.add(broadcast);
        }
        return broadcasts;
    }
    
    public static PLTBroadcast findBroadcast(int objectId) {
        return nativeFindBroadcast(objectId);
    }
    
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
    
    /**
     * Looks the owner up only while nothing is cached. A null result is not kept, so the lookup
     * runs again on the next call.
     */
    public PLTUser getOwner() {
        if (mCachedOwner == null) {
            mCachedOwner = PLTUser.findUser(mOwnerId);
        }
        return mCachedOwner;
    }

    /**
     * The owner must be non-null, because its id is read here.
     */
    public void setOwner(PLTUser owner) {
        mCachedOwner = owner;
        mOwnerId = owner.getObjectId();
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public PLTBroadcastType getType() {
		return mType;
	}
    
    public void setType(PLTBroadcastType type) {
    	mType = type;
    }
    
    /**
     * Takes the API code. A null or unknown code throws and leaves mType unchanged.
     */
    public void setType(String val) {
    	mType = PLTBroadcastType.valueOfApiKey(val);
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

    public String getAudience() {
        return mAudience;
    }

    public void setAudience(String audience) {
        mAudience = audience;
    }

    public int getWatchCount() {
        return mWatchCount;
    }

    public void setWatchCount(int watchCount) {
        mWatchCount = watchCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }
    
    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public boolean isLiked() {
        return mLiked;
    }

    public void setLiked(boolean liked) {
        mLiked = liked;
    }
    
	/**
	 * For audio, video and picture types with no media set, loads the media from the store. If
	 * none is found, the empty media is returned but not kept, so the lookup repeats next time.
	 * Otherwise mMedia is returned as is and may be null. While mMedia is null, mType must be set,
	 * because the switch in hasMediaContent cannot take a null type.
	 */
	public PLTMedia getMedia() {
		if (mMedia == null && hasMediaContent(mType)) { 
			// If media info is not preset, try to load it from DB
			mMedia = PLTMedia.findMedia(mObjectId, 0);
			// If no media info is available, return an empty media object
			return mMedia != null ? mMedia : PLTMedia.emptyMedia();
		}
		return mMedia;
	}
	
	public void setMedia(PLTMedia media) {
		mMedia = media;
	}
	
	/**
	 * True only when the audience code is "a"; a null audience throws.
	 */
	public boolean allowsEveryone() {
		return mAudience.equals("a");
	}
	
	/**
	 * Builds the web play URL from the object id through the shared API client.
	 */
	public String getLink() {
		final int id = getObjectId();
		return UserAPIClient.instance().makeBroadcastWebPlayUrl(id);
	}
	
	/**
	 * The object id as text is the image cache key.
	 */
	public String getImageCacheKey() {
		return String.valueOf(mObjectId);
	}
	
	/**
	 * Reads mMedia directly instead of calling getMedia, so the media must already be set.
	 * Pictures are scaled by ImageUtil within the 210 bound, videos get the fixed box for their
	 * orientation, and all other types get the portrait box.
	 */
	public Point getThumbnailDimension() {
		if (mMedia.getType() == PLTMedia.PLTMediaType.Picture) {
			return ImageUtil.getPictureDisplaySize(mMedia.getWidth(), mMedia.getHeight(), kMaxPictureDisplaySize);
		} else if (mMedia.getType() == PLTMedia.PLTMediaType.Video) {
			return mMedia.isPortrait() ? kMaxPictureDimensionPortrait : kMaxPictureDimensionLandscape;
		} 
		return kMaxPictureDimensionPortrait;

	}

	/**
	 * Null when there is no media. Otherwise it is the media's picture URL, which for pictures is
	 * replaced by a resized URL built for the same display size as getThumbnailDimension.
	 */
	public String getThumbnailUrl() {
		String url;
		if (!hasMedia()) {
			url = null;
		} else {
			url = mMedia.getPictureUrl();
			if(mMedia.getType() == PLTMedia.PLTMediaType.Picture) {
				Point suggestDimension = ImageUtil.getPictureDisplaySize(mMedia.getWidth(), mMedia.getHeight(), kMaxPictureDisplaySize);
				url = TimelineUtils.getResizedImageUrl(mMedia.getPictureUrl(), suggestDimension);
			}
		}

		return url;
	}

	
    /**
     * Mixes the class hash with the object id, which matches equals comparing only the ids of
     * same-class objects.
     */
    @Override
    public int hashCode() {
        final int HASH_PRIME = 31;
        int result = HASH_PRIME * 3 + getClass().hashCode();
        result = HASH_PRIME * result + mObjectId;
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj != null) {
            if (obj == this) {
                equals = true;
            } else if (obj.getClass() == this.getClass()) {
                PLTBroadcast other = (PLTBroadcast)obj;
                equals = (this.mObjectId == other.getObjectId());
            }
        }
        return equals;
    }

    @Override
    public void setValuesFromJson(JSONObject json) {
        // The object id is read first because the media record below is keyed on it.
        mObjectId = Json.getInteger(json, "_id");

        mOwnerId = Json.getInteger(json, "uid");
        // Reuses a stored user. Only when none is found is a user built from this same JSON and
        // saved.
        PLTUser owner = PLTUser.findUser(mOwnerId);
        if (owner == null) {
            // If fail to fetch user data from DB, construct user data from json
            owner = new PLTUser();
            owner.setValuesFromJson(json);
            owner.save();
        }
        mCachedOwner = owner;

        mTitle = Json.getString(json, "title");
        mContent = Json.getString(json, "text");

        String typeStr = Json.getString(json, "mtype");
        // An unknown or missing mtype throws here, before the media, date, audience and counters
        // are read.
        mType = PLTBroadcastType.valueOfApiKey(typeStr);

        // Media-bearing types get a media record parsed from the same JSON and saved at once.
        // Other types get the empty media object.
        if (hasMediaContent(mType)) {
			PLTMedia media = new PLTMedia();
			media.setValuesFromJson(json, mObjectId, 0);
			media.save();
			mMedia = media;
        } else {
        	mMedia = PLTMedia.emptyMedia();
        }

        mCreatedAt = Json.getDate(json, "ts");
        mAudience = Json.getString(json, "public");

        mWatchCount = Json.getInteger(json, "total_watcher_counter");
        mLikeCount = Json.getInteger(json, "liker_counter");
        mCommentCount = Json.getInteger(json, "comment_counter");
        mDelegator = Json.getInteger(json, "delegator");
    }

    @Override
    protected void setValuesFromCache(Object cachedObect) {
        // nop
    }

    /**
     * An id of 0 is skipped with false; any other id is written by the native store.
     */
    @Override
    public boolean save() {
        if (mObjectId == 0) {
            // Broadcast without ID will not be saved
            return false;
        }

        nativeSave();
        return true;
    }
    
    /**
     * Writes only if the broadcast is already in the store, then saves its media too. A broadcast
     * not yet stored stays unsaved.
     */
    public void update() {
        PLTBroadcast cachedBroadcast = findBroadcast(mObjectId);
        if (cachedBroadcast != null) {
            save();
            if (hasMedia()) {
            	mMedia.save();
            }
        }
    }

    /**
     * Removes the broadcast from the native store, then its media if there is any.
     */
    @Override
    public void remove() {
        nativeRemove();
        if (hasMedia()) {
        	mMedia.remove();
        }
    }

    /**
     * Goes through getMedia, so it may trigger the lazy media lookup.
     */
    public boolean hasMedia () { 
    	return getMedia() != null && getMedia().getType() != PLTMedia.PLTMediaType.None;
    }
    
    /**
     * True for Audio, Video and Picture. Text and None fall to the default and give false.
     */
    private static boolean hasMediaContent(PLTBroadcastType type) { 
  
		boolean hasMedia = false;
		switch (type) {
			case Audio: {
				hasMedia = true;
			}
			break;
			
			case Video: {
				hasMedia = true;
			}
			break;
			
			case Picture: {
				hasMedia = true;
			}
			break;
			
			default: {
			}
			break;
		}
		return hasMedia;
    }

    @Override
    public void invalidate() {
    	nativeInvalidate();
    }
    
	private void setOwnerId(int owner) {
		mOwnerId = owner;
	}
	
	private int getOwnerId() {
		return mOwnerId;
	}
	
	/**
	 * Creation time truncated to whole seconds; for example, 1500 ms gives 1.
	 */
	private long getCreatedTime() {
		return TimeUnit.MILLISECONDS.toSeconds(mCreatedAt.getTime());
	}

    /**
     * The API code of mType; a null type throws here.
     */
    private String getTypeValue() {
    	return mType.apiValue;
    }

    private int mDelegator;
    public int getDelegator() {
        return mDelegator;
    }

    public void setDelegator(int delegator) {
        mDelegator = delegator;
    }

    ////////////////////////// JNI interfaces /////////////////////////////////
    
	private static native PLTBroadcast nativeFindBroadcast(int objectId);
	/**
	 * Each load returns a cursor handle, which nativeNextBroadcast reads until it returns null.
	 */
	private static native int nativeLoadBroadcast();
	private static native int nativeLoadBroadcast(int userId);
	private static native PLTBroadcast nativeNextBroadcast(int cursor);
	private native void nativeSave();
	private native void nativeRemove();
	private native void nativeInvalidate();
}
