/*
 * Backs an inbox list whose rows are conversations, optionally preceded by one row showing how
 * many items are waiting to upload. When the upload count is non-zero, position 0 yields that
 * count as a String and every conversation moves down by one. getItemViewType tells the rows apart
 * by item class, and newView and bindView pass each type to InboxRowAdapter or
 * InboxUploadItemAdapter. Mutators edit the conversation list and then call notifyDataSetChanged;
 * updateConversation merges fresh conversations in below the prioritized ones.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elromex.live255.adapter.row.InboxRowAdapter;
import com.elromex.live255.model.PLTConversation;

import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends BaseAdapter {

    /**
     * Type codes; INBOX_ADAPTER_TYPE_COUNT also serves as the number of view types.
     */
    private static final class InboxViewType
    {
        public static final int INBOX_ADAPTER_UPLOAD = 0;
        public static final int INBOX_ADAPTER_CONVERSATION = 1;
        public static final int INBOX_ADAPTER_TYPE_COUNT = 2;
    }
    


    private ArrayList<PLTConversation> mConversationList;
    /**
     * Zero hides the upload row; any other value shows the row with this number.
     */
    private int mUploadItemCount;
    private Context mContext;
    
    public InboxAdapter(Context context) {
        this.mContext = context;
        this.mConversationList = new ArrayList<PLTConversation>();
        this.mUploadItemCount = 0;
    }
    
    @Override
    public int getCount() {
        int count = mConversationList.size();
        // With 4 conversations and an upload count of 2, this returns 5.
        return (mUploadItemCount == 0) ? count : count + 1;
    }

    @Override
    public Object getItem(int position) {
        // With 4 conversations and an upload count of 2, position 0 gives "2" and position 3 gives
        // the conversation at index 2.
        Object object = (mUploadItemCount != 0) ? (position == 0 ? String.valueOf(mUploadItemCount) : mConversationList
                .get(position - 1)) : mConversationList.get(position);

        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(mContext, position, parent);
        }

        bindView(view, mContext, position);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        return object instanceof PLTConversation ? InboxViewType.INBOX_ADAPTER_CONVERSATION : (object instanceof String ?
                InboxViewType.INBOX_ADAPTER_UPLOAD : InboxViewType.INBOX_ADAPTER_TYPE_COUNT);
    }

    @Override
    public int getViewTypeCount() {
        return InboxViewType.INBOX_ADAPTER_TYPE_COUNT;
    }

    protected void bindView(View v, Context context, int position) {
        if (getItemViewType(position) == InboxViewType.INBOX_ADAPTER_CONVERSATION) {
            PLTConversation conversation = (PLTConversation) getItem(position);
            InboxRowAdapter.Holder holder = (InboxRowAdapter.Holder) v.getTag();
            InboxRowAdapter.bindView(holder, conversation);
            // Rows whose conversation has a priority above zero are set activated, so the row can
            // be drawn in its activated state.
            v.setActivated(conversation.getPriority() > 0);
        } else if (getItemViewType(position) == InboxViewType.INBOX_ADAPTER_UPLOAD) {
            String itemCount = (String) getItem(position);
            InboxUploadItemAdapter.Holder holder = (InboxUploadItemAdapter.Holder) v.getTag();
            InboxUploadItemAdapter.bindView(holder, itemCount);
        }
    }

    protected View newView(Context context, int position, ViewGroup parent) {
        View view = null;
        if (getItemViewType(position) == InboxViewType.INBOX_ADAPTER_CONVERSATION) {
            view = InboxRowAdapter.newView(context);
        } else if (getItemViewType(position) == InboxViewType.INBOX_ADAPTER_UPLOAD) {
            view = InboxUploadItemAdapter.newView(context);
        }

        return view;
    }

    // Conversation

    public void addConversation(PLTConversation conversation, boolean atTop) {
        // atTop inserts at index 0, ahead of any prioritized conversations; otherwise the
        // conversation is appended at the end.
        if (atTop)
            mConversationList.add(0, conversation);
        else
            mConversationList.add(conversation);

        notifyDataSetChanged();
    }

    public void addConversation(PLTConversation conversation) {
        addConversation(conversation, false);
    }

    /**
     * Appends the whole list without checking for entries that are already present.
     */
    public void addConversation(List<PLTConversation> objects) {
        mConversationList.addAll(objects);
        notifyDataSetChanged();
    }

    public void removeConversation(PLTConversation conversation) {
        mConversationList.remove(conversation);
        notifyDataSetChanged();
    }

    /**
     * Merges a batch in three ways: conversations not yet listed are inserted, listed ones already
     * in the top block are replaced in place, and the rest are moved up into that block. For
     * example, with [P1 (prioritized), A, B] and a new list [B, C], index starts at 1. B, found at
     * 2, moves to 1, giving [P1, B, A]. C is then inserted at 2, giving [P1, B, C, A].
     */
    public void updateConversation(List<PLTConversation> newConversationList) {
        // Prioritized conversations stay on top; new ones are inserted right after them
        int index = 0;
        // This finds the first non-prioritized slot and assumes every prioritized entry comes
        // before it; inside the loop the index only advances past entries placed there.
        while (index < mConversationList.size() && mConversationList.get(index).getPriority() > 0) {
            index++;
        }

        for (PLTConversation newConversation : newConversationList) {
            // indexOf matches by the conversation's equals, so an updated object that compares
            // equal finds its older entry.
            int existIndex = mConversationList.indexOf(newConversation);
            if (existIndex == -1) {
                mConversationList.add(index++, newConversation);
            } else if (existIndex < index) {
                mConversationList.set(existIndex, newConversation);
            } else {
                // Because existIndex is at or past index, removing the entry does not shift index.
                // removeConversation also calls notifyDataSetChanged once for each moved entry.
                removeConversation(newConversation);
                // Each moved or new entry goes just below the previous one, so the given order of
                // newConversationList is kept.
                mConversationList.add(index++, newConversation);
            }
        }

        notifyDataSetChanged();
    }

    // Upload item

    public void setUploadItemNumber(int uploadItemNumber) {
        // Setting 0 removes the upload row; any other number is shown as given.
        mUploadItemCount = uploadItemNumber;
        notifyDataSetChanged();
    }

    /**
     * The upload count is left as it is, so the upload row can remain after clearing.
     */
    public void clear() {
        mConversationList.clear();
        notifyDataSetChanged();
    }

    /**
     * Invalidates each conversation whose participants include the user; notifyDataSetChanged is
     * not called here.
     */
    public void userInfoDidUpdate(int userId) {
        for (PLTConversation conv : mConversationList) {
            if (conv.getParticipantIds().contains(userId)) {
                conv.invalidate();
            }
        }
    }
}
