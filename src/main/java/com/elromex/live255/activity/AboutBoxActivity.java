package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.PackageInfoUtils;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;
import java.util.Calendar;

public class AboutBoxActivity extends Activity {
    
    private TextView mAppVersion;
    private TextView mBroadcastToYunXiaoCai;
    private TextView mYuncaiEmailAddress;
    private TextView mWeiboScreenNameTextView;
    private TextView mAuthNameTextView;
    /**
     * The account id is kept as a string and parsed with Integer.valueOf wherever it is needed, so
     * it must stay a valid integer.
     */
    private static String mYunXiaoCai_Uid = "37";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.about_box_activity);
        setupViews();
    }

    private void setupViews() {
        initActionBarView();

        mAppVersion = (TextView) findViewById(R.id.appVersionTextView);
        String versionNum = PackageInfoUtils.appVersionName();
        // The localized label and the version name are joined with a single space.
        mAppVersion.setText(getResources().getString(R.string.yuncai_version) + " " + versionNum);

        mBroadcastToYunXiaoCai = (TextView) findViewById(R.id.aboutBoxBroadcastToYunXiaoCaiTextView);
        setTextColorToTextView(mBroadcastToYunXiaoCai, R.color.fontColor7, R.color.dark_gray);
        mBroadcastToYunXiaoCai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the most recent conversation with this account when one exists. Otherwise
                // it builds an unsaved conversation holding that one participant, owned by the
                // current user.
                PLTConversation conv = ConversationUtils.getLastestConversation(Integer.valueOf(mYunXiaoCai_Uid));
                if (conv == null) {
                    conv = new PLTConversation();
                    ArrayList<Integer> participantIds = new ArrayList<Integer>();
                    participantIds.add(Integer.valueOf(mYunXiaoCai_Uid));
                    // The participant list goes through normalizeParticipants so that this new
                    // conversation is set up the same way as conversations created elsewhere.
                    conv.setParticipantIds(ConversationUtils.normalizeParticipants(participantIds));
                    conv.setOwner(PLTUser.getCurrentUser());
                }
                
                Intent intent = new Intent(AboutBoxActivity.this, ConversationActivity.class);
                // ConversationActivity reads the conversation under this exact key, so the string
                // must match on both sides.
                intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conv);
                startActivity(intent);
            }
        });

        mYuncaiEmailAddress = (TextView) findViewById(R.id.aboutBoxtYuncaiEmailAddressTextView);
        setTextColorToTextView(mYuncaiEmailAddress, R.color.fontColor7, R.color.dark_gray);
        mYuncaiEmailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from resources, so a translation can change the recipient.
                String uriString = "mailto:" + getResources().getString(R.string.yuncai_email_address);
                Uri uri = Uri.parse(uriString);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                // Subject and body are each a single space, which opens the email client with
                // empty-looking fields.
                it.putExtra(Intent.EXTRA_SUBJECT, " ");
                it.putExtra(Intent.EXTRA_TEXT, " ");
                // Wrapped in a chooser so the user picks an email app each time.
                startActivity(Intent.createChooser(it, getResources().getString(R.string.choose_email_client)));
            }
        });

        mWeiboScreenNameTextView = (TextView) findViewById(R.id.aboutBoxWeiboYuncaiScreenNameTextView);
        setTextColorToTextView(mWeiboScreenNameTextView, R.color.fontColor7, R.color.dark_gray);
        mWeiboScreenNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://weibo.com/exampleapp");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        mAuthNameTextView = (TextView) findViewById(R.id.aboutBoxAuthNameTextView);
        String copyRightSym = getResources().getString(R.string.copy_right_symbol);
        String authName = copyRightSym + " 2012 " + getResources().getString(R.string.author_name);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (year > 2012) {
            authName = copyRightSym + " 2012-" + year + " " + getResources().getString(R.string.author_name);
        }
        mAuthNameTextView.setText(authName);
    }

    private void initActionBarView() {
        ActionBarView actionBarView = (ActionBarView) findViewById(R.id.aboutBoxContactActionBarView);
        // INVISIBLE rather than GONE keeps the right button's space, so the title stays where it
        // would be with the button shown.
        actionBarView.mRightButton.setVisibility(View.INVISIBLE);
        actionBarView.mTitleTextView.setText(R.string.about_yuncai);
        actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets the normal color now and installs a touch listener that uses the highlighted color on
     * press and restores the normal one on release.
     */
    private void setTextColorToTextView(final TextView textView,
            final int normalColorResId, final int highlightedColorResId) {
        textView.setTextColor(getResources().getColorStateList(normalColorResId));
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    textView.setTextColor(getResources().getColorStateList(highlightedColorResId));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    textView.setTextColor(getResources().getColorStateList(normalColorResId));
                }

                // Returning false leaves the event unconsumed, so the view's click listener still
                // fires after the color change.
                return false;
            }
        });
    }
}
