package com.elromex.live255.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.elromex.live255.R;
import com.elromex.live255.fragment.BaseFragmentActivity;
import com.elromex.live255.fragment.BroadcastFragment;
import com.elromex.live255.fragment.ContactFragment;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.fragment.SettingFragment;

/**
 * The activity inside each main tab of MainTabActivity. Its launch intent says which fragment it
 * starts with (EXTRA_STARTING_FRAGMENT 0 to 3: inbox, contacts, broadcasts, settings) and which
 * tab it is (MainTabActivity.EXTRA_TAB_TAG_NAME); the fragment lives in
 * R.id.layout_container_main of activity_in_tab, as in every BaseFragmentActivity.
 */
public class ActivityInTab extends BaseFragmentActivity {

    /**
     * Read only when the container is empty. A missing extra, or a value outside 0 to 3, gives the
     * inbox.
     */
    private static final String EXTRA_STARTING_FRAGMENT = "com.elromex.extra.EXTRA_STARTING_FRAGMENT";

    private static final int STARTING_FRAGMENT_INBOX = 0;
    private static final int STARTING_FRAGMENT_CONTACT = 1;
    private static final int STARTING_FRAGMENT_BROADCAST = 2;
    private static final int STARTING_FRAGMENT_SETTING = 3;

    /**
     * Arguments handed over by MainTabActivity (its EXTRA_RESUME_WITH_BUNDLE), given to the next
     * starting fragment that is created; null when there are none.
     */
    private static Bundle sStartingArguments = null;
    /**
     * Set when the tabs should go back to their root fragment the next time they resume.
     */
    private static boolean sPopToRoot = false;

    /**
     * Null when the intent carries no tab name; then no pop-to-root broadcast ever matches this
     * tab.
     */
    private String mTabTagName;

    /**
     * Pressing the tab that is already selected pops that tab's fragment stack back to its root.
     */
    private BroadcastReceiver mPopToRootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tagName = intent.getStringExtra(MainTabActivity.EXTRA_TAB_TAG_NAME);
            if (tagName != null && tagName.equals(mTabTagName)) {
                popToRoot();
            }
        }
    };

    /**
     * Called by MainTabActivity with the extras it was (re)started with, before the tabs resume.
     */
    public static void setStartingArgumentsAndPopToRootFlag(Bundle args, boolean popToRoot) {
        sStartingArguments = args;
        sPopToRoot = popToRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tab name is needed by the receiver, and the starting fragment is created inside
        // super.onCreate, so the tab name is read first.
        mTabTagName = getIntent().getStringExtra(MainTabActivity.EXTRA_TAB_TAG_NAME);
        super.onCreate(savedInstanceState);

        // Registered for the activity's whole life, not just while it is resumed. A tab in the
        // background also pops when its name is broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPopToRootReceiver,
                new IntentFilter(MainTabActivity.BROADCAST_POP_TO_ROOT));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPopToRootReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The flag is static and shared by all tabs. The first tab to resume clears it, so only
        // that tab pops here.
        if (sPopToRoot) {
            sPopToRoot = false;
            popToRoot();
        }
        super.onResume();
    }

    @Override
    protected void initializeStartingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_container_main);

        // After a configuration change the fragment manager restores the fragment into the
        // container, so a new one is added only when it is empty.
        if (fragment == null) {
            Fragment startingFragment = newStartingFragment(
                    getIntent().getIntExtra(EXTRA_STARTING_FRAGMENT, STARTING_FRAGMENT_INBOX));
            // The static bundle is not cleared after use. Every starting fragment created later,
            // in any tab, gets the same arguments until MainTabActivity sets new ones. Each
            // fragment gets its own Bundle.
            if (sStartingArguments != null) {
                startingFragment.setArguments(new Bundle(sStartingArguments));
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The starting fragment is not put on the back stack, so popToRoot never removes it.
            transaction.add(R.id.layout_container_main, startingFragment);
            transaction.commit();
        }
    }

    private static Fragment newStartingFragment(int startingFragment) {
        Fragment fragment;
        switch (startingFragment) {
            case STARTING_FRAGMENT_CONTACT:
                fragment = new ContactFragment();
                break;
            case STARTING_FRAGMENT_BROADCAST:
                fragment = new BroadcastFragment();
                break;
            case STARTING_FRAGMENT_SETTING:
                fragment = new SettingFragment();
                break;
            case STARTING_FRAGMENT_INBOX:
            default:
                fragment = new InboxFragment();
                break;
        }
        return fragment;
    }

    /**
     * Drops every fragment pushed on top of the starting one.
     */
    private void popToRoot() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack there is nothing to pop.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry root = fragmentManager.getBackStackEntryAt(0);
            // Popping the first entry inclusively removes it and every entry above it. For
            // example, three pushed entries leave none, and only the starting fragment remains.
            // The pop runs asynchronously.
            fragmentManager.popBackStack(root.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
