/*
 * Shows a pull-to-refresh feed of broadcasts in either the hot or the new ordering, chosen by the
 * "hot" argument. The first load and each pull ask the server for items newer than the adapter's
 * first entry. Load-more asks for items older than its last entry. Both go through loadBroadcasts,
 * which turns the JSON "result" array into PLTBroadcast objects and hands them to a callback. The
 * adapter is the shared state: its first and last items pick the paging ids, and each callback
 * adds to it before ending the list's spinner.
 */
package com.elromex.live255.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.BroadcastAdapter;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.UIUtilities;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DiscoverFragment is Discover list.
 */
public class DiscoverFragment extends ListFragment
		implements ActionBarConfigurer.ActionBarConfigurerFactory, ScrollToTopFragment {
	private BroadcastAdapter mAdapter;
	/**
	 * Read once in onCreate; it picks the title, the ordering sent to getBroadcastFeeds, whether
	 * load-more pages at all and whether a pull clears the list first.
	 */
	private boolean mSortByHot;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new ActionBarConfigurer() {

			@Override
			public String getTitle(TextView titleView) {
				return mSortByHot ? getString(R.string.title_discover_hot) : getString(R.string.title_discover_new);
			}

			@Override
			public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
                return null;
            }

			@Override
			public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
				return UIUtilities.newActionBarBackButton(getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back button closes the whole host activity, not only this fragment.
                        getActivity().finish();
                    }
                });
			}

			@Override
			public View getRightButton(LayoutInflater inflater, ViewGroup container) {
				return null;
			}

		};
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; a missing "hot" key yields false, the new ordering.
        mSortByHot = getArguments().getBoolean("hot");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_broadcast, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Drawable divideColorDrawable = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
        getListView().setDivider(divideColorDrawable);
        getListView().setDividerHeight(dividerHeight);

        // The label is looked up in the activity's layout, not this fragment's view, so the host
        // activity must already contain it when onActivityCreated runs.
        TextView measuredLabel = (TextView) getActivity().findViewById(R.id.measure_lines_label);

        mAdapter = new BroadcastAdapter(getActivity(), measuredLabel);
		setListAdapter(mAdapter);

        getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
                loadNewBroadcasts(new LoadBroadcastsCallback() {
                    @Override
                    public void onSuccess(List<PLTBroadcast> result) {
                        // For the hot ordering a pull replaces the whole list rather than stacking
                        // the reply on top of the old rows.
                        if (mSortByHot) {
                            mAdapter.clear();
                        }
                        mAdapter.addBroadcast(result, true);
                        stopRefreshing();
                    }

                    @Override
                    public void onFailure() {
                        stopRefreshing();
                    }
                });
			}
        });
        getListView().setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
        	@Override
            public void onLoadMore() {
        		// The hot ordering has no backward paging, so the footer spinner is ended at once.
        		if (mSortByHot) {
        			stopLoading();
        		} else if (mAdapter.getCount() == 0) {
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

        pullToRefresh();
	}

    @Override
    public void onResume() {
        super.onResume();
        updateLastAccessBroadcast();
    }

    @Override
    public void onPause() {
        // Playback is only stopped here; the player itself is released in onDestroy.
        mAdapter.stopPlayerOnPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdapter.releaseAudioPlayer();
        super.onDestroy();
    }

    @Override
    public PullToRefreshListView getListView() {
        // The cast throws unless the list in fragment_broadcast is a PullToRefreshListView;
        // setRefreshing, onRefreshComplete and both listeners depend on it.
        return (PullToRefreshListView) super.getListView();
    }

    private void updateLastAccessBroadcast() {
        mAdapter.updateLastAccessBroadcast();
    }

    private void pullToRefresh() {
        // Skips the request while a refresh is already running, so this call and a manual pull do
        // not start two overlapping loads.
        if(!getListView().isRefreshing()) {
            getListView().setRefreshing();
            loadNewBroadcasts(new LoadBroadcastsCallback() {
                @Override
                public void onSuccess(List<PLTBroadcast> result) {
                    // Unlike the pull listener, this path never clears the list first, even for
                    // the hot ordering.
                    mAdapter.addBroadcast(result, true);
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
        // Replies can arrive after the view is destroyed, and getListView() would throw on a
        // fragment with no view, so the spinner is only ended while a view exists.
        if (getView() != null)
            getListView().onRefreshComplete();
    }

    private void stopLoading() {
        if (getView() != null)
            getListView().onLoadMoreComplete();
    }

    interface LoadBroadcastsCallback {

        void onSuccess(List<PLTBroadcast> result);

        void onFailure();
    }

    /**
     * afterId is set when fetching newer items, beforeId when fetching older ones, and both are
     * zero for a first load into an empty list.
     */
    private void loadBroadcasts(int beforeId, final int afterId, final LoadBroadcastsCallback callback) {
        BroadcastAPIClient.instance().getBroadcastFeeds(mSortByHot, beforeId, afterId, new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
                JSONArray jsonArray = Json.getJSONArray(json, "result");
				// When a newer-than request returns at least a full page, the configured timeline
				// count, the old rows and PLTBroadcast's shared data are cleared first. For
				// example, with a count of 20 and 20 returned items, the list is replaced by them,
				// while 5 items are simply added. getActivity() is checked because the preference
				// needs a context.
				if (afterId > 0 && getActivity() != null && jsonArray.length() >= GlobalPreference.getTimelineListCount(getActivity())) {
	                mAdapter.clear();
                    PLTBroadcast.clear();
	            }
                List<PLTBroadcast> result = new ArrayList<PLTBroadcast>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
                    PLTBroadcast broadcast = new PLTBroadcast();
                    broadcast.setValuesFromJson(jsonObject);
                    broadcast.update();
                    result.add(broadcast);
                }
                callback.onSuccess(result);
			}

            @Override
            public void onFailure(JSONObject json) {
                callback.onFailure();
            }
		});
    }

    private void loadNewBroadcasts(final LoadBroadcastsCallback callback) {
        // Zero means no lower bound, so an empty adapter gets the newest page.
        int afterId = 0;
        if (mAdapter.getCount() > 0) {
            PLTBroadcast b = (PLTBroadcast) mAdapter.getItem(0);
            afterId = b.getObjectId();
        }
        loadBroadcasts(0, afterId, callback);
    }

    private void loadOldBroadcasts() {
        loadOldBroadcasts(new LoadBroadcastsCallback() {

            @Override
            public void onSuccess(List<PLTBroadcast> result) {
                mAdapter.addBroadcast(result, false);
            }

            @Override
            public void onFailure() {
                // do nothing
            }
        });
    }

    private void loadOldBroadcasts(final LoadBroadcastsCallback callback) {
        // Does nothing, and never invokes the callback, when the list is empty; callers must check
        // first or their spinner stays up.
        if (mAdapter.getCount() > 0) {
            PLTBroadcast b = (PLTBroadcast) mAdapter.getItem(mAdapter.getCount() - 1);
            loadBroadcasts(b.getObjectId(), 0, callback);
        }
    }

    @Override
    public void scrollToTop() {
        setSelection(0);
    }

}
