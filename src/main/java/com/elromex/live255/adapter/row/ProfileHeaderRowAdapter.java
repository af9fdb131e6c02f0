/*
 * Creates and fills the header row of a profile screen. newView inflates the row, pads it on all
 * sides by the form padding dimension and tags it with a Holder of its image, title, detail and
 * disclosure views. bindView takes that Holder and sets the image and texts from a
 * ProfileHeaderMenuItem, hides whatever the item lacks, optionally clears the row background for
 * dialog use, and routes taps on the image to the delegate.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.SomeoneProfileAdapter;
import com.elromex.live255.model.ProfileHeaderMenuItem;

public class ProfileHeaderRowAdapter {

    public static class Holder {

        ImageView imageView;

        TextView textView;
        TextView detailTextView;
        View disclosure;
    }

    /**
     * A missing title or detail, or a non-disclosure item, is hidden with INVISIBLE, which keeps
     * its space; this method never sets any of them back to VISIBLE.
     */
    public static void bindView(final View v,final Holder holder, final ProfileHeaderMenuItem item, boolean showDialogView,
                                final SomeoneProfileAdapter.SomeoneProfileAdapterDelegate delegate) {

        holder.imageView.setImageBitmap(item.getImage());
        CharSequence s = item.getTitle();
        if (s != null) {
            holder.textView.setText(s);
        }
        else {
            holder.textView.setVisibility(View.INVISIBLE);
        }
        CharSequence detailTitle = item.getDetailText();
        if(detailTitle != null) {
            holder.detailTextView.setText(detailTitle);
        } else {
            holder.detailTextView.setVisibility(View.INVISIBLE);
        }
        if (!item.isDisclosure()) {
            holder.disclosure.setVisibility(View.INVISIBLE);
        }
        if (showDialogView)
        {
            // Removing the row's own background lets the dialog's background show behind it.
            v.setBackgroundDrawable(null);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delegate != null) {
                    // The delegate receives the image view itself rather than the item or a
                    // position.
                    delegate.clickAvatarImageView(holder.imageView);
                }

            }
        });


    }

    public static View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_profile_header, null);
        // getDimensionPixelSize converts the dimension to whole pixels, and the same value pads
        // all four sides.
        int pad = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        view.setPadding(pad, pad, pad, pad);

        Holder holder = new Holder();

        holder.imageView = (ImageView) view.findViewById(R.id.row_avatar_image);
        holder.textView = (TextView) view.findViewById(R.id.row_textview);
        holder.detailTextView = (TextView) view.findViewById(R.id.row_detail_textview);
        holder.disclosure = view.findViewById(R.id.row_disclosure);
        view.setTag(holder);

        return view;
    }

}
