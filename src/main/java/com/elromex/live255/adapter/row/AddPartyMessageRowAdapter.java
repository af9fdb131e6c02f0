/*
 * Shows an added-party message as an ordinary text message row. getView and bindView pass their
 * arguments straight to TextMessageRowAdapter, so layout, holder and click handling are exactly
 * those of text messages.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.View;

import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.AddPartyMessageItem;

public class AddPartyMessageRowAdapter extends TextMessageRowAdapter {
    public static View getView(Context context,
                               View convertView, AddPartyMessageItem aItem) {
        return TextMessageRowAdapter.getView(context, convertView, aItem);
    }

    public static void bindView(TextMessageRowAdapter.Holder holder, final AddPartyMessageItem item, Context context,
                                final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
        TextMessageRowAdapter.bindView(holder, item, context, delegate, position);
    }
}
