/*
 * Renders a title-change message exactly like a text message: both methods pass their arguments
 * unchanged to TextMessageRowAdapter, so layout, reuse and binding rules are those of the text
 * row.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.View;

import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.ChangeTitleMessageItem;

public class ChangeTitleMessageRowAdapter extends TextMessageRowAdapter {
	public static View getView(Context context, View convertView, ChangeTitleMessageItem tItem) {
		return TextMessageRowAdapter.getView(context, convertView, tItem);
	}
	
	public static void bindView(TextMessageRowAdapter.Holder holder, final ChangeTitleMessageItem item, final Context context,
			final ConversationAdapter.ConversationAdapterDelegate delegate, final int position) {
		TextMessageRowAdapter.bindView(holder, item, context, delegate, position);
	}
}
