/*
 * Makes and binds a list row holding one button. newView inflates the row, removes its padding,
 * makes the row and its container transparent and tags the row with a Holder for the button.
 * bindView then takes the label, text color, background and click listener all from a
 * ButtonMenuItem.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.elromex.live255.R;
import com.elromex.live255.model.ButtonMenuItem;

public class SimpleButtonRowAdapter {

    public static class Holder {

        Button button;

    }

    public static void bindView(View v, Holder holder, ButtonMenuItem item) {

        // The text is given as a string resource id, so it is resolved in the current locale.
        holder.button.setText(item.getStringResId());
        holder.button.setTextColor(item.getTextColorResId());
        holder.button.setBackgroundResource(item.getBackgroundDrawableResId());
        // The item owns the click behavior; each bind replaces the listener, so a recycled row
        // acts for its new item.
        holder.button.setOnClickListener(item.getClickListener());
    }

    public static View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_button, null);

        // Zero padding and transparent backgrounds on the row and its container leave the button's
        // own background as the only visible one.
        view.setPadding(0, 0, 0, 0);

        View wrap = view.findViewById(R.id.row_simple_button_container);

        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        wrap.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        Holder holder = new Holder();

        holder.button = (Button) view.findViewById(R.id.row_simple_button);

        view.setTag(holder);

        return view;
    }

}
