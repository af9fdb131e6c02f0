/*
 * Shows a pull-to-refresh list of broadcasts. It shows either the full timeline or, when the host
 * activity's intent carries a positive user id, only that user's broadcasts. onCreate fixes the
 * mode and, for the full timeline, builds an upload monitor and local receivers; onActivityCreated
 * adds the header views, registers those receivers, creates the adapter, fills it from cache and
 * then starts a network refresh. Refresh asks for items newer than the adapter's first item, and
 * load-more asks for items older than its last. Only full-timeline results are saved to the cache.
 * One header container is shared by the upload-count button and the unread-count button, and it
 * collapses only when both are gone.
 */
package com.elromex.live255.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.activity.AudioBroadcastActivity;
import com.elromex.live255.activity.BroadcastActivity;
import com.elromex.live255.activity.DiscoverActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.MediaCaptureActivity;
import com.elromex.live255.activity.NotificationActivity;
import com.elromex.live255.activity.SendTextAndImageActivity;
import com.elromex.live255.activity.UploadTaskManagerActivity;
import com.elromex.live255.adapter.BroadcastAdapter;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.service.UploadMediaMonitor;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.BroadcastFuncMenuView;
import com.elromex.live255.widget.FullPersonAvatarView;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastFragment extends ListFragment implements ActionBarConfigurer.ActionBarConfigurerFactory,
		BroadcastFuncMenuView.BroadcastFuncButtonListener, UploadMediaMonitor.UploadMediaMonitorListener,
		ScrollToTopFragment {

	/**
	 * Intent extra read by handleIntent; any positive value switches the fragment into single-user
	 * mode through shouldFilterByUser.
	 */
	public static final String EXTRA_USER_ID = "com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID";

	/**
	 * Request code used for both the picture and the text composer launches.
	 */
	private static final int SEND_TEXT_AND_IMAGE_REQUEST_CODE = 101;
	/**
	 * Public request code for the notification screen, whose OK result carries ids of broadcasts
	 * whose counters the adapter should update.
	 */
	public static final int REQUEST_CODE_BROADCAST_TO_UPDATE = 200;

	/**
	 * Stays 0 when the extra is absent, which means the full timeline; the same id is also sent as
	 * the user filter in every timeline request.
	 */
	private int mUserId;
	private BroadcastAdapter mAdapter;
	private BroadcastReceiver mRemoteNotificationReceiver;
	private BroadcastReceiver mPublishBroadcastReceiver;
	private BroadcastReceiver mCurrentTabPressedReceiver;
	private BroadcastReceiver mUserInfoDidUpdateReceiver;
	private BroadcastReceiver mDidRemoveBroadcastReceiver;
	/**
	 * Text handed back by a publish-failure broadcast; clickSendTextButton forwards it to the
	 * composer, and it stays null until a failure carries the extra.
	 */
	private String mLastTextInfo;
	
	private TextView mUserLabel;

	private ImageView mAvatarView;
	private View mHeaderViewContainer;
	private Button mUploadingFilesButton;
	private Button mNewMessagesButton;
	private UploadMediaMonitor mUploadMediaMonitor;
	/**
	 * Set from the "timeline" count of a remote notification; onResume consumes it by pulling and
	 * resetting it, so the refresh waits until the fragment is visible.
	 */
	private boolean mHasUnreadBroadcasts;

	/**
	 * Read only when the adapter is built in onActivityCreated, so setSomeoneRoom has effect only
	 * if called before then.
	 */
	private boolean mSomeoneRoom = false;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// A new configurer is built on each call: the left button opens discovery, and the right
		// button opens the publishing menu anchored to itself.
		return new ActionBarConfigurer() {

			@Override
			public String getTitle(TextView titleView) {
				return getString(R.string.broadcast);
			}

			@Override
			public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
				return null;
			}

			@Override
			public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
				ImageButton btn = new ImageButton(getActivity());
				btn.setImageResource(R.drawable.broadcast_fragment_action_bar_left_button);
				btn.setBackgroundDrawable(null);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), DiscoverActivity.class);
						startActivity(intent);
					}
				});
				return btn;
			}

			@Override
			public View getRightButton(LayoutInflater inflater, ViewGroup container) {
				ImageButton btn = new ImageButton(getActivity());
				btn.setImageResource(R.drawable.broadcast_fragment_action_bar_right_button);
				btn.setBackgroundDrawable(null);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The anchor rect takes the button's x position and width, starts at y 0
						// and spans the action-bar height, so the menu lines up under the tapped
						// button.
						FullPersonAvatarView.ViewRect rect = new FullPersonAvatarView.ViewRect(v.getX(), 0,
								v.getWidth(), getResources().getDimension(R.dimen.action_bar_height));
						showSendBroadcastMenu(rect);
					}
				});
				return btn;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because every shouldFilterByUser check below and in later lifecycle
		// steps depends on mUserId.
		handleIntent();

		// In single-user mode the monitor and all receivers stay null; onDestroy skips stopping
		// and unregistering them through the same checks.
		if (!shouldFilterByUser()) {
			mUploadMediaMonitor = new UploadMediaMonitor(getActivity(),
					PLTAppConstants.MediaSource.kMediaSource_Broadcast);
			// Passing this registers the fragment as listener, so upload counts arrive through
			// uploadItemCountChanged.
			mUploadMediaMonitor.start(this);

			mCurrentTabPressedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Re-tapping the broadcast tab refreshes the list; tab-reselect broadcasts for
					// other tabs are ignored.
					if (intent.getAction().equals("com.elromex.android.activity.BROADCAST_POP_TO_ROOT")) {
						if (intent.getExtras().getString("com.elromex.android.activity.EXTRA_TAB_TAG_NAME")
								.equals(MainTabActivity.TabTag.BROADCAST.getName())) {
							pullToRefresh();
						}
					}

				}
			};

			mRemoteNotificationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle userInfo = intent.getBundleExtra("userInfo");
					// The "unread" count drives the new-messages button. For example, 3 shows the
					// button with the formatted count and 0 hides it, and the container is hidden
					// only if the upload button is also gone.
					int unreadMessageCount = userInfo.getInt("unread");

					if (unreadMessageCount > 0) {
						mHeaderViewContainer.setVisibility(View.VISIBLE);
						mNewMessagesButton.setVisibility(View.VISIBLE);
						mNewMessagesButton.setText(String.format(getResources().getString(
								R.string.new_messages_format), unreadMessageCount));
					} else {
						mNewMessagesButton.setVisibility(View.GONE);
					}

					if ((mUploadingFilesButton.getVisibility() == View.GONE)
							&& (mNewMessagesButton.getVisibility() == View.GONE)) {
						mHeaderViewContainer.setVisibility(View.GONE);
					}

					int unreadBroadcastCount = userInfo.getInt("timeline");
					// Only records whether unread timeline items exist; the actual pull happens in
					// onResume.
					mHasUnreadBroadcasts = unreadBroadcastCount > 0 ? true : false;
				}
			};
			
			mUserInfoDidUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int userId = intent.getIntExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra",
							0);
					
					// The panel always shows the current login user, so any update for a user
					// known locally triggers a redraw, whichever id arrived.
					PLTUser pltUser = PLTUser.findUser(userId);
					if (pltUser != null) {
						refreshUserInfoPanelView();
					}
				}
			};
			

			mPublishBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// This one receiver is registered for both the failure and the success action,
					// so it branches on the action string.
					if (intent.getAction().equals("com.elromex.android.broadcast.PublishBroadcastMessageFailure")) {
						if (intent.hasExtra("com.elromex.live255.send_text_and_image")) {
							mLastTextInfo = intent.getExtras().getString("com.elromex.live255.send_text_and_image");
						}
					} else if (intent.getAction().equals("com.elromex.android.broadcast.PublishBroadcastMessageSuccess")) {
						pullToRefresh();
					}
				}
			};
			
			mDidRemoveBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The default 0 stands for a missing id, and non-positive ids are ignored.
					int removedBroadcastId = intent.getIntExtra("com.elromex.live255.REMOVED_BROADCAST_ID", 0);
					if (removedBroadcastId > 0) {
						mAdapter.removeBroadcast(removedBroadcastId);
					}
				}
			};
		}
	}
	
	private void handleIntent() {
		// Reads the host activity's intent rather than fragment arguments; without the extra,
		// mUserId keeps its default 0.
		if (getActivity().getIntent().hasExtra(EXTRA_USER_ID)) {
			mUserId = getActivity().getIntent().getIntExtra(EXTRA_USER_ID, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_broadcast, null);

		if (!shouldFilterByUser()) {
			// The background view is shown only for the full timeline.
			layout.findViewById(R.id.broadcast_background).setVisibility(View.VISIBLE);
		}
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Drawable separatorColor = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
		int separatorHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
		getListView().setDivider(separatorColor);
		getListView().setDividerHeight(separatorHeight);

		if (!shouldFilterByUser()) {
			// Header order matters: the user info panel goes first and is passed as not
			// selectable, then the status header with the upload and new-messages buttons.
			getListView().addHeaderView(getUserInfoPanelView(), null, false);

			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_header_broadcast, null);
			mHeaderViewContainer = headerView.findViewById(R.id.headerViewContainer);
			mUploadingFilesButton = (Button) mHeaderViewContainer.findViewById(R.id.uploadingFilesButton);
			mNewMessagesButton = (Button) mHeaderViewContainer.findViewById(R.id.newMessagesButton);
			getListView().addHeaderView(headerView);
			getListView().setHeaderDividersEnabled(false);

			mUploadingFilesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UploadTaskManagerActivity.class);
					intent.putExtra("com.elromex.live255.media_source",
							PLTAppConstants.MediaSource.kMediaSource_Broadcast);
					startActivity(intent);
				}
			});

			mNewMessagesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides this button, collapses the shared container if the upload button is
					// gone too, then opens notifications for a result handled in onActivityResult.
					mNewMessagesButton.setVisibility(View.GONE);

					if (mUploadingFilesButton.getVisibility() == View.GONE
							&& mNewMessagesButton.getVisibility() == View.GONE) {
						mHeaderViewContainer.setVisibility(View.GONE);
					}
					Intent intent = new Intent(getActivity(), NotificationActivity.class);
					startActivityForResult(intent, REQUEST_CODE_BROADCAST_TO_UPDATE);
					hideBadgeIcon();
				}
			});

			// These registrations are undone in onDestroy under the same mode check. The publish
			// receiver is registered once per filter so it hears both outcomes.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRemoteNotificationReceiver,
					new IntentFilter("com.elromex.live255.sync.BROADCAST_UPDATED_NOTIFICATION"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPublishBroadcastReceiver,
					new IntentFilter("com.elromex.android.broadcast.PublishBroadcastMessageFailure"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPublishBroadcastReceiver,
					new IntentFilter("com.elromex.android.broadcast.PublishBroadcastMessageSuccess"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserInfoDidUpdateReceiver,
					new IntentFilter("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCurrentTabPressedReceiver,
					new IntentFilter("com.elromex.android.activity.BROADCAST_POP_TO_ROOT"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDidRemoveBroadcastReceiver,
					new IntentFilter("com.elromex.live255.BROADCAST_REMOVED_NOTIFICATION"));
		}

		// The adapter gets a label looked up in the activity's layout, not in this fragment's
		// view, along with the someone-room flag.
		mAdapter = new BroadcastAdapter(getActivity(), (TextView) (getActivity().findViewById(R.id.measure_lines_label)), mSomeoneRoom);
		setListAdapter(mAdapter);

		// The pull gesture goes straight to loadNewBroadcasts, so it bypasses the isRefreshing
		// guard in pullToRefresh but uses the same success and failure steps.
		getListView().setOnRefreshListener(new eu.erikw.PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadNewBroadcasts(new LoadBroadcastsCallback() {
					@Override
					public void onSuccess(List<PLTBroadcast> result) {
						mAdapter.addBroadcast(result, true);
						hideBadgeIcon();
						stopRefreshing();
					}

					@Override
					public void onFailure() {
						stopRefreshing();
					}
				});
			}
		});

		getListView().setOnLoadMoreListener(new eu.erikw.PullToRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// An empty list has no oldest id to page from, so load-more is ended and turned
				// into a refresh instead.
				if (mAdapter.getCount() == 0) {
					stopLoading();
					pullToRefresh();
				} else {
					loadOldBroadcasts(new LoadBroadcastsCallback() {
						@Override
						public void onSuccess(List<PLTBroadcast> result) {
							mAdapter.addBroadcast(result, false);
							stopLoading();
						}

						@Override
						public void onFailure() {
							stopLoading();
						}
					});
				}
			}
		});

		// The cache fills the list first, so pullToRefresh then requests only items newer than the
		// first cached item.
		readFromCache();
		pullToRefresh();
	}

	private View getUserInfoPanelView() {
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_user_info_panel, null);
		mAvatarView = (ImageView) headerView.findViewById(R.id.avatarView);
		// Captured once when the panel is built. Tapping the avatar opens BroadcastActivity with
		// this user's id, which yields a single-user instance of this fragment.
		final PLTUser loginUser = PLTUser.getCurrentUser();
		
		mAvatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BroadcastActivity.class);
				intent.putExtra(BroadcastFragment.EXTRA_USER_ID, loginUser.getObjectId());
				startActivity(intent);
			}
		});

		mUserLabel = (TextView) headerView.findViewById(R.id.userLabel);

		refreshUserInfoPanelView();
		return headerView;
	}
	
	/**
	 * Called when the panel is built and again whenever a user-info update arrives, always reading
	 * the current login user afresh.
	 */
	private void refreshUserInfoPanelView() {
		PLTUser loginUser = PLTUser.getCurrentUser();
		TimelineUtils.setAvatarImageViewWithRoundedCorner(loginUser.getObjectId(), loginUser.getAvatarUrl(),
				mAvatarView);
		mUserLabel.setText(loginUser.getName());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is created in onActivityCreated, which runs before onResume, so it is not
		// null here.
		updateLastAccessBroadcast();

		if (mHasUnreadBroadcasts) {
			pullToRefresh();
			mHasUnreadBroadcasts = false;
		}
	}
	
	private void updateLastAccessBroadcast() {
		mAdapter.updateLastAccessBroadcast();
	}
	
	@Override
	public void onPause() {
		// Playback is stopped before the superclass pause runs.
		mAdapter.stopPlayerOnPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The monitor is null in single-user mode, hence the check.
		if (mUploadMediaMonitor != null)
			mUploadMediaMonitor.stop();
		mAdapter.releaseAudioPlayer();

		if (!shouldFilterByUser()) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRemoteNotificationReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserInfoDidUpdateReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPublishBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCurrentTabPressedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDidRemoveBroadcastReceiver);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the notification request is handled, and then data is read without
		// a null check.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == REQUEST_CODE_BROADCAST_TO_UPDATE) {
					ArrayList<Integer> broadcastsToUpdate = data
							.getIntegerArrayListExtra("com.elromex.live255.activity.EXTRA_BROADCAST_TO_UPDATE");
					mAdapter.updateBroadcastCounter(broadcastsToUpdate);
				}
			}
		}
	}

	/**
	 * Chooses the per-user or the global cache by mode, and clears the adapter first, so repeated
	 * calls replace the list rather than append to it.
	 */
	private void readFromCache() {
		ArrayList<PLTBroadcast> result = null;
		if (shouldFilterByUser()) {
			result = PLTBroadcast.readFromCache(mUserId);
		} else {
			result = PLTBroadcast.readFromCache();
		}

		if (mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		mAdapter.addBroadcast(result);
	}

	private boolean shouldFilterByUser() {
		return mUserId > 0;
	}

	@Override
	public PullToRefreshListView getListView() {
		return (PullToRefreshListView) super.getListView();
	}

	private void pullToRefresh() {
		// Skips the call while a refresh is already showing, so taps and receivers cannot start
		// overlapping new-item loads.
		if (!getListView().isRefreshing()) {
			getListView().setRefreshing();
			loadNewBroadcasts(new LoadBroadcastsCallback() {

				@Override
				public void onSuccess(List<PLTBroadcast> result) {
					mAdapter.addBroadcast(result, true);
					hideBadgeIcon();
					stopRefreshing();
				}

				@Override
				public void onFailure() {
					stopRefreshing();
				}
			});
		}
	}

	private void stopRefreshing() {
		// Network callbacks can arrive after the view is destroyed, and getView is then null, so
		// the list is not touched.
		if (getView() != null) {
			getListView().onRefreshComplete();
		}
	}

	private void stopLoading() {
		if (getView() != null) {
			getListView().onLoadMoreComplete();
		}
	}

	private void hideBadgeIcon() {
		// The activity is null once the fragment is detached, for example when a late network
		// reply arrives.
		if (getActivity() != null) {
			MainTabActivity.hideBadgeIcon(getActivity(), MainTabActivity.TabTag.BROADCAST);
		}
	}

	/**
	 * A positive beforeId asks for items older than that id, and a positive afterId asks for newer
	 * ones. Load-more passes only beforeId, refresh passes only afterId, and both are 0 when
	 * refreshing an empty list.
	 */
	private void loadBroadcasts(int beforeId, final int afterId, final LoadBroadcastsCallback callback) {
		BroadcastAPIClient.instance().getBroadcastTimeline(mUserId, beforeId, afterId, new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				JSONArray jsonArray = Json.getJSONArray(json, "result");

				// A full page of newer items means there may be a gap, so drop the old list and cache
				if (afterId > 0 && getActivity() != null) {
					// Example: with the preference count at 20 and afterId 150, a reply of 20
					// items clears both the adapter and the stored broadcasts, so the new page
					// starts a fresh list instead of sitting above a hole.
					if (jsonArray.length() >= GlobalPreference.getTimelineListCount(getActivity())) {
						mAdapter.clear();
						PLTBroadcast.clear();
					}
				}

				ArrayList<PLTBroadcast> result = new ArrayList<PLTBroadcast>();
				// Single-user results are only parsed; the full-timeline branch also calls save on
				// each item, which is what readFromCache later reads back.
				if (shouldFilterByUser()) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
						PLTBroadcast broadcast = new PLTBroadcast();
						broadcast.setValuesFromJson(jsonObject);
						result.add(broadcast);
					}
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
						PLTBroadcast broadcast = new PLTBroadcast();
						broadcast.setValuesFromJson(jsonObject);
						broadcast.save();
						result.add(broadcast);
					}
				}
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(JSONObject json) {
				callback.onFailure();
			}
		});
	}

	/**
	 * Variant without a callback: it adds newer items on top and clears the badge, but never ends
	 * the refresh indicator and ignores failures.
	 */
	private void loadNewBroadcasts() {
		loadNewBroadcasts(new LoadBroadcastsCallback() {
			@Override
			public void onSuccess(List<PLTBroadcast> result) {
				mAdapter.addBroadcast(result, true);
				hideBadgeIcon();
			}

			@Override
			public void onFailure() {
			}
		});
	}

	private void loadNewBroadcasts(LoadBroadcastsCallback callback) {
		int afterId = 0;
		// Item 0 is the top of the list, where newer results are inserted. If it has id 150, the
		// request asks for items after 150, and an empty adapter sends 0.
		if (mAdapter.getCount() > 0) {
			PLTBroadcast b = (PLTBroadcast) mAdapter.getItem(0);
			afterId = b.getObjectId();
		}
		loadBroadcasts(0, afterId, callback);
	}

	/**
	 * Variant without a callback: it appends older items but never ends the load-more indicator
	 * and ignores failures.
	 */
	private void loadOldBroadcasts() {
		loadOldBroadcasts(new LoadBroadcastsCallback() {
			@Override
			public void onSuccess(List<PLTBroadcast> result) {
				mAdapter.addBroadcast(result, false);
			}

			@Override
			public void onFailure() {
			}
		});
	}

	private void loadOldBroadcasts(LoadBroadcastsCallback callback) {
		// Example: a last item with id 90 requests items before 90. On an empty adapter nothing is
		// requested and the callback never fires, which is why onLoadMore checks the count first.
		if (mAdapter.getCount() > 0) {
			PLTBroadcast b = (PLTBroadcast) mAdapter.getItem(mAdapter.getCount() - 1);
			loadBroadcasts(b.getObjectId(), 0, callback);
		}
	}

	/**
	 * Results reach the adapter only through these callbacks, which also end the refresh or
	 * load-more indicators.
	 */
	interface LoadBroadcastsCallback {
		void onSuccess(List<PLTBroadcast> result);

		void onFailure();
	}

	private void showSendBroadcastMenu(FullPersonAvatarView.ViewRect rect) {
		BroadcastFuncMenuView publishBroadcastMenu = new BroadcastFuncMenuView(getActivity());
		publishBroadcastMenu.init(getActivity(), rect, this);

		// The menu is shown as a full-screen translucent application window, and the view itself
		// is sized to the display's pixel dimensions.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		publishBroadcastMenu.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));

		// Click listeners are attached before the menu is shown.
		publishBroadcastMenu.addOnClickListener();
		publishBroadcastMenu.showFuncMenu(params);
	}

	@Override
	public void clickSendVideoButton() {
		Intent intent = new Intent(getActivity(), MediaCaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.mediasource",
				PLTAppConstants.MediaSource.kMediaSource_Broadcast);
		PLTBroadcast broadcast = new PLTBroadcast();
		// Builds a draft broadcast with audience "a" for the capture screen and asks it to show
		// the privacy options dialog.
		broadcast.setAudience("a");
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.publish.object", broadcast);
		intent.putExtra("com.elromex.live255.fragment.CameraFragment.show.privacyoptionsdialog", true);
		this.startActivity(intent);
	}

	@Override
	public void clickSendPictureButton() {
		Intent intent = new Intent(getActivity(), SendTextAndImageActivity.class);
		startActivityForResult(intent, SEND_TEXT_AND_IMAGE_REQUEST_CODE);
	}

	@Override
	public void clickSendAudioButton() {
		Intent intent = new Intent(getActivity(), AudioBroadcastActivity.class);
		this.startActivity(intent);
	}
	
	@Override
	public void clickSendTextButton() {
		Intent intent = new Intent(getActivity(), SendTextAndImageActivity.class);
		// Forwards the text saved from the last publish failure; this is null when none has been
		// reported.
		intent.putExtra("WhetherSendText", mLastTextInfo);
		startActivityForResult(intent, SEND_TEXT_AND_IMAGE_REQUEST_CODE);
	}

	@Override
	public void uploadItemCountChanged(int itemCount) {
		// Same show and collapse rule as the remote-notification receiver. For example, 2 pending
		// uploads shows the formatted button, and 0 hides it and collapses the container if the
		// new-messages button is also gone.
		if (itemCount > 0) {
			mHeaderViewContainer.setVisibility(View.VISIBLE);
			mUploadingFilesButton.setVisibility(View.VISIBLE);
			mUploadingFilesButton.setText(String.format(getResources().getString(R.string.wait_for_upload_format),
					itemCount));
		} else {
			mUploadingFilesButton.setVisibility(View.GONE);
		}

		if ((mUploadingFilesButton.getVisibility() == View.GONE) && (mNewMessagesButton.getVisibility() == View.GONE)) {
			mHeaderViewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Must be called before onActivityCreated, because the adapter copies the flag only at
	 * construction.
	 */
	public void setSomeoneRoom(boolean isSomeoneRoom) {
		mSomeoneRoom = isSomeoneRoom;
	}

	@Override
	public void scrollToTop() {
		// Selects list position 0, which in full-timeline mode is the first header this fragment
		// added.
		setSelection(0);
	}
}
