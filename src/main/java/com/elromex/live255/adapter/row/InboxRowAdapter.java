package com.elromex.live255.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.emoji.EmojiParser;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;

/**
 * Static helpers that inflate an inbox row and fill it from a conversation; the row's Holder is
 * stored as the view tag.
 */
public class InboxRowAdapter {

    public static class Holder {

        ImageView avatarView;

        TextView nameLabel;
        TextView tagLabel;
        TextView contentLabel;
        TextView dateLabel;
        TextView badgeView;
    }
    public static void bindView(Holder holder, PLTConversation conversation) {

        holder.avatarView.setImageBitmap(conversation.getPicture());



        // The badge stays INVISIBLE rather than GONE, so the row keeps its layout whether or not
        // there are unread messages.
        if (conversation.getUnreadCount() > 0) {
            holder.badgeView.setText(String.valueOf(conversation.getUnreadCount()));
            holder.badgeView.setVisibility(View.VISIBLE);
        }
        else {
            holder.badgeView.setVisibility(View.INVISIBLE);
        }

        // An empty title falls back to the name; getTitle() must not return null or isEmpty()
        // throws.
        String title = (!conversation.getTitle().isEmpty()? conversation.getTitle():conversation.getName());
        holder.nameLabel.setText(title);


        PLTMessage lastMsg = conversation.getLastReply();
        // With no last reply, contentLabel and dateLabel are left untouched, so a reused row keeps
        // the previous conversation's text.
        if(lastMsg!=null)
        {
            Context context = holder.nameLabel.getContext();
            holder.contentLabel.setText(EmojiParser.getInstance(context).convetToHtml(lastMsg.pretty(), context));

            holder.dateLabel.setText(DateUtils.getRelativeTimeSpanString(lastMsg.getCreatedAt().getTime()));
        }



        // TextUtils.isEmpty treats null and "" alike, so both hide the tag.
        if(!TextUtils.isEmpty(conversation.getTag()))
        {
            holder.tagLabel.setText(conversation.getTag());
            holder.tagLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tagLabel.setVisibility(View.INVISIBLE);
        }



    }

    public static View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_inbox, null);

        Holder holder = new Holder();


        holder.avatarView = (ImageView) view.findViewById(R.id.avatarView);
        holder.badgeView = (TextView) view.findViewById(R.id.badgeView);
        holder.nameLabel = (TextView) view.findViewById(R.id.nameLabel);
        holder.contentLabel = (TextView) view.findViewById(R.id.contentLabel);
        holder.dateLabel = (TextView) view.findViewById(R.id.dateLabel);
        holder.tagLabel = (TextView) view.findViewById(R.id.tagLabel);

        // bindView callers read the Holder back from this tag, so it must be set before the view
        // is returned.
        view.setTag(holder);

        return view;
    }
}
