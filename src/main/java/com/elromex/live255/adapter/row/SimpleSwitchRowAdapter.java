/*
 * Makes and binds a settings row with a title and an on/off switch. newView inflates the row and
 * chooses its container background and padding from the row's position in a group, then tags the
 * row with a Holder for the title and switch. bindView sets the title, optionally clears the
 * background for dialog use, then enables and checks the switch from a SimpleSwitchMenuItem.
 * Switch changes reach the caller through SimpleSwitchRowAdapterDelegate with the row position.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;

public class SimpleSwitchRowAdapter {
    public static class Holder {

        TextView textView;
        Switch mSwitch;

    }

    /**
     * A null title is hidden with INVISIBLE and never made visible again here.
     */
    public static void bindView(View v, final Holder holder, SimpleSwitchMenuItem item,final boolean showDialogView, final SimpleSwitchRowAdapterDelegate delegate,final int position) {


        CharSequence s = item.getTitle();
        if (s != null) {
            holder.textView.setText(s);
        }
        else {
            holder.textView.setVisibility(View.INVISIBLE);
        }

        if (showDialogView)
        {
            v.setBackgroundDrawable(null);
        }
        // Because this listener is installed before setChecked below, binding an item whose
        // checked value differs from the switch's current state also calls switchValueChanged for
        // this position.
        holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(delegate != null) {
                    // The new value b is not forwarded; the delegate reads it from the switch,
                    // along with the position captured at bind time.
                    delegate.switchValueChanged(holder.mSwitch,position);
                }

            }
        });
        holder.mSwitch.setEnabled(item.enable());
        holder.mSwitch.setChecked(item.isChecked());

    }

    /**
     * pos must be one of the SimpleMenuItem position constants so grouped rows join: only the top
     * row gets top padding and only the bottom row bottom padding, e.g. MIDDLE yields (P, 0, P,
     * 0); any other value leaves the layout's own background and padding.
     */
    public static View newView(Context context, int pos) {

        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_switch, null);
        View wrap = view.findViewById(R.id.row_simple_text_container);

        int FORM_PADDING = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        switch (pos) {
            case SimpleMenuItem.ITEM_POSITION_TYPE_TOP:
                wrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.input_top));
                view.setPadding(FORM_PADDING, FORM_PADDING, FORM_PADDING, 0);
                break;
            case SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE:
                wrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.input_middle));
                view.setPadding(FORM_PADDING, 0, FORM_PADDING, 0);
                break;
            case SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM:
                wrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.input_bottom));
                view.setPadding(FORM_PADDING, 0, FORM_PADDING, FORM_PADDING);
                break;
            case SimpleMenuItem.ITEM_POSITION_TYPE_STANDALONE:
                wrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.input_single));
                view.setPadding(FORM_PADDING, FORM_PADDING, FORM_PADDING, FORM_PADDING);
                break;
        }

        Holder holder = new Holder();

        holder.textView = (TextView) view.findViewById(R.id.row_simple_title_textview);
        holder.mSwitch = (Switch)view.findViewById(R.id.row_simple_switch);

        view.setTag(holder);

        return view;
    }

    /**
     * Implemented by the screen that owns the rows to react to switch toggles.
     */
    public interface  SimpleSwitchRowAdapterDelegate
    {
        /**
         * Called when a switch changed its on/off status
         */
        public void switchValueChanged(Switch mSwitch,final int location);
    }
}
