/*
 * Hosts a broadcast fragment for one user's room and builds an action bar whose title and right
 * button depend on whether that user is the logged-in one. initializeStartingFragment adds the
 * fragment on a first start and reads the user id from the launch intent. onAttachFragment
 * remembers the attached fragment so the inbox button can start a screen on its behalf.
 * configureActionBar hands a fresh configurer, wrapped in a proxy, to the shared action bar
 * service.
 */
package com.elromex.live255.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.fragment.ActionBarConfigurer;
import com.elromex.live255.fragment.ActionBarConfigurerProxy;
import com.elromex.live255.fragment.BaseFragmentActivity;
import com.elromex.live255.fragment.BroadcastFragment;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.ActionBarService;
import com.elromex.live255.utils.UIUtilities;

public class BroadcastActivity extends BaseFragmentActivity implements ActionBarConfigurer.ActionBarConfigurerFactory{

    static final String TAG = BroadcastActivity.class.getSimpleName();

    /**
     * Id of the user whose room is shown. It stays 0 when the intent has no user id extra, and it
     * is compared with the logged-in id to choose the title and the right button.
     */
    private int mUserId;
    /**
     * Last fragment attached to this activity. The inbox button starts its activity on behalf of
     * this fragment, so the result for request code 200 goes to it.
     */
    private Fragment mFragment;

    @Override
    protected void initializeStartingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_container_main);

        // A fragment the fragment manager restored after recreation is kept, so the container
        // never gets a second broadcast fragment.
        if (fragment == null) {
            FragmentTransaction transcation = fragmentManager.beginTransaction();
            BroadcastFragment frag = new BroadcastFragment();
            frag.setSomeoneRoom(true);
            transcation.add(R.id.layout_container_main, frag);
            transcation.commit();
        }

        // The user id is read on every creation, also after a recreation that restored the fragment.
        if (getIntent().hasExtra("com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID")) {
            mUserId = getIntent().getExtras().getInt("com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        mFragment = fragment;
    }

    @Override
    public void configureActionBar() {
        ActionBarService.getInstance(this).attach(new ActionBarConfigurerProxy(getActionBarConfigurer()));
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new ActionBarConfigurer() {
            @Override
            public String getTitle(TextView titleView) {
                String title;
                // The stored login id is converted with Integer.valueOf and unboxed for a numeric
                // compare. On a match the title is the "me" tab string rather than a user name.
                if (mUserId == Integer.valueOf(UserPreference.getUserId(BroadcastActivity.this))) {
                    title = getString(R.string.title_tab_me);
                }
                else {
                    PLTUser user = PLTUser.findUser(mUserId);
                    // A user missing from local data gives an empty title instead of null.
                    title = user == null ? "" : user.getName();
                }
                return title;
            }

            @Override
            public View getRightButton(LayoutInflater inflater, ViewGroup container) {
                // Stays null for another user's room, so only the logged-in user's own room gets
                // the inbox button.
                Button btn = null;
                if (mUserId == Integer.valueOf(UserPreference.getUserId(BroadcastActivity.this))) {
                    btn = new Button(BroadcastActivity.this);
                    btn.setText(getString(R.string.inbox));
                    btn.setBackgroundResource(android.R.color.transparent);
                    btn.setTextColor(getResources().getColorStateList(R.color.action_bar_button_text_color));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(BroadcastActivity.this, NotificationActivity.class);
                            // Starting through the fragment with request code 200 routes the
                            // notification screen's result to mFragment's onActivityResult.
                            BroadcastActivity.this.startActivityFromFragment(mFragment, intent, 200);
                        }
                    });
                }
                return btn;
            }

            @Override
            public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
                return UIUtilities.newActionBarBackButton(BroadcastActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back simply closes this activity; no state is handed back.
                        finish();
                    }
                });
            }

            @Override
            public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
                return null;
            }
        };
    }


}
