/*
 * Builds a chat input bar entirely in code. It has two rows that take turns on screen, and a panel
 * area below them. The text row holds a mode toggle, a growing edit field, an emoji button and a
 * slot that shows either a send button or a more button. The voice/video row holds a toggle back
 * to text, a press-and-hold speak button and an audio/video switch. Below both rows, a FrameLayout
 * stacks an emoji pager and a more-actions view. User actions reach the host through a
 * MessageSendViewDelegate. The more view's callbacks are relayed through the same delegate. Two
 * pieces of state are shared: the mIsRecording flag blocks every mode switch while a recording is
 * in progress, and the chosen mode is saved through UserPreference so restoreLastMessageSendType
 * can rebuild it later.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elromex.live255.R;
import com.elromex.live255.adapter.EmojiViewPageAdapter;
import com.elromex.live255.emoji.EmojiParser;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.UIUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageSendView extends LinearLayout implements MessageSendMoreView.MessageSendMoreViewDelegate,
        EmojiViewPageAdapter.EmojiSelectedDelegate {

    static final String TAG = MessageSendView.class.getSimpleName();

    /**
     * Used as a raw pixel count by setViewMargins and by the more button's right margin. Unlike
     * the send button's 5.0f margins, it is not passed through UIUtilities.getPixelValue.
     */
    private static final int VIEW_LEFT_RIGHT_MARGIN = 14;

    /**
     * Codes saved through UserPreference and compared in restoreLastMessageSendType. A stored
     * value matching none of these three leaves both rows as init set them.
     */
    private static long kMessageSendType_Text = 0;
    private static long kMessageSendType_Audio = 1;
    private static long kMessageSendType_SmallVideo = 2;

    /**
     * Sits in the text row; clicking it swaps to the voice/video row.
     */
    private ImageButton mAnimationButtonVideoAudio;
    private LinearLayout mVideoAudioBgLinearLayout;
    private EmojiEditText mGrowingEditText;
    private ImageButton mEmojiButton;
    private ImageButton mMoreButton;
    /**
     * Holds mSwitchButtonVideo and mSwitchButtonAudio. Their click handlers keep exactly one of
     * the two visible.
     */
    private LinearLayout mSwitchButtonLinearLayout;
    private ImageButton mSwitchButtonVideo;
    private ImageButton mSwitchButtonAudio;
    /**
     * Sits in the voice/video row; clicking it swaps back to the text row.
     */
    private ImageButton mAnimationButtonTextMore;
    /**
     * Holds the audio and video speak buttons. The switch handlers keep only one visible, matching
     * whichever switch button is hidden.
     */
    private LinearLayout mSpeakButtonLinearLayout;
    private ImageButton mSpeakAudioButton;
    private ImageButton mSpeakVideoButton;
    /**
     * Slot that switchMoreTextMessageSendButton keeps showing either the send button or the more
     * button, never both.
     */
    private LinearLayout mMoreTextMessageSendButtonLinearLayout;
    private Button mTextMessageSendButton;
    private LinearLayout mTextMoreBgLinearLayout;
    /**
     * Stacks mMessageSendMoreView and mMessageSendEmojiView. The container itself goes GONE to
     * collapse, while its two children are swapped with INVISIBLE.
     */
    private FrameLayout mEmojiAndMoreContainer;
    private View mMessageSendEmojiView;

    private MessageSendMoreView mMessageSendMoreView;

    /**
     * May stay null. Every forward checks it first, so with no host set, send, record and
     * more-action events are silently dropped.
     */
    public MessageSendViewDelegate mDelegate;

    private boolean mIsRecording = false;

    public MessageSendView(Context context) {
        this(context, null);
    }

    /**
     * Used both for inflation from XML and by the one-argument constructor. attrs only reaches the
     * superclass, and every child view is created in init.
     */
    public MessageSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public void setActivity(Activity activity){

    }

    /**
     * Besides dismissing the soft keyboard, this collapses the panel container and drops focus
     * from the field. sendTextMessage, the mode toggle and hideKeyBordAndShowContainer all rely on
     * that combined reset.
     */
    public void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mGrowingEditText.getWindowToken(), 0);
        mEmojiAndMoreContainer.setVisibility(GONE);
        mGrowingEditText.clearFocus();
    }

    /**
     * hideKeyBoard first sets the container GONE. After 300 ms the posted runnable shows it again
     * with the requested child. The Handler binds to the calling thread's looper, so this must run
     * on the UI thread.
     */
    private void hideKeyBordAndShowContainer(final boolean isEmoji)
    {
        this.hideKeyBoard();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mEmojiAndMoreContainer.setVisibility(VISIBLE);
                showContainerSubView(isEmoji);
            }
        }, 300);

    }

    /**
     * Both children stay inside the FrameLayout and are only set INVISIBLE. FrameLayout still
     * measures INVISIBLE children, so the container keeps the height of the taller one. In the
     * emoji case the field keeps focus, so clickPerEmoji edits stay aimed at it.
     */
    private void showContainerSubView(boolean isEmoji)
    {
        if(isEmoji)
        {
            mGrowingEditText.requestFocus();
            mMessageSendEmojiView.setVisibility(VISIBLE);
            mMessageSendMoreView.setVisibility(INVISIBLE);
        }
        else
        {
            mGrowingEditText.clearFocus();
            mMessageSendEmojiView.setVisibility(INVISIBLE);
            mMessageSendMoreView.setVisibility(VISIBLE);
        }
    }

    /**
     * Inserts the at-prefix string, the name and a trailing space at the cursor. For example,
     * "bob" becomes prefix + "bob ". Null or empty names do nothing. If the voice/video row is
     * showing, the simulated click switches to the text row, but that click is ignored while
     * recording.
     */
    public void addAtScreenName(String screenName){
        if(!TextUtils.isEmpty(screenName)){
            mGrowingEditText.getText().insert(mGrowingEditText.getSelectionStart(), getContext().getString(R.string.video_detail_at_screen_name)+screenName+" ");
            mGrowingEditText.requestFocus();
            if(mAnimationButtonTextMore.getVisibility() == VISIBLE){
                mAnimationButtonTextMore.performClick();
            }
        }
    }

    /**
     * Splits the display width into thirds for the more view's entry buttons; a 1080-pixel-wide
     * display gives 360 each. A width of zero or less passes MATCH_PARENT (-1) instead.
     */
    public void relayoutShareEntry() {
        Point size = new Point();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        int entryWidth = size.x;
        if (entryWidth > 0) {
            entryWidth /= 3;
        } else {
            entryWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mMessageSendMoreView.relayoutEntryButton(entryWidth);
    }

    /**
     * Reads the stored mode with the application context and shows the matching row.
     */
    public void restoreLastMessageSendType()
    {
        long sendType = UserPreference.getConversationMessageSendType(AppContext.getContext());
        if(sendType == kMessageSendType_Text)
        {
            mVideoAudioBgLinearLayout.setVisibility(GONE);
            mTextMoreBgLinearLayout.setVisibility(VISIBLE);
        }
        else if(sendType == kMessageSendType_Audio)
        {
            mVideoAudioBgLinearLayout.setVisibility(VISIBLE);
            mTextMoreBgLinearLayout.setVisibility(GONE);
        }
        else if(sendType == kMessageSendType_SmallVideo)
        {
            mVideoAudioBgLinearLayout.setVisibility(VISIBLE);
            mTextMoreBgLinearLayout.setVisibility(GONE);
            // The simulated click runs the switch handler, which shows the video speak button and
            // saves SmallVideo again. It has no effect while mIsRecording is true.
            mSwitchButtonVideo.performClick();
        }
    }

    /**
     * The order matters. The text row is added before the voice/video row, so it sits above it in
     * this vertical layout, and the container comes last. addImageResourceToViews must run after
     * every child exists, because it styles fields created by the earlier steps.
     */
    private void init(Context context)
    {
        this.setOrientation(VERTICAL);
        this.setClickable(true);
        this.initTextMoreViews(context);
        this.initVideoAudioViews(context);
        this.initEmojiAndMoreViewContainer(context);
        this.addImageResourceToViews(context);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mGrowingEditText.getWindowToken(), 0);
    }

    /**
     * Passing true shows the send button and hides the more button; passing false does the
     * reverse.
     */
    private void switchMoreTextMessageSendButton(boolean isMoreButton)
    {
        if(isMoreButton)
        {
            mMoreButton.setVisibility(GONE);
            mTextMessageSendButton.setVisibility(VISIBLE);
        }
        else
        {
            mTextMessageSendButton.setVisibility(GONE);
            mMoreButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Added to the container before the emoji view and starts INVISIBLE. Making this view its
     * delegate routes its button callbacks into touchBigVideoButton and the other forwards below.
     */
    private void initMoreView(Context context){
        mMessageSendMoreView = new MessageSendMoreView(context);
        mEmojiAndMoreContainer.addView(mMessageSendMoreView);
        mMessageSendMoreView.setVisibility(INVISIBLE);
        mMessageSendMoreView.mDelegate = this;
    }

    /**
     * Each child is added to its parent before getLayoutParams is read. addView assigns default
     * LinearLayout.LayoutParams, so the casts succeed and are not null. Children appear in the
     * order they are added: toggle, edit field, emoji button, send/more slot.
     */
    private void initTextMoreViews(Context context)
    {
        mTextMoreBgLinearLayout = new LinearLayout(context);
        this.addView(mTextMoreBgLinearLayout);
        LayoutParams textMoreBgParams = (LayoutParams)mTextMoreBgLinearLayout.getLayoutParams();
        textMoreBgParams.width =  LayoutParams.MATCH_PARENT;
        mTextMoreBgLinearLayout.setLayoutParams(textMoreBgParams);

        mAnimationButtonVideoAudio = new ImageButton(context);
        mTextMoreBgLinearLayout.addView(mAnimationButtonVideoAudio);
        LayoutParams videoAudioButtonParams = (LayoutParams)mAnimationButtonVideoAudio.getLayoutParams();
        videoAudioButtonParams.gravity = Gravity.CENTER_VERTICAL;
        mAnimationButtonVideoAudio.setLayoutParams(videoAudioButtonParams);
        this.setViewMargins(mAnimationButtonVideoAudio);
        mAnimationButtonVideoAudio.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Before switching, the saved mode is derived from which speak button is currently
                // visible. It then collapses any open panel and the keyboard, so the voice/video
                // row appears alone.
                if (mIsRecording == false)
                {
                    mVideoAudioBgLinearLayout.setVisibility(VISIBLE);
                    mTextMoreBgLinearLayout.setVisibility(GONE);

                    if (mSpeakAudioButton.getVisibility() == VISIBLE)
                    {
                        UserPreference.saveConversationMessageSendType(getContext(), kMessageSendType_Audio);
                    }
                    else
                    {
                        UserPreference.saveConversationMessageSendType(getContext(), kMessageSendType_SmallVideo);
                    }

                    if (mEmojiAndMoreContainer.getVisibility() == VISIBLE)
                    {
                        mEmojiAndMoreContainer.setVisibility(GONE);
                    }
                    hideKeyBoard();
                }
            }
        });

        mGrowingEditText = new EmojiEditText(context);
        mGrowingEditText.setMaxLines(3);
        mGrowingEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Gaining focus with text present shows the send button. Losing focus changes nothing, so
        // the send button stays until the text is emptied.
        mGrowingEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(mGrowingEditText.getText().length() > 0){
                        switchMoreTextMessageSendButton(true);
                    }
                }
            }
        });
        mGrowingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drives the send/more slot from the raw length. Typing "a" shows send, and
                // deleting back to empty shows more. Whitespace-only text such as "  " also shows
                // send, even though sendTextMessage trims it to nothing.
                if(s.toString().length() > 0){
                    switchMoreTextMessageSendButton(true);
                }else{
                    switchMoreTextMessageSendButton(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the field collapses the panel. Returning false lets the EditText still handle
        // the touch for cursor placement and the keyboard.
        mGrowingEditText.setOnTouchListener(new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                mGrowingEditText.requestFocus();
                mEmojiAndMoreContainer.setVisibility(GONE);

                return false;
            }
        });
        mGrowingEditText.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // The key action is not checked, so a hardware Enter calls sendTextMessage on both
                // down and up. The second call finds the field empty and only clears focus and
                // panels. Returning true keeps Enter from inserting a newline.
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    sendTextMessage();
                    result = true;
                }
                return result;
            }
        });
        mTextMoreBgLinearLayout.addView(mGrowingEditText);
        LayoutParams editTextParams = (LayoutParams)mGrowingEditText.getLayoutParams();
        // A weight of 1 lets the field take the row width left over after the fixed-size buttons.
        editTextParams.width = LayoutParams.MATCH_PARENT;
        editTextParams.height = LayoutParams.WRAP_CONTENT;
        editTextParams.weight = 1.0f;
        editTextParams.gravity = Gravity.CENTER_VERTICAL;
        mGrowingEditText.setLayoutParams(editTextParams);
        // Called at this point so the emoji button lands between the edit field and the send/more
        // slot.
        this.initEmojiButton(context);

        mMoreTextMessageSendButtonLinearLayout = new LinearLayout(context);
        mTextMoreBgLinearLayout.addView(mMoreTextMessageSendButtonLinearLayout);
        mMoreTextMessageSendButtonLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams moreSendParams = (LayoutParams)mMoreTextMessageSendButtonLinearLayout.getLayoutParams();
        moreSendParams.gravity = Gravity.CENTER_VERTICAL;
        mMoreTextMessageSendButtonLinearLayout.setLayoutParams(moreSendParams);
        mTextMessageSendButton = new Button(context);
        mTextMessageSendButton.setText(R.string.send_conversation_textmessage);
        mTextMessageSendButton.setTextColor(this.getResources().getColorStateList(R.color.white));
        int leftPadding = mTextMessageSendButton.getPaddingLeft();
        int rightPadding = mTextMessageSendButton.getPaddingRight();
        int topPadding = mTextMessageSendButton.getPaddingTop();
        int bottomPadding = mTextMessageSendButton.getPaddingBottom();
        // Sets top and bottom to the smaller of the two. For example, top 12 and bottom 8 both
        // become 8, which keeps the send button's height small.
        mTextMessageSendButton.setPadding(leftPadding, Math.min(topPadding, bottomPadding), rightPadding, Math.min(topPadding, bottomPadding));
        mMoreTextMessageSendButtonLinearLayout.addView(mTextMessageSendButton);
        LayoutParams textSendButtonParams = (LayoutParams)mTextMessageSendButton.getLayoutParams();
        textSendButtonParams.gravity = Gravity.CENTER_VERTICAL;
        textSendButtonParams.leftMargin = (int)UIUtilities.getPixelValue(context, 5.0f);
        textSendButtonParams.rightMargin = (int)UIUtilities.getPixelValue(context, 5.0f);
        mTextMessageSendButton.setLayoutParams(textSendButtonParams);
        mTextMessageSendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //发送文字消息
                sendTextMessage();
            }
        });
        // Hidden at start because the field is empty; the more button fills the slot until text
        // appears.
        mTextMessageSendButton.setVisibility(GONE);

        mMoreButton = new ImageButton(context);
        mMoreTextMessageSendButtonLinearLayout.addView(mMoreButton);
        LayoutParams moreButtonParams = (LayoutParams)mMoreButton.getLayoutParams();
        moreButtonParams.gravity = Gravity.CENTER_VERTICAL;
        moreButtonParams.rightMargin = VIEW_LEFT_RIGHT_MARGIN;
        mMoreButton.setLayoutParams(moreButtonParams);
        mMoreButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the panel is open on emoji, this swaps to the more view. If the more view is
                // already showing, nothing happens, so a second tap does not close it. If the
                // panel is closed, it opens after the keyboard-hide delay.
                if (mEmojiAndMoreContainer.getVisibility() == VISIBLE)
                {
                    if (mMessageSendMoreView.getVisibility() == INVISIBLE || mMessageSendMoreView.getVisibility() == GONE)
                    {
                        showContainerSubView(false);
                    }
                }
                else
                {
                    hideKeyBordAndShowContainer(false);
                }
            }
        });
    }

    /**
     * Builds the voice/video row with the same add-then-configure pattern as the text row. Order:
     * text toggle, speak area with weight 1, switch buttons.
     */
    private void initVideoAudioViews(Context context)
    {
        mVideoAudioBgLinearLayout = new LinearLayout(context);
        this.addView(mVideoAudioBgLinearLayout);
        LayoutParams videoAudioBgParams = (LayoutParams)mVideoAudioBgLinearLayout.getLayoutParams();
        videoAudioBgParams.width =  LayoutParams.MATCH_PARENT;
        mVideoAudioBgLinearLayout.setLayoutParams(videoAudioBgParams);

        mAnimationButtonTextMore = new ImageButton(context);
        mVideoAudioBgLinearLayout.addView(mAnimationButtonTextMore);
        LayoutParams textMoreButtonParams = (LayoutParams)mAnimationButtonTextMore.getLayoutParams();
        textMoreButtonParams.gravity = Gravity.CENTER_VERTICAL;
        mAnimationButtonTextMore.setLayoutParams(textMoreButtonParams);
        this.setViewMargins(mAnimationButtonTextMore);
        mAnimationButtonTextMore.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only swaps rows and saves Text. The keyboard and panel are left alone because
                // the voice/video toggle already closed both.
                if (mIsRecording == false)
                {
                    mVideoAudioBgLinearLayout.setVisibility(GONE);
                    mTextMoreBgLinearLayout.setVisibility(VISIBLE);
                    UserPreference.saveConversationMessageSendType(getContext(), kMessageSendType_Text);
                }
            }
        });

        // Takes the leftover width of the row with weight 1, so the speak button spans the space
        // between the two side buttons.
        mSpeakButtonLinearLayout = new LinearLayout(context);
        mVideoAudioBgLinearLayout.addView(mSpeakButtonLinearLayout);
        mSpeakButtonLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams speakButtonParams = (LayoutParams)mSpeakButtonLinearLayout.getLayoutParams();
        speakButtonParams.width = LayoutParams.MATCH_PARENT;
        speakButtonParams.height = LayoutParams.WRAP_CONTENT;
        speakButtonParams.weight = 1.0f;
        speakButtonParams.gravity = Gravity.CENTER_VERTICAL;
        mSpeakButtonLinearLayout.setLayoutParams(speakButtonParams);
        mSpeakAudioButton = new ImageButton(context);
        mSpeakButtonLinearLayout.addView(mSpeakAudioButton);
        mSpeakAudioButton.setBackgroundResource(R.drawable.messagesendview_audiospeak_normal);
        mSpeakAudioButton.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // While mIsRecording is true, every mode-switch click handler does nothing.
                    // The flag is cleared only by the delayed runnable after ACTION_UP or
                    // ACTION_CANCEL, so the
                    // layout cannot change mid-recording.
                    mIsRecording = true;
                    // Swaps in the highlight backgrounds for the duration of the press. The
                    // delayed release runnable restores them.
                    mSpeakAudioButton.setBackgroundResource(R.drawable.background_color_trans);
                    mVideoAudioBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_audio_background_highlight);
                    if (mDelegate != null)
                    {
                        mDelegate.touchDownAudioRecordButton();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // Disabling blocks a new press during the release delays. For example,
                    // releasing at t=0 calls touchUpAudioRecordButton at about 500 ms and clears
                    // mIsRecording at about 700 ms.
                    mSpeakAudioButton.setEnabled(false);
                    mSpeakAudioButton.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mSpeakAudioButton.setBackgroundResource(R.drawable.messagesendview_audiospeak_normal);
                            mVideoAudioBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_background);
                            if (mDelegate != null)
                            {
                                mDelegate.touchUpAudioRecordButton();
                            }
                            mSpeakAudioButton.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    mIsRecording = false;
                                    mSpeakAudioButton.setEnabled(true);
                                }
                            }, 200);
                        }
                    }, 500);
                }
                // Returning false leaves the event unconsumed, so the button's own press handling
                // still runs. An ACTION_CANCEL (finger dragged off) takes the same release path
                // as ACTION_UP.
                return false;
            }
        });

        mSpeakVideoButton = new ImageButton(context);
        mSpeakButtonLinearLayout.addView(mSpeakVideoButton);
        mSpeakVideoButton.setVisibility(GONE);
        mSpeakVideoButton.setBackgroundResource(R.drawable.messagesendview_videospeak_normal);
        // Same press/release flow as the audio button, but it reports through the video delegate
        // methods and uses the video highlight.
        mSpeakVideoButton.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    mIsRecording = true;
                    mSpeakVideoButton.setBackgroundResource(R.drawable.background_color_trans);
                    mVideoAudioBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_video_background_highlight);
                    if (mDelegate != null)
                    {
                        mDelegate.touchDownVideoRecordButton();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // The first delay is 1000 ms rather than 500, so touchUpVideoRecordButton
                    // fires about 1 s after release, and switching unlocks at about 1.2 s.
                    mSpeakVideoButton.setEnabled(false);
                    mSpeakVideoButton.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mSpeakVideoButton.setBackgroundResource(R.drawable.messagesendview_videospeak_normal);
                            mVideoAudioBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_background);
                            if (mDelegate != null)
                            {
                                mDelegate.touchUpVideoRecordButton();
                            }
                            mSpeakVideoButton.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    mIsRecording = false;
                                    mSpeakVideoButton.setEnabled(true);
                                }
                            }, 200);
                        }
                    }, 1000);
                }
                return false;
            }
        });

        // Holds the two switch buttons, stacked vertically, with only one visible.
        mSwitchButtonLinearLayout = new LinearLayout(context);
        mVideoAudioBgLinearLayout.addView(mSwitchButtonLinearLayout);
        mSwitchButtonLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams switchButtonParams = (LayoutParams)mSwitchButtonLinearLayout.getLayoutParams();
        switchButtonParams.gravity = Gravity.CENTER_VERTICAL;
        mSwitchButtonLinearLayout.setLayoutParams(switchButtonParams);
        mSwitchButtonVideo = new ImageButton(context);
        mSwitchButtonLinearLayout.addView(mSwitchButtonVideo);
        this.setViewMargins(mSwitchButtonVideo);
        mSwitchButtonVideo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mIsRecording == false)
                {
                    // Shows the video speak button and the audio switch button, then saves
                    // SmallVideo. restoreLastMessageSendType replays this handler for that mode.
                    mSwitchButtonVideo.setVisibility(GONE);
                    mSwitchButtonAudio.setVisibility(VISIBLE);
                    mSpeakAudioButton.setVisibility(GONE);
                    mSpeakVideoButton.setVisibility(VISIBLE);
                    UserPreference.saveConversationMessageSendType(getContext(), kMessageSendType_SmallVideo);
                }
            }
        });

        mSwitchButtonAudio = new ImageButton(context);
        mSwitchButtonLinearLayout.addView(mSwitchButtonAudio);
        this.setViewMargins(mSwitchButtonAudio);
        mSwitchButtonAudio.setVisibility(GONE);
        mSwitchButtonAudio.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mIsRecording == false)
                {
                    // Mirrors the video switch: shows the audio speak button and saves Audio.
                    mSwitchButtonAudio.setVisibility(GONE);
                    mSwitchButtonVideo.setVisibility(VISIBLE);
                    mSpeakVideoButton.setVisibility(GONE);
                    mSpeakAudioButton.setVisibility(VISIBLE);
                    UserPreference.saveConversationMessageSendType(getContext(), kMessageSendType_Audio);
                }
            }
        });

        // The text row is the default at construction; restoreLastMessageSendType may swap rows
        // later.
        mVideoAudioBgLinearLayout.setVisibility(GONE);

    }

    private void sendTextMessage()
    {
        // Trimming means " hi " is sent as "hi". Whitespace-only input reaches no delegate but
        // still goes through the reset below.
        String messageString = mGrowingEditText.getText().toString().trim();
        if(!TextUtils.isEmpty(messageString) && mDelegate != null)
        {
            mDelegate.touchSendTextMessageButton(messageString);
        }

        mEmojiAndMoreContainer.setVisibility(View.GONE);
        // Clearing the text fires the watcher, which puts the more button back in the slot.
        mGrowingEditText.setText("");
        mGrowingEditText.clearFocus();
        hideKeyBoard();
    }

    /**
     * Runs last in init, because every styled field must already exist. Padding is read after each
     * background is set, since a background drawable can replace the view's padding.
     */
    private void addImageResourceToViews(Context context)
    {
        this.setBackgroundResource(R.drawable.messagesendview_background);

        mTextMoreBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_background);
        mVideoAudioBgLinearLayout.setBackgroundResource(R.drawable.messagesendview_background);
        mAnimationButtonVideoAudio.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_sendanimation_down_button));
        mMoreButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_more_button));
        mGrowingEditText.setBackgroundResource(R.drawable.messagesendview_textmessage_entryinputfield);
        int editTextLeftPadding = mGrowingEditText.getPaddingLeft();
        int editTextTopPadding = mGrowingEditText.getPaddingTop();
        int editTextRightPadding = mGrowingEditText.getPaddingRight();
        int editTextBottomPadding = mGrowingEditText.getPaddingBottom();
        int editTextTopBottomPadding = (int)UIUtilities.getPixelValue(context, 7.5f);
        // Raises top and bottom padding to at least the pixel value UIUtilities.getPixelValue
        // gives for 7.5, without lowering larger values. If that value is 15, a top padding of 4
        // becomes 15, and 20 stays 20.
        editTextTopPadding = editTextTopPadding < editTextTopBottomPadding ? editTextTopBottomPadding : editTextTopPadding;
        editTextBottomPadding = editTextBottomPadding < editTextTopBottomPadding ? editTextTopBottomPadding: editTextBottomPadding;
        mGrowingEditText.setPadding(editTextLeftPadding, editTextTopPadding, editTextRightPadding, editTextBottomPadding);

        mTextMessageSendButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_sendtextmessage_button));
        mAnimationButtonTextMore.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_sendanimation_up_button));
        mSwitchButtonVideo.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_switchvideo_button));
        mSwitchButtonAudio.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.messagesendview_switchaudio_button));

        // Applies the same minimum vertical padding to the speak container. No background is set
        // on it here, so its padding is whatever it already has.
        int speakButtonLeftPadding = mSpeakButtonLinearLayout.getPaddingLeft();
        int speakButtonTopPadding = mSpeakButtonLinearLayout.getPaddingTop();
        int speakButtonRightPadding = mSpeakButtonLinearLayout.getPaddingRight();
        int speakButtonBottomPadding = mSpeakButtonLinearLayout.getPaddingBottom();
        int speakButtonTopBottomPadding = (int)UIUtilities.getPixelValue(context,7.5f);
        speakButtonTopPadding = speakButtonTopPadding < speakButtonTopBottomPadding ? speakButtonTopBottomPadding : speakButtonTopPadding;
        speakButtonBottomPadding = speakButtonBottomPadding < speakButtonTopBottomPadding ? speakButtonTopBottomPadding : speakButtonBottomPadding;
        mSpeakButtonLinearLayout.setPadding(speakButtonLeftPadding, speakButtonTopPadding, speakButtonRightPadding, speakButtonBottomPadding);

    }

    /**
     * Added to the text row during initTextMoreViews, right after the edit field, and uses the
     * shared raw-pixel side margins.
     */
    private void initEmojiButton(Context context)
    {
        mEmojiButton = new ImageButton(context);
        Drawable d = context.getResources().getDrawable(R.drawable.messagesendview_emojibutton);
        mEmojiButton.setBackgroundDrawable(d);
        mTextMoreBgLinearLayout.addView(mEmojiButton);
        LayoutParams emojiButtonParams = (LayoutParams)mEmojiButton.getLayoutParams();
        emojiButtonParams.gravity = Gravity.CENTER_VERTICAL;
        mEmojiButton.setLayoutParams(emojiButtonParams);
        this.setViewMargins(mEmojiButton);
        mEmojiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               // Mirrors the more button: it switches to the emoji view if another view is
               // showing, does nothing if emoji is already up, and otherwise opens the panel after
               // the keyboard-hide delay.
               if (mEmojiAndMoreContainer.getVisibility() == VISIBLE)
                {
                    if (mMessageSendEmojiView.getVisibility() == INVISIBLE || mMessageSendEmojiView.getVisibility() == GONE)
                    {
                        showContainerSubView(true);
                    }
                }
                else
                {
                    hideKeyBordAndShowContainer(true);
                }
            }
        });
    }

    /**
     * The more view is added before the emoji view, so the emoji view is drawn on top where they
     * overlap. Both are added before the container is set GONE.
     */
    private void initEmojiAndMoreViewContainer(Context context){
        mEmojiAndMoreContainer = new FrameLayout(context);
        addView(mEmojiAndMoreContainer);
        LayoutParams params = (LayoutParams) mEmojiAndMoreContainer.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        mEmojiAndMoreContainer.setLayoutParams(params);
        initMoreView(context);
        initMessageSendEmojiView(context);
        mEmojiAndMoreContainer.setVisibility(GONE);
    }

    private void initMessageSendEmojiView(Context context)
    {
        // Inflating with a null root drops the XML root's layout attributes; addView then gives
        // the view FrameLayout defaults.
        mMessageSendEmojiView = LayoutInflater.from(context).inflate(R.layout.send_emoji_view, null);
        mEmojiAndMoreContainer.addView(mMessageSendEmojiView);

        // Emojis from the five categories are joined in this fixed order into one flat list.
        // getEmojiList skips any category the map lacks.
        HashMap<String, ArrayList<String>> emoMap = EmojiParser.getInstance(context).getEmoMap();
        ArrayList<String> emojiList = new ArrayList<String>();
        this.getEmojiList(emojiList, emoMap.get("people"));
        this.getEmojiList(emojiList, emoMap.get("objects"));
        this.getEmojiList(emojiList, emoMap.get("nature"));
        this.getEmojiList(emojiList, emoMap.get("places"));
        this.getEmojiList(emojiList, emoMap.get("symbols"));

        ViewPager viewPager = (ViewPager)mMessageSendEmojiView.findViewById(R.id.emojiViewPager);
        // The cast requires the pager's parent inside send_emoji_view to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        params.height = (int) context.getResources().getDimension(R.dimen.emoji_view_height);
        viewPager.setLayoutParams(params);

        // Disable the over-scroll effect
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);

        final EmojiViewPageAdapter adpter = new EmojiViewPageAdapter(context, emojiList, 7);
        viewPager.setAdapter(adpter);
        adpter.setEmojiSelectDelegate(this);

        // One indicator per adapter page, with the first marked focused to match the pager's
        // starting page.
        final ImageView[] pageControlImageViews = new ImageView[adpter.getPageViewSize()];
        LinearLayout pageControl = (LinearLayout)mMessageSendEmojiView.findViewById(R.id.emojiPageControl);

        for(int i = 0; i < adpter.getPageViewSize(); i++){
            ImageView img = new ImageView(context);
            pageControlImageViews[i] = img;
            if(i == 0){
                img.setBackgroundResource(R.drawable.starting_page_control_focused);
            }else{
                img.setBackgroundResource(R.drawable.starting_page_control_normal);
            }

            pageControl.addView(img);
            LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
            // Raw pixels, not converted for screen density.
            imgLayoutParams.leftMargin = 6;
            imgLayoutParams.rightMargin = 6;
            img.setLayoutParams(imgLayoutParams);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Marks the selected page's dot focused and every other dot normal. With 3 pages
                // and page 1 selected, dot 1 is focused and dots 0 and 2 are normal.
                for (int j=0 ;j < pageControlImageViews.length; j++) {
                    pageControlImageViews[i].setBackgroundResource(R.drawable.starting_page_control_focused);
                    if (i != j) {
                        pageControlImageViews[j].setBackgroundResource(R.drawable.starting_page_control_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Appends every source item in order. A null target, null source or empty source leaves the
     * target unchanged.
     */
    private void getEmojiList(ArrayList<String> target, ArrayList<String> source) {

        if (target != null && source != null && source.size() != 0) {
            for(String string : source)
                target.add(string);
        }

    }

    /**
     * Replaces only the left and right margins, keeping top and bottom. The view must already be
     * in a parent whose layout params support margins, or the cast fails.
     */
    private void setViewMargins(View view){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(VIEW_LEFT_RIGHT_MARGIN, params.topMargin, VIEW_LEFT_RIGHT_MARGIN, params.bottomMargin);
        view.setLayoutParams(params);
    }

    /**
     * Relayed from MessageSendMoreView. This method and the four after it drop the call when no
     * delegate is set.
     */
    @Override
    public void touchBigVideoButton()
    {
        if (mDelegate != null)
        {
            mDelegate.touchBigVideoButton();
        }
    }
    @Override
    public void touchPickCameraPhotoButton()
    {
        if (mDelegate != null)
        {
            mDelegate.touchPickCameraPhotoButton();
        }
    }
    @Override
    public void touchLibraryPhotoButton()
    {
        if (mDelegate != null)
        {
            mDelegate.touchLibraryPhotoButton();
        }
    }
    @Override
    public void touchScanBarcodeButton()
    {
        if (mDelegate != null)
        {
            mDelegate.touchScanBarcodeButton();
        }
    }
    @Override
    public void touchNamecardButton()
    {
        if (mDelegate != null)
        {
            mDelegate.touchNamecardButton();
        }
    }

    @Override
    public void clickPerEmoji(String emojiString, boolean isDeleteButton) {

        // A value of "-1" is ignored before any other handling.
        if (emojiString.equals("-1"))
        return;

        if (!isDeleteButton) {
            // Appends the converted emoji to the end of the whole text, not at the cursor. The
            // combined text is re-rendered through convetToHtml and the cursor moves to the end.
            // Setting the text fires the watcher, which shows the send button.
            String emojiStringUnicode = EmojiParser.getInstance(getContext()).convertUnicode(emojiString);
            String EmojiStringHtml = mGrowingEditText.getText().toString() + emojiStringUnicode;
            mGrowingEditText.setText(EmojiParser.getInstance(getContext()).convetToHtml(EmojiStringHtml,getContext()));
            mGrowingEditText.setSelection(mGrowingEditText.getText().toString().length());
            mGrowingEditText.requestFocus();
        } else {
            // Sends a DEL key down/up pair so the field removes the character before the cursor,
            // just as the keyboard's delete key would. Nothing is sent when the field is empty.
            if(mGrowingEditText.getText().length() > 0) {
                this.mGrowingEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                this.mGrowingEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        }
    }

    /**
     * Lets the host drop focus from the field without touching the keyboard or panels.
     */
    public void clearGrowingTextViewFocus()
    {
        mGrowingEditText.clearFocus();
    }

    /**
     * Host callbacks. Touch-down calls fire at once on press. The matching touch-up calls fire 500
     * ms after release for audio and 1000 ms for video, on the UI thread.
     */
    public interface MessageSendViewDelegate
    {
        public void touchBigVideoButton();
        public void touchPickCameraPhotoButton();
        public void touchLibraryPhotoButton();
        public void touchScanBarcodeButton();
        public void touchNamecardButton();
        public void touchSendTextMessageButton(String textString);
        public void touchDownAudioRecordButton();
        public void touchUpAudioRecordButton();
        public void touchDownVideoRecordButton();
        public void touchUpVideoRecordButton();
    }
}
