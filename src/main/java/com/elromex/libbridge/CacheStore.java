/*
 * Exposes a natively implemented store for cache directories, contact groups, friends, a black
 * list, strange friends and media publish records. Each private native method is reached through a
 * public static wrapper that forwards its arguments unchanged, or is called directly within the
 * package. The class keeps no Java-side state. PublishData is the record type handed to and from
 * the native publish calls.
 */
package com.elromex.libbridge;

public class CacheStore
{
	/**
	 * Mutable record with no validation; every setter overwrites its field unconditionally.
	 */
	public static final class PublishData
	{
		private String mUuid;
		private int mPublishId; //发布ID
		private boolean mIsPublic; //是否公共的
		private int mRotateDegree; //旋转角度
		private float mLongitude; //经度
		private float mLatitude; //纬度
		private String mTitle; //视频标题

		public static final int kInvalidLocationData = 2012;
		
		public String getUuid()
		{
			return mUuid;
		}

		public void setUuid(String uuid)
		{
			this.mUuid = uuid;
		}
		
		public int getPublishId()
		{
			return mPublishId;
		}

		public void setPublishId(int publishId)
		{
			this.mPublishId = publishId;
		}

		public boolean getIsPublic()
		{
			return mIsPublic;
		}

		public void setIsPublic(boolean isPublic)
		{
			this.mIsPublic = isPublic;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public void setTitle(String title)
		{
			this.mTitle = title;
		}
		
		public float getLongitude()
		{
			return mLongitude;
		}

		public void setLongitude(float longitude)
		{
			this.mLongitude = longitude;
		}

		public float getLatitude()
		{
			return mLatitude;
		}

		public void setLatitude(float latitude)
		{
			this.mLatitude = latitude;
		}
		
		public int getRotateDegree()
		{
			return mRotateDegree;
		}

		public void setRotateDegree(int rotateDegree)
		{
			this.mRotateDegree = rotateDegree;
		}
		
		/**
		 * Leaves the strings null, the numbers 0 and the flag false until setters run.
		 */
		public PublishData()
		{
		}
		
		/**
		 * The argument order differs from the field order, with title third and rotateDegree last;
		 * mPublishId is not taken and stays 0 until setPublishId is called.
		 */
		public PublishData(String uuid, boolean isPublic, String title, float longitude, float latitude, int rotateDegree)
		{
			mUuid = uuid;
			mIsPublic = isPublic;
			mLongitude = longitude;
			mLatitude = latitude;
			mRotateDegree = rotateDegree;
			mTitle = title;
		}
	}
	
	/**
	 * Int codes for the mediaType argument of appendMediaPublishData: 0 to 4 for the known kinds,
	 * with -1 kept apart for Unknown.
	 */
	public static final int kMediaType_Unknown = -1;
	public static final int kMediaType_Broadcast_Big_Video = 0;
	public static final int kMediaType_Broadcast_Audio = 1;
	public static final int kMediaType_Chat_Big_Video = 2;
	public static final int kMediaType_Chat_Small_Video = 3;
	public static final int kMediaType_Chat_Audio = 4;
	
	/**
	 * Native entry point; its public wrapper below only forwards the directory string.
	 */
	private static final native void SetupImageCacheDirectory(String filesDir);
    public static void setupImageCacheDirectory(String filesDir)
    {
        SetupImageCacheDirectory(filesDir);
    }

	/**
	 * The wrapper returns the native boolean directly; privateId and filesDir are passed through
	 * without checks.
	 */
	private static final native boolean OpenStore(int privateId, String filesDir);
    public static boolean openStore(int privateId, String filesDir)
    {
        return OpenStore(privateId, filesDir);
    }

	private static final native void CloseStore();
    public static void closeStore()
    {
        CloseStore();
    }

	private static final native String AvatarCacheDirectory();
    public static String avatarCacheDirectory()
    {
    	return AvatarCacheDirectory();
    }
	
	private static final native void CleanAvatarCache(String userAvatar, String avatarCacheDirectory);
    /**
     * The caller supplies only the avatar; the directory is fetched from native code on every call
     * through avatarCacheDirectory, so two native calls run in sequence.
     */
    public static void cleanAvatarCache(String userAvatar)
    {
        CleanAvatarCache(userAvatar, avatarCacheDirectory());
    }
	
