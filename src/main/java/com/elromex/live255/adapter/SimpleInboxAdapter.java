/*
 * Builds an inbox list with two fixed rows ahead of the conversations: row 0 is a
 * create-new-conversation entry, and row 1 is a section header with the unupload_conversation
 * string. getItem marks each row's kind by the class of the object it returns (Boolean, String, or
 * PLTConversation). getItemViewType maps that class back to a type, and getView sends each type to
 * its own builder. Each builder reuses convertView only when its root id matches the layout that
 * builder inflates.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;

public class SimpleInboxAdapter extends BaseAdapter {

    private static final int TYPE_PICK_CONTACT = 0;
    private static final int TYPE_SECTION_HEADER = 1;
    private static final int TYPE_CONVERSATION_ITEM = 2;

    private Context mContext;
    /**
     * The caller's list itself is stored, so the rows follow later changes to it once the adapter
     * is notified.
     */
    ArrayList<PLTConversation> mConversationArrayList;

    public SimpleInboxAdapter(Context context, ArrayList<PLTConversation> conversationArrayList) {
        this.mContext = context;
        this.mConversationArrayList = conversationArrayList;
    }

    /**
     * Count is the conversations plus the two fixed rows, so an empty list still shows 2 rows.
     */
    @Override
    public int getCount() {
        // create new conversation and unupload conversation section header
        return mConversationArrayList.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        Object object;
        if (position == 0) {
            // Boolean true is only a marker, which getItemViewType turns into TYPE_PICK_CONTACT.
            object = true;
        } else if (position == 1) {
            Resources res = mContext.getResources();
            object = res.getString(R.string.unupload_conversation);
        } else {
            // Conversations start after the two fixed rows, e.g. position 5 gives index 3.
            int index = position - 2;
            if (index >= 0 && index < mConversationArrayList.size()) {
                object = mConversationArrayList.get(index);
            } else {
                // A position past the list yields null, which becomes type -1 and a null view in
                // getView.
                object = null;
            }
        }

        return object;
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        Object object = getItem(position);
        if (object != null) {
            if (object instanceof String) {
                type = TYPE_SECTION_HEADER;
            } else if (object instanceof Boolean) {
                type = TYPE_PICK_CONTACT;
            } else {
                type = TYPE_CONVERSATION_ITEM;
            }
        } else {
            type = -1;
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        int type = getItemViewType(position);
        Object object = getItem(position);
        switch (type) {
            case TYPE_PICK_CONTACT: {
                v = getPickContactItemView(position, convertView, parent);
            }
            break;
            case TYPE_SECTION_HEADER: {
                String section = (String) object;
                v = getSectionHeaderView(section, position, convertView, parent);
            }
            break;
            case TYPE_CONVERSATION_ITEM: {
                PLTConversation item = (PLTConversation) object;
                v = getConversationItemView(item, position, convertView, parent);
            }
            break;
            default: {
                v = null;
            }
            break;
        }

        return v;
    }

    private View getPickContactItemView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view is reused only if its root has this layout's id; otherwise a new row is
        // inflated.
        if (convertView == null || convertView.getId() != R.id.regular_list_item_id) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.regular_list_item, null);
        }

        TextView textView = (TextView) v.findViewById(R.id.regular_list_item_text);
        textView.setText(R.string.simpleInbox_create_new_conversation);

        return v;
    }

    private View getSectionHeaderView(String name, int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // This layout's root is itself the TextView, so the view is cast directly instead of
        // searched.
        if (convertView == null || convertView.getId() != R.id.list_header_title) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.contact_listview_section_header, null);
        }

        TextView textView = (TextView) v;
        textView.setText(name);

        return v;
    }

    private View getConversationItemView(PLTConversation item, int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (convertView == null || convertView.getId() != R.id.user_list_item_id) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.user_list_item, null);
        }

        TextView textView = (TextView) v.findViewById(R.id.user_screen_name);
        textView.setText(item.getName());
        NetworkImageView imageView = (NetworkImageView) v.findViewById(R.id.user_avatar);
        // The conversation's bitmap is set directly; no URL load happens here.
        imageView.setImageBitmap(item.getPicture());

        return v;
    }
}
