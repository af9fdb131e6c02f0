/*
 * Builds an action bar from two full-size layers stacked in a frame: a horizontal layout holding
 * the centred title and, drawn above it, a relative layout holding a back button on the left and a
 * confirm button on the right. Callers may swap the title or either button for their own views,
 * which are wrapped in layouts placed the same way. Each measure pass measures twice: the first
 * gives the buttons' widths, from which the title's side margins are set, and the second applies
 * them.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elromex.live255.R;

public class ActionBarView extends FrameLayout {
    
    /**
     * Public so callers can set text and listeners directly; the setCustom methods detach these
     * views from the bar but leave the fields set.
     */
    public TextView mTitleTextView;
    public TextImageButton mLeftButton;
    public TextImageButton mRightButton;
    
    private LinearLayout mCustomLinearLayout;
    private RelativeLayout mButtonRelativeLayout;
    
    /**
     * The caller's right view; its wrapper layout is its parent, and that wrapper is what gets
     * removed when the view is replaced.
     */
    private View mCustomRightView;

    private View mCustomLeftView;
    
    public ActionBarView(Context context) {
        this(context, null);
    }
    
    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * The title layer is added first so the button layer, added second, draws over it. Layout
     * params are read after addView because the parent then supplies default params of its own
     * type, which are cast and adjusted.
     */
    private void init(Context context) {
        mCustomLinearLayout = new LinearLayout(context);
        addView(mCustomLinearLayout);

        LayoutParams bgFrameParams = (LayoutParams)mCustomLinearLayout.getLayoutParams();
        bgFrameParams.width = LayoutParams.MATCH_PARENT;
        bgFrameParams.height = LayoutParams.MATCH_PARENT;
        mCustomLinearLayout.setLayoutParams(bgFrameParams);
        
        mTitleTextView = new TextView(context);
        mCustomLinearLayout.addView(mTitleTextView);
        
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)mTitleTextView.getLayoutParams();
        titleLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mTitleTextView.setLayoutParams(titleLayoutParams);
        // The title is centred in its layer; its side margins, set in onMeasure, keep it from
        // running under the buttons.
        mCustomLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        mTitleTextView.setGravity(Gravity.CENTER);
        // Placeholder until a caller sets the real title; single line with an end ellipsis so a
        // long title never wraps.
        mTitleTextView.setText("Title");
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mTitleTextView.setTextColor(getResources().getColorStateList(R.color.black));
        mTitleTextView.setSingleLine();
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        
        mButtonRelativeLayout = new RelativeLayout(context);
        addView(mButtonRelativeLayout);
        
        LayoutParams buttonBgFrameParams = (LayoutParams)mButtonRelativeLayout.getLayoutParams();
        buttonBgFrameParams.width = LayoutParams.MATCH_PARENT;
        buttonBgFrameParams.height = LayoutParams.MATCH_PARENT;
        mButtonRelativeLayout.setLayoutParams(buttonBgFrameParams);
        
        mLeftButton = new TextImageButton(context);
        mButtonRelativeLayout.addView(mLeftButton);
        
        RelativeLayout.LayoutParams leftButtonFrameParams = (RelativeLayout.LayoutParams)mLeftButton.getLayoutParams();
        leftButtonFrameParams.width = LayoutParams.WRAP_CONTENT;
        leftButtonFrameParams.height = LayoutParams.MATCH_PARENT;
        // Margins here and in the custom setters are raw pixels, not density-scaled.
        leftButtonFrameParams.leftMargin = 10;
        mLeftButton.setLayoutParams(leftButtonFrameParams);
        
        mLeftButton.setText(getResources().getString(R.string.back));
        mLeftButton.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
        mLeftButton.setTextHighlightColor(getResources().getColorStateList(R.color.color_a4b5cfa10));
        mLeftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_view_back_button));
        mLeftButton.changeButtonType(TextImageButton.TextImageButtonType.kTextImageButton_Back_Button);
        
        mRightButton = new TextImageButton(context);
        mButtonRelativeLayout.addView(mRightButton);
        
        RelativeLayout.LayoutParams rightButtonFrameParams = (RelativeLayout.LayoutParams)mRightButton.getLayoutParams();
        rightButtonFrameParams.width = LayoutParams.WRAP_CONTENT;
        rightButtonFrameParams.height = LayoutParams.MATCH_PARENT;
        rightButtonFrameParams.rightMargin = 10;
        // onMeasure reads this rule to count the view on the right side; a view without it counts
        // as left.
        rightButtonFrameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRightButton.setLayoutParams(rightButtonFrameParams);
        
        mRightButton.setText(getResources().getString(R.string.ok));
        mRightButton.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
        mRightButton.setTextHighlightColor(getResources().getColorStateList(R.color.color_a4b5cfa10));
        mRightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_view_default_button));
        
        setBackgroundResource(R.color.color_f5f5f4a10);
    }

    /**
     * Sets the title's side margins from the room the shown buttons take as they measure (a label
     * can be wide): equal margins keep the title centred on the bar when it fits between them, and
     * a longer title is centred in all the room the buttons leave.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First pass: gives every button its measured width, which the room computation below
        // reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] room = new int[2]; // left, right
        for (int i = 0; i < mButtonRelativeLayout.getChildCount(); i++) {
            View button = mButtonRelativeLayout.getChildAt(i);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
            // getRule returns 0 when the rule is absent, so side 0 is left and 1 is right; the
            // default back button and custom left wrappers have no rule and count as left.
            int side = params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) == 0 ? 0 : 1;
            // Only visible buttons take room; an invisible or gone button leaves its side's room
            // at 0.
            if (button.getVisibility() == VISIBLE) {
                // Room is both margins plus the measured width; a back button 80 px wide with a 10
                // px left margin gives 10 + 80 + 0 = 90.
                room[side] = Math.max(room[side], params.leftMargin + button.getMeasuredWidth() + params.rightMargin);
            }
        }
        int margin = Math.max(room[0], room[1]);
        // On a 360 px bar with room 90 left and 70 right, margin is 90 and 180 px remain: a 150 px
        // title gets 90 on both sides and stays centred on the bar, while a 200 px title gets 90
        // and 70 and is centred in the 200 px between the buttons.
        boolean centred = mTitleTextView.getPaint().measureText(mTitleTextView.getText().toString()) <= getMeasuredWidth() - 2 * margin;
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)mTitleTextView.getLayoutParams();
        titleLayoutParams.leftMargin = centred ? margin : room[0];
        titleLayoutParams.rightMargin = centred ? margin : room[1];
        // Second pass so the title's new margins take effect; without it the sizes from the first
        // pass stay in place.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    
    /**
     * Empties the title layer, built-in title text included, and centres the given view in a frame
     * filling the layer. onMeasure still sets its margins on the detached text title, so the
     * custom view is not inset from the buttons.
     */
    public void setCustomTitleView(View customTitleView) {
        mCustomLinearLayout.removeAllViews();
        
        FrameLayout framelayout = new FrameLayout(getContext());
        mCustomLinearLayout.addView(framelayout);
        
        LinearLayout.LayoutParams customTitleBgFrameParams = (LinearLayout.LayoutParams)framelayout.getLayoutParams();
        customTitleBgFrameParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        customTitleBgFrameParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        framelayout.setLayoutParams(customTitleBgFrameParams);
        
        framelayout.addView(customTitleView);
        
        FrameLayout.LayoutParams custonTitleLayoutParams = (FrameLayout.LayoutParams)customTitleView.getLayoutParams();
        custonTitleLayoutParams.height = LayoutParams.WRAP_CONTENT;
        custonTitleLayoutParams.width = LayoutParams.WRAP_CONTENT;
        custonTitleLayoutParams.gravity = Gravity.CENTER;
        customTitleView.setLayoutParams(custonTitleLayoutParams);
    }

    
    /**
     * Uses the same 10 px right margin as the default right button.
     */
    public void setCustomRightView(View rightView) {
        setCustomRightView(rightView, 10);
    }
    
    /**
     * Removes the default right button and any earlier custom view's wrapper, then wraps the new
     * view in a layout pinned to the right edge and centres it vertically there. The view must
     * have no parent yet, since addView refuses a view that already has one.
     */
    public void setCustomRightView(View rightView, int rightMargin) {
        if (mRightButton != null) {
            mButtonRelativeLayout.removeView(mRightButton);
        }
        
        if (mCustomRightView != null) {
            mButtonRelativeLayout.removeView((View)mCustomRightView.getParent());
        }

        mCustomRightView = rightView;
        
        LinearLayout layout = new LinearLayout(getContext());
        mButtonRelativeLayout.addView(layout);
        
        RelativeLayout.LayoutParams rightButtonBgFrameParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        rightButtonBgFrameParams.width = LayoutParams.WRAP_CONTENT;
        rightButtonBgFrameParams.height = LayoutParams.MATCH_PARENT;
        rightButtonBgFrameParams.rightMargin = rightMargin;
        rightButtonBgFrameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(rightButtonBgFrameParams);
        
        layout.addView(rightView);
        
        LinearLayout.LayoutParams rightButtonFrameParams = (LinearLayout.LayoutParams)rightView.getLayoutParams();
        rightButtonFrameParams.width = LayoutParams.WRAP_CONTENT;
        rightButtonFrameParams.height = LayoutParams.WRAP_CONTENT;
        rightButtonFrameParams.gravity = Gravity.CENTER_VERTICAL;
        rightView.setLayoutParams(rightButtonFrameParams);
    }
    
    /**
     * Changes the caller's view, not its wrapper, so onMeasure still counts the wrapper as
     * visible.
     */
    public void setCustomRightViewVisibility(int visibility) {
        if (mCustomRightView != null) {
            mCustomRightView.setVisibility(visibility);
        }
    }
    
    
    /**
     * Works like the right-side version, but the wrapper has no alignment rule, so it sits at the
     * left edge with a fixed 10 px margin.
     */
    public void setCustomLeftView(View leftView) {
        if (mLeftButton != null) {
            mButtonRelativeLayout.removeView(mLeftButton);
        }
        
        if (mCustomLeftView != null) {
            mButtonRelativeLayout.removeView((View)mCustomLeftView.getParent());
        }

        mCustomLeftView = leftView;
        
        LinearLayout layout = new LinearLayout(getContext());
        mButtonRelativeLayout.addView(layout);
        
        RelativeLayout.LayoutParams leftButtonBgFrameParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        leftButtonBgFrameParams.width = LayoutParams.WRAP_CONTENT;
        leftButtonBgFrameParams.height = LayoutParams.MATCH_PARENT;
        leftButtonBgFrameParams.leftMargin = 10;
        layout.setLayoutParams(leftButtonBgFrameParams);
        
        layout.addView(leftView);
        
        LinearLayout.LayoutParams leftButtonFrameParams = (LinearLayout.LayoutParams)leftView.getLayoutParams();
        leftButtonFrameParams.width = LayoutParams.WRAP_CONTENT;
        leftButtonFrameParams.height = LayoutParams.WRAP_CONTENT;
        leftButtonFrameParams.gravity = Gravity.CENTER_VERTICAL;
        leftView.setLayoutParams(leftButtonFrameParams);
    }
    
    public void setCustomLeftViewVisibility(int visibility) {
        if (mCustomLeftView != null) {
            mCustomLeftView.setVisibility(visibility);
        }
    }
}
