/*
 * Inflates and fills the inbox row that shows the pending upload count. Its TextView is kept in a
 * Holder set as the view's tag, so bindView can write the count string without another lookup.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;

public class InboxUploadItemAdapter {
    public static View newView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.inbox_row_not_upload, null);
        Holder holder = new Holder();
        holder.mUploadItemCount = (TextView) view.findViewById(R.id.unread_video_and_audio_number);
        view.setTag(holder);
        return view;
    }

    public static void bindView(Holder holder, String itemCount) {
        holder.mUploadItemCount.setText(itemCount);
    }

    public static class Holder {
        TextView mUploadItemCount;
    }
}
