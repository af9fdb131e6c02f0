/*
 * Makes and binds text rows for form-style menus with a title, a detail text and a disclosure
 * view. The top, bottom and standalone factories pass through newViewWithPadding, which inflates
 * the row, pads it by the form padding only on the edges the variant needs and sets the matching
 * container background; newView inflates with no changes. Every factory ends in newViewWithHolder,
 * which tags the row with the Holder that bindView fills from a SimpleMenuItem.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.SimpleMenuItem;

public class SimpleTextRowAdapter {

    public static class Holder {

        TextView titleTextView;
        TextView detailTextView;
        View disclosure;
    }

    /**
     * Absent title, detail or disclosure are hidden with INVISIBLE, keeping their space, and are
     * not restored here; showDialogView clears the row background.
     */
    public static void bindView(View v, Holder holder, SimpleMenuItem item, boolean showDialogView) {

        CharSequence s = item.getTitle();
        if (s != null) {
            holder.titleTextView.setText(s);
        } else {
            holder.titleTextView.setVisibility(View.INVISIBLE);
        }
        CharSequence detail = item.getDetailText();
        if (detail != null) {
            holder.detailTextView.setText(detail);
        } else {
            holder.detailTextView.setVisibility(View.INVISIBLE);
        }
        if (!item.isDisclosure()) {
            holder.disclosure.setVisibility(View.INVISIBLE);
        }
        if (showDialogView) {
            v.setBackgroundDrawable(null);
        }

    }

    /**
     * top and bottom choose whether those edges get the form padding, e.g. top=true, bottom=false
     * gives (P, P, P, 0); resId is the drawable for the inner container.
     */
    private static View newViewWithPadding(Context context, boolean top, boolean bottom, int resId) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_text, null);

        int FORM_PADDING = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        view.setPadding(FORM_PADDING, top? FORM_PADDING:0, FORM_PADDING, bottom? FORM_PADDING:0);

        View wrap = view.findViewById(R.id.row_simple_text_container);

        wrap.setBackgroundDrawable(context.getResources().getDrawable(resId));

        newViewWithHolder(view);
        return view;
    }

    public static View newBottomView(Context context) {
        return newViewWithPadding(context, false, true, R.drawable.input_bottom);
    }

    public static View newStandaloneView(Context context) {
        return newViewWithPadding(context,true, true,R.drawable.input_single);
    }

    public static View newTopView(Context context) {
        return newViewWithPadding(context, true, false,R.drawable.input_top);
    }

    /**
     * Keeps the layout's own padding and container background.
     */
    public static View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_text, null);
        newViewWithHolder(view);
        return view;
    }

    /**
     * Stores the looked-up child views as the view's tag; all four factories call it, so bindView
     * can find them.
     */
    private static void newViewWithHolder(View view)
    {
        Holder holder = new Holder();

        holder.titleTextView = (TextView) view.findViewById(R.id.row_simple_title_textview);
        holder.detailTextView = (TextView) view.findViewById(R.id.row_simple_detail_textview);
        holder.disclosure = view.findViewById(R.id.row_simple_text_disclosure);

        view.setTag(holder);
    }

}
