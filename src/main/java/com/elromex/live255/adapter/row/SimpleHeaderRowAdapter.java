/*
 * Builds and binds a plain section header row. newView constructs it in code rather than inflating
 * a layout: a LinearLayout padded by the form padding on the top and sides but not the bottom,
 * wrapping one TextView that the Holder tag keeps. bindView sets that TextView's text from the
 * header's string resource id.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.GroupingHeader;

public class SimpleHeaderRowAdapter {



    public static class Holder {

        TextView textview;

    }

    public static void bindView(Holder holder, GroupingHeader item) {

        TextView tv = holder.textview;
        tv.setText(item.getStringResId());

    }

    public static View newView(Context context) {

        // Pixel size of the shared form padding; the bottom is left at 0, so the header sits
        // directly above the row that follows it.
        int FORM_PADDING = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        LinearLayout view = new LinearLayout(context);
        view.setPadding(FORM_PADDING, FORM_PADDING, FORM_PADDING, 0);

        TextView tv = new TextView(context);
        view.addView(tv);


        Holder holder = new Holder();

        holder.textview= tv;

        view.setTag(holder);

        // The returned view is the LinearLayout, and its tag is what bindView expects.
        return view;
    }
}
