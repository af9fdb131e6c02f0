/*
 * Builds a centered overlay that shows either a looping recording animation with a prompt, or a
 * warning image with a warning message, and switches between the two through
 * setAudioRecordIndicatorState. The constructors call init, which stacks four child views in one
 * inner FrameLayout. It then calls addImageResourceToViews, which builds and starts the frame
 * animation and loads the shake animation. On failure the inner container shakes, and the shake
 * listener hides the whole view when the shake ends. The recording state cancels that shake and
 * makes the view visible again, while the unknown state hides everything and stops the frames.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;

/**
 * All four children sit centered in the same inner container, so only visibility decides whether
 * the recording pair or the warning pair is seen.
 */
public class AudioRecordIndicatorView extends FrameLayout {
    private ImageView mAudioRecordAnimationIndicator;

    private TextView mRecordTextView;

    private ImageView mWarningImageView;

    private TextView mWaringTextView;

    private ViewGroup mContainerView;

    private AnimationDrawable mRecordingAnimation;

    private Animation mShakeAnimation;

    /**
     * Unkown hides every child and the view itself, Recording shows the animated prompt, and
     * RecordFailure shows the warning and shakes.
     */
    public static enum AudioRecordIndicatorState {
        AudioRecordIndicator_Unkown,
        AudioRecordIndicator_Recording,
        AudioRecordIndicator_RecordFailure
    }

    public AudioRecordIndicatorView(Context context) {
        this(context, null);
    }

    public AudioRecordIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Each child is added to the container before its layout params are read, because addView is
     * what attaches FrameLayout params; reading them first would give no params to cast and
     * change.
     */
    void init(final Context context) {
        mContainerView = new FrameLayout(context);

        mAudioRecordAnimationIndicator = new ImageView(context);
        mContainerView.addView(mAudioRecordAnimationIndicator);
        // The cast holds because the parent is a FrameLayout, and LayoutParams here resolves to
        // the inherited FrameLayout.LayoutParams.
        LayoutParams audioRIPBFrameLayoutParams = (LayoutParams)mAudioRecordAnimationIndicator.getLayoutParams();
        audioRIPBFrameLayoutParams.gravity = Gravity.CENTER;
        mAudioRecordAnimationIndicator.setLayoutParams(audioRIPBFrameLayoutParams);

        mRecordTextView = new TextView(context);
        mContainerView.addView(mRecordTextView);
        LayoutParams ivFrameLayoutParams = (LayoutParams)mRecordTextView.getLayoutParams();
        ivFrameLayoutParams.gravity = Gravity.CENTER;
        ivFrameLayoutParams.width = LayoutParams.WRAP_CONTENT;
        ivFrameLayoutParams.height = LayoutParams.WRAP_CONTENT;
        // With centered gravity, FrameLayout subtracts the bottom margin from the centered top, so
        // the text is lifted by the full 12 units converted to pixels by
        // UIUtilities.getPixelValue.
        ivFrameLayoutParams.bottomMargin = (int)UIUtilities.getPixelValue(context, 12.0f);
        mRecordTextView.setLayoutParams(ivFrameLayoutParams);
        mRecordTextView.setText(R.string.conversation_record_audiomessage_text);
        mRecordTextView.setTextColor(context.getResources().getColorStateList(R.color.white));
        mRecordTextView.setTextSize(18.0f);

        // The warning image and text take the same centered positions as the recording image and
        // text, overlapping them.
        mWarningImageView = new ImageView(context);
        mContainerView.addView(mWarningImageView);
        LayoutParams wiFrameLayoutParams = (LayoutParams)mWarningImageView.getLayoutParams();
        wiFrameLayoutParams.gravity = Gravity.CENTER;
        mWarningImageView.setLayoutParams(wiFrameLayoutParams);

        mWaringTextView = new TextView(context);
        mContainerView.addView(mWaringTextView);
        LayoutParams witFrameLayoutParams = (LayoutParams)mWaringTextView.getLayoutParams();
        witFrameLayoutParams.gravity = Gravity.CENTER;
        witFrameLayoutParams.width = LayoutParams.WRAP_CONTENT;
        witFrameLayoutParams.height = LayoutParams.WRAP_CONTENT;
        witFrameLayoutParams.bottomMargin = (int)UIUtilities.getPixelValue(context, 12.0f);
        mWaringTextView.setLayoutParams(witFrameLayoutParams);
        mWaringTextView.setText(R.string.video_detail_audio_record_warnning);
        mWaringTextView.setGravity(Gravity.CENTER);
        mWaringTextView.setTextColor(getResources().getColorStateList(R.color.white));
        mWaringTextView.setTextSize(18.0f);

        // Must run after the children exist, because it sets drawables on the indicator and
        // warning image views.
        addImageResourceToViews(context);

        // The inner container is this view's only direct child, so shaking it moves all four
        // children together.
        addView(mContainerView);
    }

