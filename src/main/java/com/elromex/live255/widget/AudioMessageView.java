/*
 * Draws one audio message as a horizontal row: a status slot where a play icon, a loading spinner
 * and a looping playing animation are stacked in one place, then a blank spacer whose width grows
 * with the message's duration, then the duration text. setAudioPlayingState decides which stacked
 * view shows. resetWidth sizes the spacer and setAudioDuration sets the text, both from values the
 * caller supplies. The playing animation runs from construction on and is only shown or hidden.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.UIUtilities;

public class AudioMessageView extends LinearLayout {
    final static String TAG = "AudioMessageView";
    
    /**
     * Spacer width bounds in density-independent units, reached at zero duration and at
     * kMaxAudioDuration.
     */
    private static final int kMinWidth = 20;
    private static final int kMaxWidth = 80;
    /**
     * Duration at and beyond which the spacer stops growing, in the same units callers pass to
     * resetWidth.
     */
    private static final int kMaxAudioDuration = 50;
    
    /**
     * Playback stages the status slot can show; Unkown and Stop look the same.
     */
    public enum AudioPlayingState {
        AudioPlaying_Unkown,
        AudioPlaying_Prepare,
        AudioPlaying_Playing,
        AudioPlaying_Stop
    }
    
    public enum AudioUploadState {
        AudioUpload_Unkown,
        AudioUpload_Uploading,
        AudioUpload_SuccessFinish,
        AudioUpload_Failure
    }
    
    private TextView mDurationTextView;
    
    private ProgressBar mLoadingProgressBar;
    
    private FrameLayout mAudioMessageIndiFrameLayout;
    
    private ImageView mPlayImageView;
    
    private ImageView mPlayingIndicator;
    private AnimationDrawable mPlayingAnimationDrawable = null;
    
    /**
     * Public spacer; resetWidth rewrites its layout params on each call.
     */
    public View mAudioView;
    
    public AudioMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }
    
    public AudioMessageView(Context context) {
        this(context, null);
    }
    
    /**
     * Maps the duration linearly from 0..50 onto 20..80 and truncates: 25 gives 25 * 60 / 50 + 20
     * = 50, and 1 gives 1.2 truncated to 1, plus 20, which is 21. Zero or less keeps 20 and 50 or
     * more gives 80. The width is then scaled by screen density, as are the fixed 30 height and
     * 2.5 margins.
     */
    public void resetWidth(int duration) {
        int width = kMinWidth;
        
        if (duration >= kMaxAudioDuration) {
            width = kMaxWidth;
        } else if ((duration > 0) && (duration < kMaxAudioDuration)) {
            width = (int)(duration * (kMaxWidth - kMinWidth) * 1.0f / kMaxAudioDuration) + kMinWidth;
        }
        
        LinearLayout.LayoutParams audioViewParams = (LinearLayout.LayoutParams)mAudioView.getLayoutParams();
        audioViewParams.width = (int) UIUtilities.getPixelValue(AppContext.getContext(), width);
        audioViewParams.height = (int) UIUtilities.getPixelValue(AppContext.getContext(), 30);
        audioViewParams.topMargin = (int) UIUtilities.getPixelValue(AppContext.getContext(), 2.5f);
        audioViewParams.bottomMargin = (int) UIUtilities.getPixelValue(AppContext.getContext(), 2.5f);
        audioViewParams.gravity = Gravity.CENTER;
        mAudioView.setLayoutParams(audioViewParams);
    }
    
    
    /**
     * Adds the three row children in their on-screen order, then loads images and starts in the
     * unknown state so only the play icon shows.
     */
    private void init(Context context) {
        mAudioMessageIndiFrameLayout = new FrameLayout(context);
        addView(mAudioMessageIndiFrameLayout);
        
        LinearLayout.LayoutParams indicatorFrameParams = (LinearLayout.LayoutParams)mAudioMessageIndiFrameLayout.getLayoutParams();
        indicatorFrameParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        indicatorFrameParams.gravity = Gravity.CENTER;
        mAudioMessageIndiFrameLayout.setLayoutParams(indicatorFrameParams);
        
        // Spinner, play icon and playing indicator share this frame, all pinned left; hidden
        // children are invisible rather than gone, so the frame keeps the same width as the state
        // changes.
        mLoadingProgressBar = new ProgressBar(context);
        mAudioMessageIndiFrameLayout.addView(mLoadingProgressBar);
        
        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams)mLoadingProgressBar.getLayoutParams();
        progressParams.gravity = Gravity.LEFT;
        progressParams.topMargin = (int) UIUtilities.getPixelValue(context, 8);
        progressParams.leftMargin = (int) UIUtilities.getPixelValue(context, 5);
        progressParams.width = (int) UIUtilities.getPixelValue(context, 20);
        progressParams.height = (int) UIUtilities.getPixelValue(context, 20);
        mLoadingProgressBar.setLayoutParams(progressParams);
        
        mPlayImageView = new ImageView(context);
        mAudioMessageIndiFrameLayout.addView(mPlayImageView);
        
        FrameLayout.LayoutParams playImageParams = (FrameLayout.LayoutParams)mPlayImageView.getLayoutParams();
        playImageParams.gravity = Gravity.LEFT;
        playImageParams.topMargin = (int) UIUtilities.getPixelValue(context, 2);
        playImageParams.leftMargin = (int) UIUtilities.getPixelValue(context, 2.5f);
        playImageParams.width = (int) UIUtilities.getPixelValue(context, 30);
        playImageParams.height = (int) UIUtilities.getPixelValue(context, 30);
        mPlayImageView.setLayoutParams(playImageParams);
        
        
        mPlayingIndicator = new ImageView(context);
        mAudioMessageIndiFrameLayout.addView(mPlayingIndicator);
        
        FrameLayout.LayoutParams playingIndicatorParams = (FrameLayout.LayoutParams)mPlayingIndicator.getLayoutParams();
        playingIndicatorParams.gravity = Gravity.LEFT;
        playingIndicatorParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        playingIndicatorParams.leftMargin = (int) UIUtilities.getPixelValue(context, 2.5f);
        mPlayingIndicator.setLayoutParams(playingIndicatorParams);

        
        mAudioView = new View(context);
        mAudioView.setFocusable(false);
        addView(mAudioView);
        
        LinearLayout.LayoutParams audioViewParams = (LinearLayout.LayoutParams)mAudioView.getLayoutParams();
        // Raw 20 pixels until resetWidth runs; only resetWidth scales the width by density.
        audioViewParams.width = kMinWidth;
        audioViewParams.height = (int) UIUtilities.getPixelValue(context, 30);
        audioViewParams.topMargin = (int) UIUtilities.getPixelValue(context, 2.5f);
        audioViewParams.bottomMargin = (int) UIUtilities.getPixelValue(context, 2.5f);
        audioViewParams.gravity = Gravity.CENTER;
        mAudioView.setLayoutParams(audioViewParams);
        
        
        mDurationTextView = new TextView(context);
        addView(mDurationTextView);
        
        LinearLayout.LayoutParams durationTextParams = (LinearLayout.LayoutParams)mDurationTextView.getLayoutParams();
        durationTextParams.gravity = Gravity.RIGHT;
        durationTextParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        durationTextParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        durationTextParams.rightMargin = (int) UIUtilities.getPixelValue(context, 6);
        mDurationTextView.setLayoutParams(durationTextParams);
        
        // This text size uses the default scaled-pixel unit.
        mDurationTextView.setTextSize(16.0f);
        mDurationTextView.setTextColor(getResources().getColorStateList(R.color.fontColor4));
        mDurationTextView.setGravity(Gravity.CENTER_VERTICAL);
        
        addImageResourceToViews();
        setAudioPlayingState(AudioPlayingState.AudioPlaying_Unkown);
    }
    
    /**
     * The static play icon is the last frame of the playing animation, so at rest it matches the
     * animation's final frame.
     */
    private void addImageResourceToViews() {
        mAudioView.setBackgroundResource(R.color.transparent);
        
        mPlayImageView.setBackgroundResource(R.drawable.videodetail_audio_playing_indicator3);
        
        // Each frame lasts 1000 ms, giving a three-second cycle that setOneShot(false) loops.
        mPlayingAnimationDrawable = new AnimationDrawable();
        mPlayingAnimationDrawable.addFrame(getResources().getDrawable(R.drawable.videodetail_audio_playing_indicator1), 1000);
        mPlayingAnimationDrawable.addFrame(getResources().getDrawable(R.drawable.videodetail_audio_playing_indicator2), 1000);
        mPlayingAnimationDrawable.addFrame(getResources().getDrawable(R.drawable.videodetail_audio_playing_indicator3), 1000);
        
        mPlayingIndicator.setImageDrawable(mPlayingAnimationDrawable);
        mPlayingAnimationDrawable.setOneShot(false);
        // Started once here; the playing state only makes the indicator visible and does not
        // restart the animation.
        mPlayingAnimationDrawable.start();
    }
    
    /**
     * The text is shown as given; formatting the duration is up to the caller.
     */
    public void setAudioDuration(String duration) {
        mDurationTextView.setText(duration);
    }
    
    /**
     * Shows exactly one of the three stacked views: the play icon for unknown, stop or any other
     * state, the spinner while preparing and the animation while playing. A null state throws, as
     * a switch on a null enum does.
     */
    public void setAudioPlayingState(AudioPlayingState state) {
        switch (state) {
            case AudioPlaying_Unkown:
            case AudioPlaying_Stop:
                mPlayImageView.setVisibility(View.VISIBLE);
                
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
                
                mPlayingIndicator.setVisibility(View.INVISIBLE);
                break;
            case AudioPlaying_Prepare: {
                mPlayImageView.setVisibility(View.INVISIBLE);
                
                mLoadingProgressBar.setVisibility(View.VISIBLE);
                
                mPlayingIndicator.setVisibility(View.INVISIBLE);
            }
                break;
            case AudioPlaying_Playing: {
                mPlayImageView.setVisibility(View.INVISIBLE);
                
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
                
                mPlayingIndicator.setVisibility(View.VISIBLE);
            }
                break;
            default:
                mPlayImageView.setVisibility(View.VISIBLE);
                
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
                
                mPlayingIndicator.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
