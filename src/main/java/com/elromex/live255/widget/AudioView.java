/*
 * Inflates view_audio into itself and shows a playback state for an audio item. It shows a spinner
 * while preparing, an animated indicator while playing and a still image when stopped, next to a
 * duration label. Click listeners are passed on to the inner play button.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;

public class AudioView extends FrameLayout {
    public static enum State {
        STOPPED,
        PREPARING,
        PLAYING;
    }

    private ImageButton mPlayButton;

    private TextView mDurationLabel;

    private ImageView mPlayingIndicator;

    private LoadingSpinner mSpinner;

    private boolean mBackgroundTransparent;

    /**
     * Starts as null, so the first setState call applies its branch whatever the value.
     */
    private State mState;

    public AudioView(Context context) {
        this(context, null);
    }

    public AudioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View v = inflate(context, R.layout.view_audio, this);
        mPlayButton = (ImageButton)v.findViewById(R.id.playButton);
        mDurationLabel = (TextView)v.findViewById(R.id.durationLabel);
        mPlayingIndicator = (ImageView)v.findViewById(R.id.indicator);
        mSpinner = (LoadingSpinner)v.findViewById(R.id.spinner);
    }

    public void setState(State state) {
        // Setting the current state again is ignored, so a running play animation is not
        // restarted.
        if (mState != state) {
            mState = state;

            switch (mState) {
                case PREPARING:
                    mSpinner.setVisibility(VISIBLE);
                    // Clears the indicator image so that no frame shows beside the spinner.
                    mPlayingIndicator.setImageDrawable(null);
                    break;
                case PLAYING:
                    mSpinner.setVisibility(GONE);
                    mPlayingIndicator.setImageResource(R.drawable.play_audio_anim);
                    // The cast needs play_audio_anim to inflate as an AnimationDrawable, or it
                    // throws ClassCastException.
                    AnimationDrawable d = (AnimationDrawable)mPlayingIndicator.getDrawable();
                    d.start();
                    break;
                case STOPPED:
                    mSpinner.setVisibility(GONE);
                    mPlayingIndicator.setImageResource(R.drawable.playing_audio5);
                    break;
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mPlayButton.setOnClickListener(l);
    }

    public void setDuration(long duration) {
        // Negative durations are clamped to zero and the number is followed by a double quote, so
        // -5 shows 0" and 12 shows 12".
        long l = duration > 0 ? duration : 0;
        mDurationLabel.setText(String.valueOf(l) + "\"");
    }

    public void setBackgroundTransparent(boolean backgroundTransparent) {
        mBackgroundTransparent = backgroundTransparent;
        // Passing false only records the flag; it does not put back a background that was removed.
        if (mBackgroundTransparent) {
            mPlayButton.setBackgroundDrawable(null);
        }
    }

    public State getState() {
        return mState;
    }

}