    private void addImageResourceToViews(final Context context) {
        // The first frame is also set as the background, so a still image shows behind the
        // animated drawable.
        mAudioRecordAnimationIndicator.setBackgroundResource(R.drawable.audio_msgcapture_animation1);
        {
            // 获取到帧动画图形
            mRecordingAnimation = new AnimationDrawable();
            // Twelve frames of 100 ms each: frames 1 to 7 and then 6 back to 2, so the loop swings
            // forward and back without doubling the end frames, and one full cycle lasts 1.2
            // seconds.
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation1), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation2), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation3), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation4), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation5), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation6), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation7), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation6), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation5), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation4), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation3), 100);
            mRecordingAnimation.addFrame(this.getResources().getDrawable(R.drawable.audio_msgcapture_animation2), 100);
            mAudioRecordAnimationIndicator.setImageDrawable(mRecordingAnimation);
            // Repeats forever, and it is started at construction, so the frames already run before
            // any state is set.
            mRecordingAnimation.setOneShot(false);
            mRecordingAnimation.start();
        }

        {
            mShakeAnimation = AnimationUtils.loadAnimation(context, R.drawable.videodetail_audio_record_shake_indicator);
            mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing...
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the outer view rather than the container, so after a failure shake the
                    // indicator disappears until Recording makes it visible again.
                    setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing...
                }
            });
        }

        mWarningImageView.setBackgroundResource(R.drawable.audio_msgcapture_warning_background);
    }

    public void setAudioRecordIndicatorState(AudioRecordIndicatorState state) {
        // A null state throws NullPointerException at the switch, and there is no default branch.
        switch (state)
        {
            case AudioRecordIndicator_Recording:
            {
                // Cancels a shake that may still be running on the container, so the recording
                // views do not appear mid-shake.
                mContainerView.clearAnimation();

                mRecordTextView.setVisibility(VISIBLE);
                mAudioRecordAnimationIndicator.setVisibility(VISIBLE);
                // Restarted here because both the failure and unknown states stop the frames.
                mRecordingAnimation.start();

                mWarningImageView.setVisibility(INVISIBLE);
                mWaringTextView.setVisibility(INVISIBLE);

                // Needed because both the end of the shake and the unknown state leave the outer
                // view invisible.
                setVisibility(View.VISIBLE);
            }
            break;
            case AudioRecordIndicator_RecordFailure:
            {
                // This branch does not change the outer view's visibility, so the warning is seen
                // only if the view is currently visible, for example right after Recording.
                mRecordTextView.setVisibility(INVISIBLE);
                mAudioRecordAnimationIndicator.setVisibility(INVISIBLE);

                mWarningImageView.setVisibility(VISIBLE);
                mWaringTextView.setVisibility(VISIBLE);

                mRecordingAnimation.stop();
                // The listener on this animation hides the view when the shake finishes.
                mContainerView.startAnimation(mShakeAnimation);
            }
            break;
            case AudioRecordIndicator_Unkown:
            {
                mWarningImageView.setVisibility(INVISIBLE);
                mWaringTextView.setVisibility(INVISIBLE);
                mAudioRecordAnimationIndicator.setVisibility(INVISIBLE);
                mRecordTextView.setVisibility(INVISIBLE);

                setVisibility(View.INVISIBLE);

                mRecordingAnimation.stop();
                // Clears an animation set on this view itself; the container's shake is cleared
                // only by the Recording branch.
                clearAnimation();
            }
            break;
        }
    }
}
