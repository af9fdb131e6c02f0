/*
 * Renders remove-party messages as ordinary text message rows by handing every call to
 * TextMessageRowAdapter. Because these methods are static they hide rather than override the
 * parent's, so the class named at the call site decides which one runs.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.View;

import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.model.RemovePartyMessageItem;

public class RemovePartyMessageRowAdapter extends TextMessageRowAdapter {	
	
	/**
	 * The item is passed as a TextMessageItem, so the alignment-based reuse and text layouts apply
	 * unchanged.
	 */
	public static View getView(Context context, View convertView, RemovePartyMessageItem rItem) {
		return TextMessageRowAdapter.getView(context, convertView, rItem);
	}
    /**
     * Holder here is the inherited TextMessageRowAdapter.Holder, so views made by getView bind
     * directly.
     */
    public static void bindView(Holder holder, RemovePartyMessageItem removePartyMessageItem, Context context, ConversationAdapter.ConversationAdapterDelegate delegate, int position) {
        TextMessageRowAdapter.bindView(holder, removePartyMessageItem, context, delegate, position);
    }
}
