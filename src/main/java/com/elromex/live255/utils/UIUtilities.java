/*
 * Static view helpers: a centred short toast, a borderless back button with a leading drawable,
 * hiding the soft keyboard, scaling density-independent values to pixels, sliding the upload URL
 * view in or out, and swapping a view's background while it is pressed. The methods keep no state
 * between calls.
 */
package com.elromex.live255.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.elromex.live255.R;
import com.elromex.live255.service.AppContext;

public class UIUtilities {
    
    /**
     * Centring replaces the platform's default toast position, and the duration is always the
     * short one.
     */
    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT); 
        toast.setGravity(Gravity.CENTER, 0, 0); 
        toast.show();
    }
    
    /**
     * Clearing the background leaves only the text and the back drawable, which sits left of the
     * text 10 px away; a null listener leaves the button with no click handler.
     */
    public static Button newActionBarBackButton(Context context, View.OnClickListener listener) {
        Button btn = new Button(context);
        
        btn.setBackgroundDrawable(null);
        btn.setText(R.string.back);
        btn.setTextColor(context.getResources().getColorStateList(R.color.action_bar_button_text_color));
        btn.setCompoundDrawablePadding(10);
        btn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.action_bar_back_button_default), null, null, null);
        
        if (listener != null) {
            btn.setOnClickListener(listener);
        }
        
        return btn;
    }
    
    public static void collapseSoftKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // The view only supplies the token of its application window, so it must be attached to a
        // window for the keyboard to close.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
    
    /**
     * Scales a density-independent value by the screen density; at a density of 2.0, 30 becomes 60
     * pixels. Callers truncate the float result themselves.
     */
    public static float getPixelValue(Context ctx, float viewPixelValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        
        return viewPixelValue * scale;
    }
    
    /**
     * Toggles the upload URL child found by id in the container: an invisible view slides in right
     * to left and stays shown, while any other state, GONE included, slides out left to right and
     * ends invisible.
     */
    public static void flipChildViews(ViewGroup container) {
        final View urlView = container.findViewById(R.id.media_upload_progress_url);
        boolean hideView = true;
        int animationResId = R.anim.media_upload_progress_animation_left_to_right;
        
        if (urlView.getVisibility() == View.INVISIBLE) {
            animationResId = R.anim.media_upload_progress_animation_right_to_left;
            hideView = false;
        }
        
        // Final copy so the anonymous listener can read the chosen direction.
        final boolean fHideView = hideView;
        final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), animationResId);
        
        urlView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the slide-in is drawn even when the view began
                // invisible.
                urlView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (fHideView) {
                    urlView.setVisibility(View.INVISIBLE);
                } else {
                    urlView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * Replaces any touch listener already set on the view.
     */
    public static void setViewBackgroundResource(final View view, final int normalResId, final int highlightedResId) {
        view.setBackgroundResource(normalResId);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(highlightedResId);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(normalResId);
                }
                
                // Returning false leaves the touch unconsumed, so the view's own press and click
                // handling still runs after the background swap.
                return false;
            }
        });
    }
    
}
