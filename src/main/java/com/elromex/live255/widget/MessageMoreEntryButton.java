/*
 * Builds a tappable tile that holds an icon stacked above a text label, both centered, inside a
 * vertical linear layout with top and bottom margins. The icon and label views are public, so the
 * owner sets the image, text and colour after construction.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;

public class MessageMoreEntryButton extends FrameLayout {

    private LinearLayout mContentLinearLayout;
    
    public ImageView mEntryImageView;
    
    public TextView mEntryTextView;

    /**
     * Both constructors end here, so the child views are built exactly once; attrs may be null.
     */
    public MessageMoreEntryButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MessageMoreEntryButton(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        mContentLinearLayout = new LinearLayout(context);
        mContentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mContentLinearLayout);

        // The cast holds because addView with no params gives the child FrameLayout default
        // params. The margins are then changed in place on that same params object.
        LayoutParams mContentLinearLayoutParams = (LayoutParams) mContentLinearLayout.getLayoutParams();
        mContentLinearLayoutParams.setMargins(mContentLinearLayoutParams.leftMargin,
                (int) UIUtilities.getPixelValue(context, 10),
                mContentLinearLayoutParams.rightMargin,
                (int) UIUtilities.getPixelValue(context, 10));
        
        mEntryImageView = new ImageView(context);
        mContentLinearLayout.addView(mEntryImageView);

        // In the same way, a child added to a LinearLayout gets LinearLayout params, and their
        // gravity centers the icon across the vertical column.
        LinearLayout.LayoutParams entryButtonParams = (LinearLayout.LayoutParams) mEntryImageView.getLayoutParams();
        entryButtonParams.gravity = Gravity.CENTER;
        entryButtonParams.width = LayoutParams.WRAP_CONTENT;
        mEntryImageView.setLayoutParams(entryButtonParams);

        mEntryTextView = new TextView(context);
        mContentLinearLayout.addView(mEntryTextView);

        LinearLayout.LayoutParams entryTextViewParams = (LinearLayout.LayoutParams) mEntryTextView.getLayoutParams();
        entryTextViewParams.gravity = Gravity.CENTER;
        entryTextViewParams.width = LayoutParams.WRAP_CONTENT;
        mEntryTextView.setLayoutParams(entryTextViewParams);
        // Default label colour; owners may override it after construction.
        mEntryTextView.setTextColor(getResources().getColorStateList(R.color.blackFontColor));
    }

}
