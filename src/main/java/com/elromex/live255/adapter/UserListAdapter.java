/*
 * An adapter that lists the groups in ContactModel's shared contact list, one row per group with
 * its screen name and avatar. It keeps no copy of the data. Each count and item call reads the
 * list again, so the rows follow whatever the list holds when the ListView asks.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

public class UserListAdapter extends BaseAdapter {

    public final static int TYPE_USER_ITEM = 0;
    private Context mContext;

    public UserListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return ContactModel.getContactList().getGroupItemsCount();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the current count yields null instead of calling into the list,
        // and getView then returns null for it.
        int count = ContactModel.getContactList().getGroupItemsCount();
        return position < count ? ContactModel.getContactList().getGroupItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a group when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_USER_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private View getUserItemView(ContactModel.ContactGroupItem content, int position, View contentView, ViewGroup parent) {
        View v = contentView;
        // A recycled view is reused only if its root has the user item id. Any other view is
        // discarded and a fresh layout is inflated.
        if (v == null || v.getId() != R.id.user_list_item_id) {
            v = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, null);
        }
        ((TextView)v.findViewById(R.id.user_screen_name)).setText(content.getScreenName());

        NetworkImageView avatarView = (NetworkImageView)v.findViewById(R.id.user_avatar);
        // Avatar loading is handed to TimelineUtils, keyed by the group id together with the
        // avatar value.
        TimelineUtils.setAvatarImageView(content.getGroupId(), content.getAvatar(), avatarView);

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object item = getItem(position);

        View v = null;
        // Only ContactGroupItem entries get a row. A null or any other object makes getView return
        // null.
        if (item != null && item instanceof ContactModel.ContactGroupItem) {
            v = getUserItemView((ContactModel.ContactGroupItem) item, position, convertView, parent);
        }

        return v;
    }
}
