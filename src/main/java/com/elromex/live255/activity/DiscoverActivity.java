/*
 * Hosts two tabs, "new" and "hot", each running its own TabFragmentActivity that shows a
 * DiscoverFragment told through a "hot" argument which list it is. The tab tag, the intent extra
 * and the fragment flag all come from TabTag.getName(), so those strings must stay equal. Tapping
 * the tab that is already selected sends a local DOUBLE_CLICK_ON_TAB broadcast instead of
 * switching. Every TabFragmentActivity registered for that action then asks its current fragment
 * to scroll to the top.
 */
package com.elromex.live255.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.elromex.live255.R;
import com.elromex.live255.fragment.BaseFragmentActivity;
import com.elromex.live255.fragment.DiscoverFragment;
import com.elromex.live255.fragment.ScrollToTopFragment;
import com.elromex.live255.widget.SimpleProxyView;

import java.util.Locale;

/**
 * TabActivity hosting TabFragmentActivity tabs, each showing a DiscoverFragment.
 */
@SuppressWarnings("deprecation")
public class DiscoverActivity extends TabActivity {
	/**
	 * Inner activity loaded as a tab's content. It reads the tab name from its launching intent
	 * and reacts to repeat taps through a local broadcast receiver.
	 */
	public static class TabFragmentActivity extends BaseFragmentActivity {
		@Override
		protected void initializeStartingFragment() {

			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.layout_container_main);

			// Adds the fragment only when the container is empty. After a recreation the fragment
			// manager restores the earlier fragment, and adding another would stack a second one
			// in the same container.
			if (fragment == null) {
				FragmentTransaction transcation = fm.beginTransaction();
				Fragment startingFragment = new DiscoverFragment();

				Bundle args = new Bundle();
				// Sets "hot" from the tab name: the HOT tab passes "hot", giving true, and the NEW
				// tab passes "new", giving false.
				args.putBoolean("hot", this.getIntent()
						.getStringExtra(EXTRA_TAB_TAG_NAME).equals("hot"));
				startingFragment.setArguments(args);

				transcation.add(R.id.layout_container_main, startingFragment);
				transcation.commit();
			}
		}

		/**
		 * Scrolls the fragment shown in the container to the top when a repeat tap on a tab is
		 * broadcast. Fragments that are not ScrollToTopFragment are left as they are.
		 */
		private BroadcastReceiver mTabDoubleClickedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,
					Intent intent) {
				if (intent.getAction().equals(DOUBLE_CLICK_ON_TAB)) {
					Fragment fragment = getSupportFragmentManager()
							.findFragmentById(R.id.layout_container_main);
					if (fragment instanceof ScrollToTopFragment) {
						((ScrollToTopFragment) fragment).scrollToTop();
					}
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Registered here and unregistered in onDestroy, so the receiver lives exactly as long
			// as this tab activity.
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mTabDoubleClickedReceiver,
					new IntentFilter(DOUBLE_CLICK_ON_TAB));
		}

		@Override
		protected void onDestroy() {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mTabDoubleClickedReceiver);
			super.onDestroy();
		}
	}

	public enum TabTag {
		NEW, HOT;

		/**
		 * Maps by ordinal: NEW (0) gets the "new" button layout and HOT (1) the "hot" one. Adding
		 * a constant without a case here makes this throw.
		 */
		public int getLayoutId() {
			switch (ordinal()) {
			case 0:
				return R.layout.tab_bar_button_discover_new;
			case 1:
				return R.layout.tab_bar_button_discover_hot;
			default:
				throw new RuntimeException("unknown tag ordinal: " + ordinal());
			}
		}

		public String getName() {
			// Uses Locale.ENGLISH so the lower-casing does not depend on the device locale; HOT
			// gives "hot".
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private static final String DOUBLE_CLICK_ON_TAB = "com.elromex.android.activity.DOUBLE_CLICK_ON_TAB";

	private static final String EXTRA_TAB_TAG_NAME = "com.elromex.activity.DiscoverActivity.EXTRA_TAB_TAG_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_discover);

		addTab(TabTag.NEW);
		addTab(TabTag.HOT);
		// This works because addTab uses the same getName() string as the tab spec tag.
		setTabStartupInternal(TabTag.NEW.getName());
	}

	private void setTabStartupInternal(String tab) {
		getTabHost().setCurrentTabByTag(tab);
	}

	/**
	 * Builds the tab from one intent that starts TabFragmentActivity with the tab name as an
	 * extra. The same name serves as the spec tag, and the returned view is the indicator.
	 */
	private View addTab(final TabTag tag) {
		final Intent intent = new Intent(this, TabFragmentActivity.class);
		intent.putExtra(EXTRA_TAB_TAG_NAME, tag.getName());
		final View indicatorView = createIndicatorView(tag);
		getTabHost().addTab(
				getTabHost()
						.newTabSpec(tag.getName())
						.setIndicator(indicatorView).setContent(intent));
		return indicatorView;
	}

	private View createIndicatorView(final TabTag tag) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final int layoutId = tag.getLayoutId();
		SimpleProxyView proxyView = (SimpleProxyView) inflater.inflate(
				layoutId, null);
		proxyView.addAdditionalOnClickListeners(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String tagName = tag.getName();
				// On a tab that is not current, this switches to it. On the current tab, it
				// broadcasts DOUBLE_CLICK_ON_TAB so the tab activities scroll to the top.
				if (!tagName.equals(getTabHost().getCurrentTabTag())) {
					getTabHost().setCurrentTabByTag(tagName);
				} else {
					final Intent intent = new Intent(DOUBLE_CLICK_ON_TAB);
					LocalBroadcastManager
							.getInstance(getApplicationContext()).sendBroadcast(
									intent);
				}
			}
		});

		return proxyView;
	}
}
