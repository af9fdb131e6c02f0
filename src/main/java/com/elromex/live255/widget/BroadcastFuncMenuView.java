/*
 * Shows a pop-up panel of four send actions, added directly to the window manager over the screen.
 * init must run before showFuncMenu; it stores the anchor rectangle, window manager and listener,
 * and inflates a panel placed just below the action bar. showFuncMenu adds this view to the window
 * and scales the panel in. Tapping an action calls the listener and then removes the menu. Once
 * addOnClickListener is called, tapping elsewhere on this view shrinks the panel's height over 200
 * ms and then removes it. mRemoved makes removal happen at most once per show.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.elromex.live255.R;

public class BroadcastFuncMenuView extends LinearLayout {
    private LinearLayout mBackgroundView;
    private FullPersonAvatarView.ViewRect mActionBarViewRect;

    private BroadcastFuncButtonListener mListener;

    private WindowManager mWinManager;

    /**
     * Set to true on removal and reset to false in showFuncMenu, so removeFuncMenu acts once per
     * show.
     */
    private boolean mRemoved;

    public BroadcastFuncMenuView(Context context) {
        super(context);
    }

    public BroadcastFuncMenuView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The constructors only call super, so this must be called, with a non-null listener, before
     * any show or tap; the click handlers call the listener directly.
     */
    public void init(final Context context, final FullPersonAvatarView.ViewRect rect, final BroadcastFuncButtonListener action) {
        setOrientation(LinearLayout.VERTICAL);
        this.mActionBarViewRect = rect;
        this.mWinManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.mListener = action;
        initBackgroundView(context);
    }

    private void initBackgroundView(final Context context) {
        mBackgroundView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.broadcast_func_view, null);
        // The panel's top is the rectangle's bottom minus button_padding; for example origin 0,
        // height 96 and padding 8 give 88, overlapping the bar by the padding.
        mBackgroundView.setY(mActionBarViewRect.getOrignY() + mActionBarViewRect.getHeight()
                - context.getResources().getDimension(R.dimen.button_padding));
        bindFunctionView();
        addView(mBackgroundView);
    }

    private void bindFunctionView() {
        final LinearLayout sendVideoView = (LinearLayout) mBackgroundView.findViewById(R.id.send_broadcast_video);
        sendVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first and the menu is removed afterwards, on the same tap.
                mListener.clickSendVideoButton();
                removeFuncMenu();
            }
        });

        final LinearLayout sendPictureView = (LinearLayout) mBackgroundView.findViewById(R.id.send_broadcast_picture);
        sendPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.clickSendPictureButton();
                removeFuncMenu();
            }
        });

        final LinearLayout sendAudioView = (LinearLayout) mBackgroundView.findViewById(R.id.send_broadcast_audio);
        sendAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.clickSendAudioButton();
                removeFuncMenu();
            }
        });
        final LinearLayout sendTextView = (LinearLayout) mBackgroundView.findViewById(R.id.send_broadcast_text);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.clickSendTextButton();
                removeFuncMenu();
            }
        });
    }

    public void showFuncMenu (final WindowManager.LayoutParams params) {
        mWinManager.addView(this, params);
        // Cleared only after the view is in the window, so a later removal knows there is
        // something to remove.
        mRemoved = false;
        // show animate
        ScaleAnimation showAnimation = new ScaleAnimation(
                1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                (int) (mActionBarViewRect.getOrignY() + mActionBarViewRect.getHeight()
                        -  getResources().getDimension(R.dimen.button_padding))
        );

        // The X scale stays at 1 while the Y scale grows from 0 to 1 around an absolute pivot
        // equal to the offset used for setY, over 100 ms, and fill-after keeps the final full
        // size.
        showAnimation.setDuration(100);
        showAnimation.setFillAfter(true);

        mBackgroundView.startAnimation(showAnimation);
    }

    /**
     * Kept separate from init, so the tap-outside-to-close behaviour exists only if the caller
     * asks for it. Taps on the action items are handled by those items instead.
     */
    public void addOnClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops further taps from starting a second shrink while one is already running.
                setClickable(false);
                hideFuncMenu();
            }
        });
    }

    private void hideFuncMenu() {
        // Animates from the panel's current measured height down to zero.
        ViewHeightAnimation animation = new ViewHeightAnimation(mBackgroundView.getHeight(), 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        mBackgroundView.startAnimation(animation);


        // The 200 ms delay matches the shrink duration, so removal happens after the panel has
        // collapsed; the mRemoved guard makes it harmless if an action was tapped first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeFuncMenu();
            }
        }, 200);

    }

    private void removeFuncMenu() {
        // A second call returns here, so it never removes a view that has already left the window.
        if (mRemoved) {
            return;
        }
        mRemoved = true;
        mWinManager.removeView(this);
    }

    /**
     * Changes the panel's real layout height on each frame instead of applying a drawing
     * transform, which is why willChangeBounds returns true.
     */
    private final class ViewHeightAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ViewHeightAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mBackgroundView.getLayoutParams();
            // For a start of 300 and an end of 0 the delta is -300, so at an interpolated time of
            // 0.5 the height becomes 300 - 150 = 150.
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mBackgroundView.setLayoutParams(lp);
            t.getMatrix().preTranslate(0.0f, 0.0f);
            t.getMatrix().postTranslate(0.0f, 0.0f);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Each method is called once per tap on the matching panel item, just before the menu is
     * removed.
     */
    public interface BroadcastFuncButtonListener {
        public void clickSendVideoButton();
        public void clickSendPictureButton();
        public void clickSendAudioButton();
        public void clickSendTextButton();
    }

}