	private static final native String ThumbnailCacheDirectory();
	public static String thumbnailCacheDirectory()
	{
		return ThumbnailCacheDirectory();
	}
	
	private static final native void CleanThumbnailCache(String thumbnailCacheDirectory);
	/**
	 * The same pattern with no caller arguments: it first asks native code for the thumbnail
	 * directory, then passes it back to be cleaned.
	 */
	public static void cleanThumbnailCache()
    {
		CleanThumbnailCache(thumbnailCacheDirectory());
    }
	
	/**
	 * These natives have no public wrappers, so only code in com.elromex.libbridge can call them;
	 * items and lists are typed as Object, which leaves type checking to the native side.
	 */
	static final native void AppendContactGroupItem(Object contactGroupItem);

	static final native void RemoveContactGroupItem(int groupId);
	
	static final native void UpdateContactGroupName(int groupId, String groupName);

	static final native void UpdateContactGroupAvatar(int groupId, String groupAvatarImagePath);
	
	static final native void ChangeContactGroupCreator(int groupId, int creatorId);
	
	static final native void RemoveAllContactGroups();

	static final native void AddContactGroupMembers(int groupId, int[] members);

	static final native void RemoveContactGroupMember(int groupId, int member);

	static final native void AppendFriendItem(Object friendItem);

	static final native void RemoveFriendItem(String memberCode);

	static final native void RemoveAllContactItems();

	static final native void GetContactList(Object friendAndGroupList);
	
	static final native void AppendBlackItem(Object blackItem);
	
	static final native void RemoveBlackItem(String memberCode);
	
	static final native void GetBlackList(Object blackItemList);
	
	static final native void RemoveAllBlackItems();
	
	static final native void AppendStrangeFriend(int strangeFriendId);
	
	static final native void RemoveStrangeFriend(int strangeFriendId);
	
	/**
	 * The ids come back as an int array, and the count is a separate native call.
	 */
	static final native int[] GetAllStrangeFriends();
	
	static final native int GetStrangeFriendsCount();
	
	private static final native void AppendMediaPublishData(Object publishData, int mediaType);
	/**
	 * A PublishData is accepted but passed to native code as a plain Object, together with one of
	 * the media type codes.
	 */
	public static void appendMediaPublishData(PublishData publishData, int mediaType)
	{
		AppendMediaPublishData(publishData, mediaType);
	}
	
	private static final native int LookupMediaType(String uuid);
	public static int lookupMediaType(String uuid)
	{
		return LookupMediaType(uuid);
	}
	
	private static final native void RemoveMediaPublishData(String uuid);
	public static void removeMediaPublishData(String uuid)
	{
		RemoveMediaPublishData(uuid);
	}
	
	private static final native void RemoveMediaPublishDataWithFilter(Object[] uuidsFilter);
	/**
	 * Java array covariance lets the String[] be passed where Object[] is declared, so no
	 * conversion step is needed.
	 */
	public static void removeMediaPublishDataWithFilter(String[] uuidsFilter)
	{
		RemoveMediaPublishDataWithFilter(uuidsFilter);
	}
	
	private static final native boolean GetMediaPublishData(String uuid, Object publishData);
	/**
	 * The caller supplies the PublishData instance, and the native boolean result is returned as
	 * is.
	 */
	public static boolean getMediaPublishData(String uuid, PublishData publishData)
	{
		return GetMediaPublishData(uuid, publishData);
	}
	
	private static final native void UpdatePublishIdForPublishData(String uuid, int publishId);
	public static void updatePublishIdForPublishData(String uuid, int publishId)
	{
		UpdatePublishIdForPublishData(uuid, publishId);
	}
	
	private static final native String GetMediaTitleForPublishData(String uuid);
	public static String getMediaTitleForPublishData(String uuid)
	{
		return GetMediaTitleForPublishData(uuid);
	}
	
	private static final native int GetPublishDataCount();
	/**
	 * The count is read from native code on each call; nothing is cached in Java.
	 */
	public static int getPublishDataCount()
	{
		return GetPublishDataCount();
	}
}
