/*
 * Dialog offering two choices, private and public; each has a tappable view and an image whose
 * background marks the current choice. mPrivate holds the selection. updatePrivacyOptionUI gives
 * the selected option's image the pressed drawable and the other image its normal drawable. Each
 * option also has a touch listener that shows the pressed drawable while a finger is down and
 * repaints from mPrivate on release. A click records the choice, notifies the listener and closes
 * the dialog.
 */
package com.elromex.live255.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.elromex.live255.R;

public class PrivacyOptionsDialog extends Dialog implements View.OnClickListener {

    private OnPrivacyOptionClickedListener mListener;
    private boolean mPrivate;
    private View mOptionPrivate;
    private View mOptionPrivateImageView;
    
    private View mOptionPublic;
    private View mOptionPublicImageView;
    
    @Override
    public void onClick(View v) {
        boolean isPrivate = false;
        // Only two views are wired to this handler, so any view other than the private option
        // counts as public.
        if (v.getId() == R.id.dialog_privacy_option_private) {
            isPrivate = true;
        }
        setPrivate(isPrivate);
        // A listener must be set through setOnPrivacyOptionClickListener before the user can
        // click, because it is called here without a check.
        mListener.onPrivacyOptionClicked(isPrivate);
        dismiss();
    }
    
    public interface OnPrivacyOptionClickedListener {
        public void onPrivacyOptionClicked(boolean isPrivate);
    }
    
    public PrivacyOptionsDialog(Context context) {
        super(context, R.style.PlatoDialogSimple);
        setContentView(R.layout.dialog_privacy_options);
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        
        mPrivate = false;
        
        mOptionPrivate = findViewById(R.id.dialog_privacy_option_private);
        mOptionPrivate.setOnClickListener(this);
        mOptionPrivateImageView = findViewById(R.id.dialog_privacy_option_private_imageview);
        // This first painting gives each image its normal drawable. With the one-argument
        // constructor, neither option looks selected until setPrivate or a touch release repaints
        // them.
        setViewBackgroundResource(mOptionPrivate, mOptionPrivateImageView, 
                R.drawable.privacy_option_private, R.drawable.privacy_option_private_pressed);
        
        mOptionPublic = findViewById(R.id.dialog_privacy_option_public);
        mOptionPublic.setOnClickListener(this);
        mOptionPublicImageView = findViewById(R.id.dialog_privacy_option_public_imageview);
        setViewBackgroundResource(mOptionPublic, mOptionPublicImageView, 
                R.drawable.privacy_option_public, R.drawable.privacy_option_public_pressed);
    }
    
    public PrivacyOptionsDialog(Context context, boolean isPrivate) {
        this(context);
        
        mPrivate = isPrivate;
        // Repaints at once so the given choice shows as selected as soon as the dialog opens.
        updatePrivacyOptionUI(mPrivate);
    }

    public void setOnPrivacyOptionClickListener(OnPrivacyOptionClickedListener listener) {
        mListener = listener;
    }
    
    public void setPrivate(boolean isPrivate) {
        if (mPrivate != isPrivate) {
            mPrivate = isPrivate;
        }
        // The repaint runs even when the value is unchanged, so calling this also restores images
        // that a touch has changed.
        updatePrivacyOptionUI(mPrivate);
    }
    
    public void updatePrivacyOptionUI(boolean isPrivate) {
        if (isPrivate) {
            mOptionPrivateImageView.setBackgroundResource(R.drawable.privacy_option_private_pressed);
            mOptionPublicImageView.setBackgroundResource(R.drawable.privacy_option_public);
        } else {
            mOptionPrivateImageView.setBackgroundResource(R.drawable.privacy_option_private);
            mOptionPublicImageView.setBackgroundResource(R.drawable.privacy_option_public_pressed);
        }
    }
    
    public boolean isPrivate() {
        return mPrivate;
    }
    
    private void setViewBackgroundResource(
            View listenerView, 
            final View view, 
            final int normalResId,
            final int highlightedResId) {
        view.setBackgroundResource(normalResId);
        listenerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(highlightedResId);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The normal drawable is set first and then overwritten by the repaint, so the
                    // selected option keeps its pressed look after release.
                    view.setBackgroundResource(normalResId);
                    // Restore privacy option UI.
                    updatePrivacyOptionUI(mPrivate);
                }
                // Returning false lets the event continue to the click listener, so a single tap
                // both highlights the option and triggers onClick.
                return false;
            }
        });
    }
}
