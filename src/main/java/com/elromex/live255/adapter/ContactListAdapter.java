/*
 * Builds the contact screen's list as one flat sequence of typed rows read from the shared
 * ContactModel contact list. In the full form the rows are three fixed action entries, then a
 * group section header and the groups when any groups exist, then the friends split into letter
 * sections; each section is a letter header row followed by that letter's friends. The short form
 * shows only the friend sections. getItem maps a row position to a head item, header string, group
 * item or friend item, and getItemViewType, isEnabled and getView all dispatch on that object's
 * class. Every notifyDataSetChanged also rebuilds the side index letters from the header rows and
 * passes them to the indexer view.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.utils.ContactIndexerUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ContactIndexerView;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {

    /**
     * getItemViewType maps any String item to TYPE_SECTION_HEADER, so this one type covers both
     * the group header and the letter headers.
     */
    private static final int TYPE_SECTION_HEADER = 0;
    private static final int TYPE_CONTACT_ITEM = 1;
    private static final int TYPE_CONTACT_HEAD_ITEM = 2;
    private static final int TYPE_CONTACT_GROUP_ITEM = 3;

    /**
     * Number of fixed action rows at the top of the full list; they take positions 0 to 2.
     */
    private static final int HEAD_ITEM_ROW_COUNT = 3;

    private Context mContext;
    /**
     * When true the list has no head items and no groups, only friend sections, and
     * mContactHeadItems stays null.
     */
    private boolean mShortList;
    private ContactIndexerView mIndexerView;
    private ContactHeadItem[] mContactHeadItems;

    public static class ContactHeadItem {
        private String mName;
        private int mDrawableResid;

        private ContactHeadItem(String name, int drawableResid) {
            mName = name;
            mDrawableResid = drawableResid;
        }

        public String getName() {
            return mName;
        }

        public int getDrawableResid() {
            return mDrawableResid;
        }
    }

    public ContactListAdapter(Context context, ContactIndexerView indexerView, boolean shortList) {
        mContext = context;
        mIndexerView = indexerView;
        mShortList = shortList;
        // Array order fixes row order: position 0 add friend, 1 new friends (the row that shows
        // the unread badge in getHeadItemView), 2 create group.
        if (!shortList) {
            mContactHeadItems = new ContactHeadItem[HEAD_ITEM_ROW_COUNT];
            mContactHeadItems[0] = new ContactHeadItem(context.getString(R.string.user_contact_add_friend), R.drawable.add_contact_item_icon);
            mContactHeadItems[1] = new ContactHeadItem(context.getString(R.string.new_friend), R.drawable.strange_friends_icon);
            mContactHeadItems[2] = new ContactHeadItem(context.getString(R.string.create_group), R.drawable.add_contact_group_icon);
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mShortList) {
            count = getFriendItemsCount();
        } else {
            final int groupItemsCount = ContactModel.getContactList().getGroupItemsCount();
            // The extra 1 is the group section header row. Example: 2 groups and 5 friends under 2
            // letters give 3 + 2 + 1 + (2 + 5) = 13 rows; with no groups the same friends give 3 +
            // 7 = 10.
            count = groupItemsCount > 0
                ? HEAD_ITEM_ROW_COUNT + groupItemsCount + 1 + getFriendItemsCount()
                : HEAD_ITEM_ROW_COUNT + getFriendItemsCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        if (mShortList) {
            item = getFriendItem(position);
        } else if (position < HEAD_ITEM_ROW_COUNT) {
            item = mContactHeadItems[position];
        } else {
            final int index = position - HEAD_ITEM_ROW_COUNT;
            final int groupItemsCount = ContactModel.getContactList().getGroupItemsCount();
            // With groups, index 0 is the group header string, 1 to groupItemsCount map to group
            // index - 1, and later rows are friend rows offset by the groups and their header.
            // With 2 groups, position 6 gives index 3 and friend row 0.
            item = groupItemsCount > 0
                ? index == 0
                    ? mContext.getString(R.string.group)
                    : index <= groupItemsCount
                        ? ContactModel.getContactList().getGroupItem(index - 1)
                        : getFriendItem(index - groupItemsCount - 1)
                : getFriendItem(index);
        }
        return item;
    }

    private int getFriendItemsCount() {
        int count = 0;
        final ContactModel.ContactList contactList = ContactModel.getContactList();
        // With no friends the letter indexers are not counted either, so an empty friend list adds
        // no rows at all.
        if (contactList.getFriendItemsCount() > 0) {
            count = contactList.getFriendIndexersCount() + contactList.getFriendItemsCount();
        }
        return count;
    }

    /**
     * Resolves a row in the friend sections to either a letter header string or a friend item,
     * returning null past the last row.
     */
    private Object getFriendItem(int position) {
        final ContactModel.ContactList contactList = ContactModel.getContactList();
        final int friendCount = contactList.getFriendIndexersCount() + contactList.getFriendItemsCount();
        if (position < friendCount) {
            int index = 0;
            // index holds the row of the current letter header. Each section spans end - begin
            // friends, so end is exclusive: a first indexer with begin 0 and end 2 has its header
            // at row 0 and friends 0 and 1 at rows 1 and 2, and the next header lands at row 3.
            for (int i = 0; i < contactList.getFriendIndexersCount(); i++) {
                final ContactIndexerUtils.LetterIndexer indexer = contactList.getFriendIndexer(i);
                if (position == index) {
                    // %C renders the letter as an upper-case character, which becomes the header
                    // text.
                    return String.format("%C", Integer.valueOf(indexer.getLetter()));
                }
                if (position > index
                        && position <= index + indexer.getEnd() - indexer.getBegin()) {
                    final int friendIndex = position - index - 1 + indexer.getBegin();
                    return contactList.getFriendItem(friendIndex);
                }
                index += indexer.getEnd() + 1 - indexer.getBegin();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Short lists only produce section headers and friend items, so two types are enough
        // there.
        return mShortList ? 2 : 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Null items, such as positions past the end, report -1 rather than any declared type.
        int type = -1;
        Object item = getItem(position);
        if (item != null) {
            // Anything that is not a head item, String or group item is treated as a contact row.
            type = item instanceof ContactHeadItem
                ? TYPE_CONTACT_HEAD_ITEM
                : item instanceof String
                    ? TYPE_SECTION_HEADER
                    : item instanceof ContactModel.ContactGroupItem
                        ? TYPE_CONTACT_GROUP_ITEM
                        : TYPE_CONTACT_ITEM;
        }
        return type;

    }

    @Override
    public boolean isEnabled(int position) {
        final int itemType = getItemViewType(position);
        switch (itemType) {
        case TYPE_CONTACT_HEAD_ITEM:
        case TYPE_CONTACT_ITEM:
        case TYPE_CONTACT_GROUP_ITEM:
            return true;
        // Header rows are disabled, so only action, group and friend rows respond to taps.
        case TYPE_SECTION_HEADER:
        default:
            return false;
        }
    }

    private View getHeadItemView(final ContactHeadItem headItem, int position, View convertView,
            ViewGroup parent) {
        // Each row layout's root carries its own id, so checking it stops a view recycled from a
        // different row type from being reused here.
        if (convertView == null || convertView.getId() != R.id.contact_list_head_item_id) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.contact_listview_head_item, null);
        }

        ImageView contactHeadImage = (ImageView) convertView.findViewById(R.id.contact_head_image);
        Resources resources = mContext.getResources();
        contactHeadImage.setImageDrawable(resources
                .getDrawable(headItem.getDrawableResid()));
        TextView contactHeadText = (TextView) convertView.findViewById(R.id.contact_head_text);
        contactHeadText.setText(headItem.getName());

        final int unreadCount = ContactModel.getStrangeFriendsCount();
        // Position 1 is the new friends entry; the else branch hides the badge so a recycled head
        // row does not keep a stale count.
        if (position == 1 && unreadCount != 0) {
            final TextView unreadView = (TextView) convertView
                    .findViewById(R.id.new_friend_unread_count);
            unreadView.setText(String.valueOf(unreadCount));
            unreadView.setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.new_friend_unread_count).setVisibility(View.GONE);
        }
        return convertView;
    }

    private View getSectionHeaderView(String header, int position, View convertView,
            ViewGroup parent) {
        if (convertView == null || convertView.getId() != R.id.list_header_title) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.contact_listview_section_header, null);
        }

        // The section header layout's root is itself the TextView.
        TextView sectionHeaderView = (TextView) convertView;
        sectionHeaderView.setText(header);
        return convertView;
    }

    private View getItemViewImpl(final int uid, final String screenName, final String channel,
            final String avatarUrl, int position, View convertView, ViewGroup parent) {
        // The attribute text and add button are hidden only when the row is freshly inflated; a
        // recycled row already carries that state.
        if (convertView == null || convertView.getId() != R.id.contact_list_item_id) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_listview_item, null);
            convertView.findViewById(R.id.contactListViewAttributeTextView).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.contactListViewAddButton).setVisibility(View.INVISIBLE);
        }

        TextView screenNameView = (TextView) convertView
                .findViewById(R.id.contactListViewScreenNameTextView);
        screenNameView.setText(screenName);
        TextView channelView = (TextView) convertView.findViewById(R.id.contactListViewChannelTextView);
        channelView.setText(channel);
        NetworkImageView avatarImageView = (NetworkImageView) convertView
                .findViewById(R.id.contactListViewAvatarImageView);

        TimelineUtils.setAvatarImageView(uid, avatarUrl, avatarImageView);

        return convertView;
    }

    private View getFriendItemView(ContactModel.FriendItem item, int position, View convertView,
            ViewGroup parent) {
        // The channel line is the localized label, a space and the friend id; the same id is then
        // parsed with Integer.valueOf, which throws NumberFormatException if it is not numeric.
        String channel = mContext.getString(R.string.user_contact_yuncaiId) + " " + item.getFriendId();
        View v = getItemViewImpl(Integer.valueOf(item.getFriendId()), item.getScreenName(),
                channel, item.getAvatar(), position, convertView, parent);
        return v;
    }

    private View getGroupItemView(ContactModel.ContactGroupItem item, int position,
            View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getId() != R.id.user_list_item_id) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, null);
        }
        TextView screenNameView = (TextView) convertView.findViewById(R.id.user_screen_name);
        screenNameView.setText(item.getScreenName());
        NetworkImageView avatarImageView = (NetworkImageView) convertView
                .findViewById(R.id.user_avatar);

        // Groups go through the same avatar helper as friends, keyed by the group id.
        TimelineUtils.setAvatarImageView(item.getGroupId(), item.getAvatar(), avatarImageView);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        if (item != null) {
            if (item instanceof ContactHeadItem) {
                return getHeadItemView((ContactHeadItem) item, position, convertView, parent);
            } else if (item instanceof String) {
                return getSectionHeaderView((String) item, position, convertView, parent);
            } else if (item instanceof ContactModel.FriendItem) {
                return getFriendItemView((ContactModel.FriendItem) item, position, convertView,
                        parent);
            } else if (item instanceof ContactModel.ContactGroupItem) {
                return getGroupItemView((ContactModel.ContactGroupItem) item, position,
                        convertView, parent);
            }
        }
        // Reached when the position has no item or holds an object of none of the four handled
        // classes.
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Collects one entry per section header in row order; a header starting with the group
        // label's first character is recorded as "$", and empty header strings are skipped.
        ArrayList<String> l = new ArrayList<String>();
        char charGroup = mContext.getString(R.string.group).charAt(0);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            Object o = getItem(i);
            if (o instanceof String) {
                String s = (String) o;
                if (!TextUtils.isEmpty(s)) {
                    char c = s.charAt(0);
                    if (c != charGroup) {
                        l.add(String.valueOf(c));
                    } else {
                        l.add("$");
                    }
                }
            }
        }

        // Runs after super.notifyDataSetChanged(), with getCount and getItem reading the current
        // model, so the indexer receives letters matching the rows just counted.
        mIndexerView.showIndexList(l);

    }
}
