/*
 * Builds a two-row comment bar in which only one row is visible at a time. The text row holds an
 * audio-switch button, an emoji edit text limited to 140 characters and a send button. The audio
 * row starts hidden and holds a text-switch button, a hold-to-talk button and a blank spacer.
 * Enter and the send button both go through sendText, which forwards trimmed, non-empty text to
 * the Callback. Pressing and releasing the talk button reports to the Callback, and mIsRecording
 * blocks row switching from the press until 700 ms after release.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elromex.live255.R;

public class CommentInputView extends LinearLayout {
    private static final String TAG = CommentInputView.class.getSimpleName();
    /**
     * Applied as a LengthFilter, so typed or inserted text beyond 140 characters is cut off.
     */
    private static final int MAX_INPUT_LENGTH = 140;
    private LinearLayout mTextInputContainerView;
    private EmojiEditText mTextInputView;
    private Button mSendButton;
    private ImageButton mAudioInputSwitch;
    private ImageButton mTextInputSwitch;
    private ImageButton mAudioInputView;
    private LinearLayout mAudioInputContainerView;
    private Callback mCallback;
    /**
     * Set true on ACTION_DOWN of the talk button and cleared 700 ms (500 + 200) after the finger
     * lifts; both switch buttons ignore clicks while it is true.
     */
    boolean mIsRecording = false;

    /**
     * Called from the view's click, key and touch listeners; a null callback (the default until
     * setCallback) drops every event silently.
     */
    public interface Callback {
        void onPressAudioRecordButton();

        void onReleaseAudioRecordButton();

        void onClickSendButton(String text);
    }

    public CommentInputView(Context context) {
        this(context, null);
    }

    public CommentInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.messagesendview_background);

        // The text row is added first, so it sits on top and is the row shown at start. Its switch
        // listener uses mAudioInputContainerView, which only exists after initAudioInputView, and
        // that is fine because clicks come after construction.
        initTextInputView(context);
        initAudioInputView(context);
    }

    private void initTextInputView(Context context) {
        mTextInputContainerView = new LinearLayout(context);
        mTextInputContainerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mTextInputContainerView.setBackgroundResource(R.drawable.messagesendview_background);
        addView(mTextInputContainerView);
        mAudioInputSwitch = new ImageButton(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mAudioInputSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.messagesendview_switchaudio_button));
        mTextInputContainerView.addView(mAudioInputSwitch, layoutParams);

        mTextInputView = new EmojiEditText(context);
        // Zero width with weight 1 gives the edit text all the width left between the switch and
        // the send button.
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mTextInputView.setBackgroundResource(R.drawable.messagesendview_textmessage_entryinputfield);
        mTextInputView.setMaxLines(3);
        // setFilters replaces the whole filter array, so this length filter is the only one on the
        // field.
        mTextInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_LENGTH)});
        mTextInputView.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mTextInputContainerView.addView(mTextInputView, layoutParams);

        mSendButton = new Button(context);
        mSendButton.setText(R.string.send_conversation_textmessage);
        mSendButton.setTextColor(getResources().getColorStateList(R.color.white));
        mSendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.messagesendview_sendtextmessage_button));
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.comment_send_button_margin);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.comment_send_button_margin);
        mTextInputContainerView.addView(mSendButton, layoutParams);

        mAudioInputSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 当没有点击语音button
                if (!mIsRecording) {
                    // Hides the keyboard because the focused text field is being hidden along with
                    // its row.
                    mAudioInputContainerView.setVisibility(View.VISIBLE);
                    mTextInputContainerView.setVisibility(View.GONE);
                    hideKeyboard();
                }
            }
        });

        mTextInputView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
                boolean action = false;

                // onKey fires for both the down and up events of Enter. The second call finds the
                // field already cleared, so nothing more is sent. Returning true consumes Enter,
                // so no newline reaches the three-line field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {// send text message
                    sendText();
                    action = true;
                } else {
                    action = false;
                }
                return action;
            }
        });

        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendText();
            }
        });
    }

    private void initAudioInputView(Context context) {
        mAudioInputContainerView = new LinearLayout(context);
        mAudioInputContainerView.setBackgroundResource(R.drawable.messagesendview_background);
        mAudioInputContainerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.comment_input_view_padding),
                0, getResources().getDimensionPixelSize(R.dimen.comment_input_view_padding));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(mAudioInputContainerView, layoutParams);
        mTextInputSwitch = new ImageButton(context);

        mTextInputSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.messagesendview_switchtext_button));
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mAudioInputContainerView.addView(mTextInputSwitch, layoutParams);

        mAudioInputView = new ImageButton(context);
        mAudioInputView.setBackgroundResource(R.drawable.messagesendview_audiospeak_normal);
        // Zero width with weight 1 lets the talk button fill the space between the switch and the
        // spacer.
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mAudioInputContainerView.addView(mAudioInputView, layoutParams);

        // A blank view with fixed dimensions and the send button's margins fills the right-hand
        // slot of the audio row.
        View view = new View(context);
        layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.comment_input_stubview_width),
                getResources().getDimensionPixelSize(R.dimen.comment_input_stubview_height));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.comment_send_button_margin);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.comment_send_button_margin);
        mAudioInputContainerView.addView(view, layoutParams);

        // The audio row starts hidden and is shown only through mAudioInputSwitch.
        mAudioInputContainerView.setVisibility(View.GONE);

        mTextInputSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsRecording) {
                    mAudioInputContainerView.setVisibility(View.GONE);
                    mTextInputContainerView.setVisibility(View.VISIBLE);
                }
            }
        });

        mAudioInputView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下去
                    mIsRecording = true;

                    mAudioInputView.setBackgroundResource(R.drawable.background_color_trans);
                    mAudioInputContainerView.setBackgroundResource(R.drawable.messagesendview_audio_background_highlight);
                    // Padding is applied again after each background change because setting a
                    // background drawable can replace the view's padding with the drawable's own.
                    mAudioInputContainerView.setPadding(0,
                            getResources().getDimensionPixelSize(R.dimen.comment_input_view_padding), 0,
                            getResources().getDimensionPixelSize(R.dimen.comment_input_view_padding));

                    if (mCallback != null) {
                        mCallback.onPressAudioRecordButton();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {// 松开
                    // Disabling the button makes further touches inert until the reset below.
                    // After 500 ms the visuals are restored and onReleaseAudioRecordButton fires.
                    // After another 200 ms recording ends and the button is enabled again.
                    mAudioInputView.setEnabled(false);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAudioInputView.setBackgroundResource(R.drawable.messagesendview_audiospeak_normal);
                            mAudioInputContainerView.setBackgroundResource(R.drawable.messagesendview_background);
                            mAudioInputContainerView.setPadding(0, getResources().getDimensionPixelSize(
                                            R.dimen.comment_input_view_padding), 0,
                                    getResources().getDimensionPixelSize(R.dimen.comment_input_view_padding));

                            if (mCallback != null) {
                                mCallback.onReleaseAudioRecordButton();
                            }

                            mAudioInputView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsRecording = false;
                                    mAudioInputView.setEnabled(true);
                                }
                            }, 200);
                        }
                    }, 500);
                }
                // Returning false leaves the event unconsumed, so the ImageButton's own touch
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * For example, "  hi " sends "hi". Empty or whitespace-only text, or a missing callback, sends
     * nothing, yet the field is cleared and the keyboard hidden in every case.
     */
    private void sendText() {
        String message = mTextInputView.getText().toString().trim();
        if (!TextUtils.isEmpty(message) && mCallback != null) {
            mCallback.onClickSendButton(message);
        }
        mTextInputView.setText("");
        hideKeyboard();
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void hideKeyboard() {
        // Focus is cleared first so the field does not keep the input connection once the keyboard
        // is asked to close.
        if (mTextInputView.isFocused()) {
            mTextInputView.clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTextInputView.getWindowToken(), 0);
    }

    public void addAtScreenName(String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            // The mention (a string resource, the name and a trailing space) goes in at the cursor
            // and passes through the 140-character filter, so it may be shortened.
            mTextInputView.getText().insert(mTextInputView.getSelectionStart(),
                    getContext().getString(R.string.video_detail_at_screen_name) + screenName + ' ');
            // getVisibility reports only the button's own flag, which this class never changes, so
            // the click runs whenever a name is given. It switches to the text row unless
            // recording is in progress.
            if (mTextInputSwitch.getVisibility() == View.VISIBLE) {
                mTextInputSwitch.performClick();
            }
        }
    }
}
