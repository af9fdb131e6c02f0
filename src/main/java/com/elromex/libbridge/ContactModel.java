/*
 * Keeps the contact list (friends, groups, letter indexers) and the black list in memory and
 * mirrors each change into CacheStore. open() builds both lists once from CacheStore, adds the
 * current user as a friend and sorts everything; close() drops them. The static wrappers below
 * update CacheStore and the in-memory list together. Appends write the cache first, while removals
 * touch the cache only when the in-memory removal found the item. Friend, group and black items
 * are all kept ordered by their pinyin names through compareImpl.
 */
package com.elromex.libbridge;

import android.content.Context;
import android.text.TextUtils;

import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.ContactIndexerUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.PinYin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactModel {

	/**
	 * Null until open() runs and again after close(); wrappers that call getContactList() directly
	 * need open() to have run first.
	 */
	private static ContactList sContactList = null;

	/**
	 * Same lifecycle as sContactList, set by open() and cleared by close().
	 */
	private static BlackList sBlackList = null;

	/**
	 * Friends and groups are each kept sorted by pinyin name, and the letter indexers are derived
	 * from the sorted friend list.
	 */
	public static class ContactList {
		private ArrayList<FriendItem> mFriendItems = new ArrayList<ContactModel.FriendItem>();

		private ArrayList<ContactGroupItem> mContactGroups = new ArrayList<ContactModel.ContactGroupItem>();

		/**
		 * Always derived from mFriendItems: rebuilt after every friend sort, adjusted when a
		 * friend is removed, and cleared with the friends.
		 */
		ArrayList<ContactIndexerUtils.LetterIndexer> mLetterIndexers = new ArrayList<ContactIndexerUtils.LetterIndexer>();

		/**
		 * Returns the backing list itself, so changes made through it skip sorting and indexer
		 * updates.
		 */
		public ArrayList<FriendItem> getFriendItemList() {
			return mFriendItems;
		}

		public int getFriendItemsCount() {
			return mFriendItems.size();
		}

		public FriendItem getFriendItem(int index) {
			return mFriendItems.get(index);
		}

		/**
		 * Each add re-sorts the whole list and rebuilds the indexers, so adding n friends one by
		 * one costs n sorts.
		 */
		void addFriendItem(FriendItem friendItem) {
			mFriendItems.add(friendItem);
			sortFriendItems();
		}

		/**
		 * Removes only the first friend whose id matches (TextUtils.equals also matches two
		 * nulls). Returning right after the removal keeps the for-each from stepping over the
		 * changed list. The indexers are then adjusted using the removed friend's pinyin name.
		 */
		boolean removeFriendItem(String friendId) {
			for (FriendItem item : mFriendItems) {
				if (TextUtils.equals(item.getFriendId(), friendId)) {
					mFriendItems.remove(item);
					ContactIndexerUtils.rebuildFriendLetterIndexers(
							mLetterIndexers, item.getPinyinScreenName());
					return true;
				}
			}
			return false;
		}

		public int getGroupItemsCount() {
			return mContactGroups.size();
		}

		public ContactGroupItem getGroupItem(int index) {
			return mContactGroups.get(index);
		}

		/**
		 * Groups are re-sorted on every add, but no letter indexers are kept for them.
		 */
		void addGroupItem(ContactGroupItem groupItem) {
			mContactGroups.add(groupItem);
			sortGroupItems();
		}

		/**
		 * Linear scan that returns the first group with this id, or null when none matches.
		 */
		ContactGroupItem findGroupItem(int groupId) {
			for (ContactGroupItem item : mContactGroups) {
				if (item.getGroupId() == groupId) {
					return item;
				}
			}
			return null;
		}

		boolean removeGroupItem(int groupId) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null) {
				mContactGroups.remove(groupItem);
				return true;
			}
			return false;
		}

		/**
		 * Changing the name also recomputes the pinyin key, but the group list is not re-sorted
		 * here. Does nothing for an unknown group.
		 */
		void updateContactGroupName(int groupId, String groupName) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null) {
				groupItem.setScreenName(groupName);
			}
		}

		void updateContactGroupAvatar(int groupId, String avatarUrl) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null) {
				groupItem.setAvatar(avatarUrl);
			}
		}

		/**
		 * Ignores an unknown group or a null array, and does not check for ids already present, so
		 * duplicates can be added.
		 */
		void addContactGroupMembers(int groupId, int[] members) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null && members != null) {
				for (int memberId : members) {
					groupItem.addMemberId(memberId);
				}
			}
		}

		/**
		 * Removes only the first matching id; the break is needed because removing shifts later
		 * members down one index.
		 */
		void removeContactGroupMember(int groupId, int memberId) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null) {
				for (int i = 0; i < groupItem.getMembersCount(); i++) {
					if (memberId == groupItem.getMemberId(i)) {
						groupItem.removeMemberId(i);
						break;
					}
				}
			}
		}

		void changeContactGroupCreator(int groupId, int newCreratorId) {
			ContactGroupItem groupItem = findGroupItem(groupId);
			if (groupItem != null) {
				groupItem.setCreatorId(newCreratorId);
			}
		}

		/**
		 * Friends and indexers are cleared together so no indexer is left pointing at removed
		 * friends.
		 */
		void removeAllContactUserItems() {
			mFriendItems.clear();
			mLetterIndexers.clear();
		}

		void removeAllContactGroupItems() {
			mContactGroups.clear();
		}

		public ArrayList<ContactIndexerUtils.LetterIndexer> getFriendIndexerList() {
			return mLetterIndexers;
		}

		public int getFriendIndexersCount() {
			return mLetterIndexers.size();
		}

		public ContactIndexerUtils.LetterIndexer getFriendIndexer(int index) {
			return mLetterIndexers.get(index);
		}

		/**
		 * Must sort before building the indexers, because they are built from the list order.
		 */
		void sortFriendItems() {
			Collections.sort(mFriendItems, new Comparator<FriendItem>() {
				@Override
				public int compare(FriendItem lhs, FriendItem rhs) {
					return compareImpl(lhs.getPinyinScreenName(),
							rhs.getPinyinScreenName());
				}
			});
			ContactIndexerUtils.buildFriendLetterIndexers(mFriendItems, mLetterIndexers);
		}

		void sortGroupItems() {
			Collections.sort(mContactGroups, new Comparator<ContactGroupItem>() {
				@Override
				public int compare(ContactGroupItem lhs, ContactGroupItem rhs) {
					return compareImpl(lhs.getPinyinScreenName(),
							rhs.getPinyinScreenName());
				}
			});
		}

		void sortAll() {
			sortFriendItems();
			sortGroupItems();
		}
	}

	/**
	 * Black items kept sorted by pinyin name, re-sorted on each add.
	 */
	public static class BlackList {
		private ArrayList<BlackItem> mBlackItems = new ArrayList<BlackItem>();

		public int getBlackItemsCount() {
			return mBlackItems.size();
		}

		public BlackItem getBlackItem(int index) {
			return mBlackItems.get(index);
		}

		void addBlackItem(BlackItem blackItem) {
			mBlackItems.add(blackItem);
			sortBlackItems();
		}

		/**
		 * First match only; returning right after the removal keeps the loop from continuing over
		 * the changed list.
		 */
		boolean removeBlackItem(String blackId) {
			for (BlackItem item : mBlackItems) {
				if (TextUtils.equals(item.getBlackId(), blackId)) {
					mBlackItems.remove(item);
					return true;
				}
			}
			return false;
		}

		void removeAllBlackItems() {
			mBlackItems.clear();
		}

		void sortBlackItems() {
			Collections.sort(mBlackItems, new Comparator<BlackItem>() {
				@Override
				public int compare(BlackItem lhs, BlackItem rhs) {
					return compareImpl(lhs.getPinyinScreenName(),
							rhs.getPinyinScreenName());
				}
			});
		}
	}

	/**
	 * The pinyin key is recomputed whenever the screen name is set (JSON constructor,
	 * resetWithJsonData, setScreenName), so the sort key follows the name.
	 */
	public static class ContactGroupItem {
		private int mGroupId;
		private int mCreatorId;
		private String mScreenName;
		private String mPinyinScreenName;
		private boolean mVirtualHuman;
		private String mAvatarUrl;
		private ArrayList<Integer> mMemberIds;

		public ContactGroupItem() {
			mMemberIds = new ArrayList<Integer>();
		}

		/**
		 * The virtual flag is true only when the "virtual" string is exactly "y". If reading
		 * "members" throws JSONException, the error is printed and ids read before it are kept.
		 */
		public ContactGroupItem(JSONObject json) {
			mGroupId = Json.getInteger(json, "gid");
			mCreatorId = Json.getInteger(json, "creator");
			mAvatarUrl = Json.getString(json, "avatar");
			mScreenName = Json.getString(json, "name");
			mPinyinScreenName = PinYin.getPinYin(mScreenName);
			mVirtualHuman = Json.getString(json, "virtual").equals("y");
			mMemberIds = new ArrayList<Integer>();
			try {
				JSONArray members = Json.getJSONArray(json, "members");
				for (int i = 0; members != null && i < members.length(); i++) {
					mMemberIds.add(Integer.valueOf(members.getInt(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same parsing as the JSON constructor, but it reuses the existing member list and clears
		 * it first so no old ids remain.
		 */
		public void resetWithJsonData(JSONObject json) {
			mGroupId = Json.getInteger(json, "gid");
			mCreatorId = Json.getInteger(json, "creator");
			mAvatarUrl = Json.getString(json, "avatar");
			mScreenName = Json.getString(json, "name");
			mPinyinScreenName = PinYin.getPinYin(mScreenName);
			mVirtualHuman = Json.getString(json, "virtual").equals("y");
			mMemberIds.clear();
			try {
				JSONArray members = Json.getJSONArray(json, "members");
				for (int i = 0; members != null && i < members.length(); i++) {
					mMemberIds.add(Integer.valueOf(members.getInt(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getGroupId() {
			return mGroupId;
		}

		public void setGroupId(int groupId) {
			mGroupId = groupId;
		}

		public int getCreatorId() {
			return mCreatorId;
		}

		public void setCreatorId(int creatorId) {
			mCreatorId = creatorId;
		}

		/**
		 * A service account is exactly a group with the virtual flag set.
		 */
		public boolean isServiceAccount() {
			return getVirtualHuman();
		}

		public boolean getVirtualHuman() {
			return mVirtualHuman;
		}

		public void setVirtualHuman(boolean virtualHuman) {
			mVirtualHuman = virtualHuman;
		}

		public String getScreenName() {
			return mScreenName;
		}

		public void setScreenName(String screenName) {
			mScreenName = screenName;
			mPinyinScreenName = PinYin.getPinYin(screenName);
		}

		public String getPinyinScreenName() {
			return mPinyinScreenName;
		}

		public String getAvatar() {
			return mAvatarUrl;
		}

		public void setAvatar(String avatarUrl) {
			mAvatarUrl = avatarUrl;
		}

		public int getMembersCount() {
			return mMemberIds.size();
		}

		public int getMemberId(int index) {
			return mMemberIds.get(index).intValue();
		}

		public void addMemberId(int memberId) {
			mMemberIds.add(Integer.valueOf(memberId));
		}

		/**
		 * Takes a position, not an id: an int argument selects ArrayList.remove(int index), not
		 * remove(Object).
		 */
		void removeMemberId(int index) {
			mMemberIds.remove(index);
		}
	}

	/**
	 * Screen name and avatar setters turn null into an empty string, while provider and identity
	 * are stored as given.
	 */
	public static class BindItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private String mProvider;
		private String mIdentity;
		private String mScreenName;
		private String mAvatar;

		public String getProvider() {
			return mProvider;
		}

		public void setProvider(String provider) {
			mProvider = provider;
		}

		public String getIdentity() {
			return mIdentity;
		}

		public void setIdentity(String identity) {
			mIdentity = identity;
		}

		public String getScreenName() {
			return mScreenName;
		}

		public void setScreenName(String screenName) {
			mScreenName = screenName == null ? "" : screenName;
		}

		public String getAvatar() {
			return mAvatar;
		}

		public void setAvatar(String avatar) {
			mAvatar = avatar == null ? "" : avatar;
		}
	}

	/**
	 * The pinyin name is set on its own and is not derived from the screen name, so callers must
	 * set it for sorting and indexing to work.
	 */
	public static class FriendItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private String mFriendId;
		private String mScreenName;
		private String mPinyinScreenName;
		private String mAvatar;
		private ArrayList<BindItem> mBindItems = new ArrayList<ContactModel.BindItem>();

		public String getFriendId() {
			return mFriendId;
		}

		public void setFriendId(String friendId) {
			mFriendId = friendId;
		}

		public String getScreenName() {
			return mScreenName;
		}

		public void setScreenName(String screenName) {
			mScreenName = screenName == null ? "" : screenName;
		}

		public String getPinyinScreenName() {
			return mPinyinScreenName;
		}

		/**
		 * Null becomes an empty string, and compareImpl puts empty names first.
		 */
		public void setPinyinScreenName(String pinyinScreenName) {
			mPinyinScreenName = pinyinScreenName == null ? "" : pinyinScreenName;
		}

		public String getAvatar() {
			return mAvatar;
		}

		public void setAvatar(String avatar) {
			mAvatar = avatar == null ? "" : avatar;
		}

		public int getBindItemsCount() {
			return mBindItems.size();
		}

		public BindItem getBindItem(int index) {
			return mBindItems.get(index);
		}

		public void addBindItem(BindItem bindItem) {
			mBindItems.add(bindItem);
		}
	}

	/**
	 * Like FriendItem: the pinyin sort key is set separately from the screen name.
	 */
	public static class BlackItem {

		private String mBlackId;
		private String mScreenName;
		private String mPinyinScreenName;
		private String mAvatar;
		private ArrayList<BindItem> mBindItems = new ArrayList<ContactModel.BindItem>();

		public String getBlackId() {
			return mBlackId;
		}

		public void setBlackId(String id) {
			mBlackId = id;
		}

		public String getScreenName() {
			return mScreenName;
		}

		public void setScreenName(String screenName) {
			mScreenName = screenName == null ? "" : screenName;
		}

		public String getPinyinScreenName() {
			return mPinyinScreenName;
		}

		public void setPinyinScreenName(String pinyinScreenName) {
			mPinyinScreenName = pinyinScreenName == null ? "" : pinyinScreenName;
		}

		public String getAvatar() {
			return mAvatar;
		}

		public void setAvatar(String avatar) {
			mAvatar = avatar == null ? "" : avatar;
		}

		public int getBindItemsCount() {
			return mBindItems.size();
		}

		public BindItem getBindItem(int index) {
			return mBindItems.get(index);
		}

		public void addBindItem(BindItem bindItem) {
			mBindItems.add(bindItem);
		}
	}

	/**
	 * Cache first, then memory; needs open() to have run, since getContactList() is dereferenced.
	 */
	public static void appendFriendItem(FriendItem friendItem) {
		CacheStore.AppendFriendItem(friendItem);
		getContactList().addFriendItem(friendItem);
	}

	/**
	 * The cache entry is removed only if the friend was found in memory.
	 */
	public static void removeFriendItem(String friendId) {
		if (getContactList().removeFriendItem(friendId)) {
			CacheStore.RemoveFriendItem(friendId);
		}
	}

	/**
	 * Synchronized with close() and runs its loading only once per open/close cycle.
	 */
	public synchronized static void open() {
		if (sContactList == null) {
			sContactList = new ContactList();
			// CacheStore is given the new list to fill.
			CacheStore.GetContactList(sContactList);
			// Must run after sContactList is assigned, because addMyselfToContactList adds into
			// that field.
			addMyselfToContactList();
			// Sorts friends again and also groups, which loading by itself does not sort.
			sContactList.sortAll();
		}
		if (sBlackList == null) {
			sBlackList = new BlackList();
			CacheStore.GetBlackList(sBlackList);
			sBlackList.sortBlackItems();
		}
	}

	public synchronized static void close() {
		sContactList = null;
		sBlackList = null;
	}

	public static ContactList getContactList() {
		return sContactList;
	}

	public static BlackList getBlackList() {
		return sBlackList;
	}

	/**
	 * Clears cache and memory, then re-adds the current user so the in-memory list keeps that
	 * entry.
	 */
	public static void removeAllContactItems() {
		CacheStore.RemoveAllContactItems();
		if (sContactList != null) {
			sContactList.removeAllContactUserItems();
			addMyselfToContactList();
		}
	}

	public static void appendContactGroupItem(ContactGroupItem groupItem) {
		CacheStore.AppendContactGroupItem(groupItem);
		getContactList().addGroupItem(groupItem);
	}

	public static void removeContactGroupItem(int groupId) {
		if (getContactList().removeGroupItem(groupId)) {
			CacheStore.RemoveContactGroupItem(groupId);
		}
	}

	/**
	 * The cache is cleared even when the lists are not open; memory is cleared only if it exists.
	 */
	public static void removeAllContactGroups() {
		CacheStore.RemoveAllContactGroups();
		if (sContactList != null) {
			sContactList.removeAllContactGroupItems();
		}
	}

	/**
	 * Updates memory first, then replaces the cached group by removing it and appending the
	 * updated object. The cache is left alone when the group is unknown.
	 */
	public static void updateContactGroupName(int groupId, String groupName) {
		getContactList().updateContactGroupName(groupId, groupName);
		ContactGroupItem groupItem = getContactList().findGroupItem(groupId);
		if (groupItem != null) {
			CacheStore.RemoveContactGroupItem(groupId);
			CacheStore.AppendContactGroupItem(groupItem);
		}
	}

	public static void updateContactGroupAvatar(int groupId, String avatarUrl) {
		getContactList().updateContactGroupAvatar(groupId, avatarUrl);
		ContactGroupItem groupItem = getContactList().findGroupItem(groupId);
		if (groupItem != null) {
			CacheStore.RemoveContactGroupItem(groupId);
			CacheStore.AppendContactGroupItem(groupItem);
		}
	}

	/**
	 * Cache first, then memory; the in-memory step does nothing when the group is not loaded.
	 */
	public static void addContactGroupMembers(int groupId, int[] members) {
		CacheStore.AddContactGroupMembers(groupId, members);
		getContactList().addContactGroupMembers(groupId, members);
	}

	public static void removeContactGroupMember(int groupId, int memberId) {
		CacheStore.RemoveContactGroupMember(groupId, memberId);
		getContactList().removeContactGroupMember(groupId, memberId);
	}

	public static void changeContactGroupCreator(int groupId, int newCreratorId) {
		CacheStore.ChangeContactGroupCreator(groupId, newCreratorId);
		getContactList().changeContactGroupCreator(groupId, newCreratorId);
	}

	public static void appendBlackItem(BlackItem blackItem) {
		CacheStore.AppendBlackItem(blackItem);
		getBlackList().addBlackItem(blackItem);
	}

	public static void removeBlackItem(String blackId) {
		if (getBlackList().removeBlackItem(blackId)) {
			CacheStore.RemoveBlackItem(blackId);
		}
	}

	public static void removeAllBlackItems() {
		CacheStore.RemoveAllBlackItems();
		if (sBlackList != null) {
			sBlackList.removeAllBlackItems();
		}
	}

	/**
	 * Strange friends live only in CacheStore, with no in-memory copy.
	 */
	public static int[] getAllStrangeFriends() {
		return CacheStore.GetAllStrangeFriends();
	}

	public static void appendStrangeFriend(int friendId) {
		CacheStore.AppendStrangeFriend(friendId);
	}

	public static void removeStrangeFriend(int friendId) {
		CacheStore.RemoveStrangeFriend(friendId);
	}

	public static int getStrangeFriendsCount() {
		return CacheStore.GetStrangeFriendsCount();
	}

	// Empty names sort first, then non-letter names, then letters ignoring case
	private static int compareImpl(String ls, String rs) {
		// The default of 1 covers a non-empty left against an empty right, and a letter-first left
		// against a non-letter-first right.
		int result = 1;
		boolean lsIsEmpty = TextUtils.isEmpty(ls);
		if (lsIsEmpty || TextUtils.isEmpty(rs)) {
			if (lsIsEmpty) {
				result = TextUtils.isEmpty(rs) ? 0 : -1;
			}
		} else {
			// Letter status comes from ContactIndexerUtils.isLetterCharacter on the first
			// character of each name.
			boolean lcIsLetter = ContactIndexerUtils.isLetterCharacter(ls.charAt(0));
			if (lcIsLetter == ContactIndexerUtils.isLetterCharacter(rs.charAt(0))) {
				// Both sides are of the same kind here, so "bob" vs "Alice" gives a positive value
				// and "Alice" sorts first.
				result = ls.compareToIgnoreCase(rs);
			} else if (!lcIsLetter) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Builds an entry for the current user from UserPreference. The pinyin name is computed here
	 * because FriendItem does not derive it from the screen name.
	 */
	private static void addMyselfToContactList() {
		Context context = AppContext.getContext();
		FriendItem me = new FriendItem();
		me.setFriendId(UserPreference.getUserId(context));
		String userName = UserPreference.getScreenName(context);
		me.setScreenName(userName);

		me.setPinyinScreenName(PinYin.getPinYin(userName));
		me.setAvatar(UserPreference.getAvatarUrl(context));
		// addFriendItem sorts and rebuilds the indexers, so the user lands in name order rather
		// than at the end.
		sContactList.addFriendItem(me);
	}

}
