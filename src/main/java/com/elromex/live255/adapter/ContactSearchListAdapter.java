/*
 * Filters the friends of the shared ContactModel contact list by a search string and shows the
 * matches as contact rows. setSearchString stores the indexes of friends whose screen name or
 * pinyin screen name contains the string, ignoring case, then notifies the list. getItem resolves
 * those indexes against the current friend list each time a row is requested. A row whose index no
 * longer resolves yields a null item, type -1, a disabled row and an empty placeholder view.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;

public class ContactSearchListAdapter extends BaseAdapter {

    private static final int TYPE_CONTACT_ITEM = 0;

    private Context mContext;
    /**
     * Positions into ContactModel's friend list, kept in list order, rather than friend objects.
     */
    private ArrayList<Integer> mSearchResultIndexes = new ArrayList<Integer>();

    public ContactSearchListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mSearchResultIndexes.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the result list give null instead of throwing.
        return position < mSearchResultIndexes.size()
                ? getFriendItem(mSearchResultIndexes.get(position))
                : null;
    }

    private int getFriendItemsCount() {
        final ContactModel.ContactList contactList = ContactModel.getContactList();
        return contactList.getFriendItemsCount();
    }

    private ContactModel.FriendItem getFriendItem(int position) {
        final ContactModel.ContactList contactList = ContactModel.getContactList();
        final int friendCount = contactList.getFriendItemsCount();
        // Returns null when the stored index is beyond the friend list's current size.
        return position < friendCount
                ? contactList.getFriendItem(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item =  getItem(position);
        return item instanceof ContactModel.FriendItem
            ? TYPE_CONTACT_ITEM
            : -1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_CONTACT_ITEM;
    }

    private View getItemViewImpl(final int uid, final String screenName, final String channel,
            final String avatarUrl, int position, View convertView, ViewGroup parent) {
        // Only views inflated from the contact item layout are reused; fresh ones get the
        // attribute text and add button hidden.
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
        // The friend id is shown after the label and parsed as the avatar's uid; a non-numeric id
        // throws NumberFormatException.
        String channel = mContext.getString(R.string.user_contact_yuncaiId) + " " + item.getFriendId();
        View v = getItemViewImpl(Integer.valueOf(item.getFriendId()), item.getScreenName(),
                channel, item.getAvatar(), position, convertView, parent);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        return item instanceof ContactModel.FriendItem
            ? getFriendItemView((ContactModel.FriendItem) item, position, convertView, parent)
            : new View(mContext);
    }

    public void setSearchString(String searchString) {
        mSearchResultIndexes.clear();
        // A null or empty search string leaves the result list empty.
        if (!TextUtils.isEmpty(searchString)) {
            // Both sides are lower-cased with the default locale, so matching ignores case; for
            // example "an" matches the screen name "Anna".
            final String s = searchString.toLowerCase();
            final int friendCount = getFriendItemsCount();
            for (int i = 0; i < friendCount; i++) {
                final ContactModel.FriendItem item = getFriendItem(i);
                final String screenName = item.getScreenName();
                // The pinyin name is checked only when the screen name does not match, so each
                // friend is added at most once.
                if (!TextUtils.isEmpty(screenName) && screenName.toLowerCase().contains(s)) {
                    mSearchResultIndexes.add(i);
                } else {
                    final String pinyin = item.getPinyinScreenName();
                    if (!TextUtils.isEmpty(pinyin) && pinyin.toLowerCase().contains(s)) {
                        mSearchResultIndexes.add(i);
                    }
                }
            }
        }
        // Observers are notified after every call, including one that cleared the results.
        notifyDataSetChanged();
    }
}
