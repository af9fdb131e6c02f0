/*
 * Shows contacts from the global contact list as one flat, selectable list, optionally leaving out
 * given user ids. An optional pick-group row comes first, then for each letter a header row
 * followed by that letter's friends. getItem maps a position to a Boolean, an upper-case letter
 * String or a FriendItem, and the view-type, view and selection methods all decide by that item's
 * class. Selected friend ids drive the check images. Each notifyDataSetChanged sends the header
 * letters to the indexer view, and getPositionWithIndexChar maps a letter back to its row.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.libbridge.ContactModel.ContactList;
import com.elromex.libbridge.ContactModel.FriendItem;
import com.elromex.live255.R;
import com.elromex.live255.utils.ContactIndexerUtils;
import com.elromex.live255.utils.ContactIndexerUtils.LetterIndexer;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ContactIndexerView;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectContactAdapter extends BaseAdapter {

	/**
	 * View type ids; getItemViewType returns -1 for a position with no item.
	 */
	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_CONTACT_ITEM = 1;
	public static final int TYPE_PICK_GROUP = 2;

	private Context mContext;
	private ArrayList<LetterIndexer> mLetterIndexers;
	private ArrayList<FriendItem> mFriendItems;
	/**
	 * Ids of checked friends; being a set, each id is held at most once.
	 */
	private HashSet<String> mSelectedIds = new HashSet<String>();
	private ContactIndexerView mIndexerView;
	private boolean mPickGroup;

	public SelectContactAdapter(Context context,
			ContactIndexerView indexerView, HashSet<String> filterUids,
			boolean pickGroup) {
		mContext = context;
		mPickGroup = pickGroup;
		mIndexerView = indexerView;

		ContactList contactList = ContactModel.getContactList();
		// With a non-empty filter, kept friends are copied into new lists and letter indexers are
		// rebuilt for them; otherwise the contact list's own friend and indexer lists are used.
		if (filterUids != null && filterUids.size() > 0) {
			mFriendItems = new ArrayList<FriendItem>();
			mLetterIndexers = new ArrayList<LetterIndexer>();
			ArrayList<FriendItem> friendItems = contactList.getFriendItemList();
			// remove the filtered friends
			for (FriendItem f : friendItems) {
				if (!filterUids.contains(f.getFriendId())) {
					mFriendItems.add(f);
				}
			}
			ContactIndexerUtils.buildFriendLetterIndexers(mFriendItems,
					mLetterIndexers);

		} else {
			mFriendItems = contactList.getFriendItemList();
			mLetterIndexers = contactList.getFriendIndexerList();
		}
	}

	@Override
	public int getCount() {
		// Headers count only when there is at least one friend, and the pick-group row adds one: 5
		// friends under 2 letters with pickGroup gives 5 + 2 + 1 = 8.
		int ret = 0;
		if (mFriendItems.size() > 0)
			ret += mFriendItems.size() + mLetterIndexers.size();

		if (mPickGroup)
			ret++;

		return ret;
	}

	@Override
	public Object getItem(int position) {

		// return group text item
		if (mPickGroup) {
			// Row 0 is the pick-group row; later positions shift down by one so the section walk
			// below ignores it.
			if (position == 0)
				return true;
			else
				--position;
		}

		Object ret = null;
		int offset = 0;
		int begin = 0;
		// begin is the row of the current letter's header. Each section spans that header plus
		// getEnd() - getBegin() friends, indexes getBegin() to getEnd() - 1. With sections [0,2)
		// and [2,5), row 3 is the second header and row 5 maps to offset 5 - 3 - 1 + 2 = 3.
		for (int i = 0; i < mLetterIndexers.size(); ++i) {
			LetterIndexer letterIndexer = mLetterIndexers.get(i);
			if (position == (begin)) {
				// %C upper-cases the letter, so header strings are capitals.
				ret = String.format("%C", letterIndexer.getLetter());
				break;
			} else if (position > begin
					&& position <= (letterIndexer.getEnd() + begin - letterIndexer
							.getBegin())) {
				offset = position - begin - 1 + letterIndexer.getBegin();
				ret = mFriendItems.get(offset);
				break;
			}
			begin += (letterIndexer.getEnd() + 1 - letterIndexer.getBegin());
		}

		// Null when the position lies past the last section.
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Only header and contact rows exist without the pick-group row, so two types suffice
		// then.
		return mPickGroup ? 3 : 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		return (item != null ? ((item instanceof String) ? TYPE_SECTION_HEADER
				: (item instanceof Boolean) ? TYPE_PICK_GROUP : TYPE_CONTACT_ITEM)
				: -1);
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// Section headers cannot be clicked or selected.
		return (type == TYPE_CONTACT_ITEM || type == TYPE_PICK_GROUP);
	}

	private View getPickGroupItemView(int position, View convertView,
			ViewGroup parent) {

		// A recycled view is kept only when its root id shows it came from this layout; rows of
		// another type are inflated anew.
		if (convertView == null
				|| convertView.getId() != R.id.regular_list_item_id) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.regular_list_item, null);
		}

		((TextView) convertView.findViewById(R.id.regular_list_item_text))
				.setText(R.string.pick_up_contact_group);
		return convertView;
	}

	private View getSectionHeaderView(String key, int position,
			View convertView, ViewGroup parent) {

		if (convertView == null
				|| convertView.getId() != R.id.list_header_title) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contact_listview_section_header, null);
		}

		((TextView) convertView).setText(key);

		return convertView;
	}

	private View getItemViewImpl(String contactId, String screenName,
			String desc, String iconUrl, int position, View convertView,
			ViewGroup parent) {

		if (convertView == null
				|| convertView.getId() != R.id.select_contact_list_item_id) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.select_contact_listview_item, null);

			// Hidden only at inflation; recycled rows of this layout stay hidden because nothing
			// here shows the view again.
			convertView.findViewById(
					R.id.selectContactListViewAttributeTextView)
					.setVisibility(View.INVISIBLE);
		}

		ImageView checkBoxImage = (ImageView) convertView
				.findViewById(R.id.selectContactCheckBoxImageView);
		boolean selected = mSelectedIds.contains(contactId);
		int id = selected ? R.drawable.user_contact_item_selected
				: R.drawable.user_contact_item_no_selected;
		checkBoxImage.setImageResource(id);

		TextView screenNameTV = (TextView) convertView
				.findViewById(R.id.selectContactListViewScreenNameTextView);
		screenNameTV.setText(screenName);
		TextView descriptionView = (TextView) convertView
				.findViewById(R.id.selectContactListViewChannelTextView);
		descriptionView.setText(desc);

		NetworkImageView avatarIV = (NetworkImageView) convertView
				.findViewById(R.id.selectContactListViewAvatarImageView);
		// Integer.valueOf needs a decimal friend id and throws NumberFormatException otherwise.
		TimelineUtils.setAvatarImageView(Integer.valueOf(contactId), iconUrl,
				avatarIV);

		return convertView;
	}

	private View getFriendItemView(FriendItem item, int position,
			View convertView, ViewGroup parent) {

		String contactId = item.getFriendId();
		String screenName = item.getScreenName();
		String iconUrl = item.getAvatar();
		String desc = mContext.getString(R.string.user_contact_yuncaiId) + " "
				+ contactId;

		View v = getItemViewImpl(contactId, screenName, desc, iconUrl,
				position, convertView, parent);

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertViewNew = null;
		Object item = getItem(position);
		if (item != null) {
			if (item instanceof String) {
				convertViewNew = getSectionHeaderView((String) item, position,
						convertView, parent);
			} else if (item instanceof Boolean) {
				convertViewNew = getPickGroupItemView(position, convertView,
						parent);
			} else if (item instanceof FriendItem) {
				convertViewNew = getFriendItemView((FriendItem) item, position,
						convertView, parent);
			}
		}

		// Null when getItem finds no item for the position.
		return convertViewNew;
	}

	/**
	 * Only clears a selection; the check image changes on the next redraw of the row.
	 */
	public void removeSelectId(int position) {

		Object item = getItem(position);
		if (item instanceof FriendItem) {

			String selectId = ((FriendItem) item).getFriendId();
			if (mSelectedIds.contains(selectId)) {
				mSelectedIds.remove(selectId);
			}
		}
	}

	/**
	 * Toggles the friend's id in the set; header and pick-group rows are ignored. Nothing here
	 * notifies the list, so the check image updates only when rows are redrawn.
	 */
	public void itemSelected(int position) {
		Object item = getItem(position);
		if (item != null && item instanceof FriendItem) {

			String friendId = ((FriendItem) item).getFriendId();
			if (mSelectedIds.contains(friendId)) {
				mSelectedIds.remove(friendId);
			} else {
				mSelectedIds.add(friendId);
			}
		}
	}

	/**
	 * Returns the cached avatar, or the bitmap of the default drawable for the friend's id.
	 * Non-friend rows use id 0 for that default. The cast requires the default resource to be a
	 * BitmapDrawable.
	 */
	public Bitmap getAvatarImage(int position) {
		Object item = getItem(position);
		Bitmap bitmap = null;
		int id = 0;
		if (item instanceof FriendItem) {
			bitmap = TimelineUtils.cachedAvatar(((FriendItem) item).getAvatar(),
					((FriendItem) item).getFriendId());
			id = Integer.valueOf(((FriendItem) item).getFriendId());
		}
		 
		if (bitmap == null) {
			bitmap = ((BitmapDrawable) mContext.getResources().getDrawable(
					ImageUtil.getDefaultAvatarImageResId(id))).getBitmap();
		}

		return bitmap;
	}

	/**
	 * Returns 0 for header and pick-group rows.
	 */
	public int getUserId(int position) {
		Object item = getItem(position);
		int id = 0;
		if (item instanceof FriendItem) {
			id = Integer.valueOf(((FriendItem) item).getFriendId());
		}

		return id;
	}

	@Override
	public void notifyDataSetChanged() {
		// The first character of each header is passed to the indexer view in row order: headers A
		// and C give [A, C].
		super.notifyDataSetChanged();

		ArrayList<String> letters = new ArrayList<String>();
		final int count = getCount();
		String letter = null;
		String firstChar = null;
		for (int i = 0; i < count; ++i) {
			Object value = getItem(i);
			if (value instanceof String) {
				letter = (String) value;
				if (!TextUtils.isEmpty(letter)) {
					firstChar = String.valueOf(letter.charAt(0));
					letters.add(firstChar);
				}
			}
		}
		mIndexerView.showIndexList(letters);
	}

	/**
	 * Returns the first header row whose letter equals indexChar, counting the pick-group row, or
	 * -1. The comparison is case-sensitive and headers are upper case, so a lower-case char never
	 * matches.
	 */
	public int getPositionWithIndexChar(char indexChar) {

		final int count = getCount();
		String letter = null;
		for (int i = 0; i < count; ++i) {
			Object value = getItem(i);

			if (value instanceof String) {
				letter = (String) value;
				if (TextUtils.isEmpty(letter)) {
					continue;
				}
				if (letter.charAt(0) == indexChar) {
					return i;
				}
			}
		}
		return -1;
	}
}
