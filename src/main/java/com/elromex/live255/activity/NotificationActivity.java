/*
 * Shows notifications in a pull-to-refresh list. New ones are fetched from the server since
 * mLastUpdatedTime and saved to a local cache, while older ones are paged from that cache starting
 * at mFirstUpdatedTime. After each load both times are recomputed from the adapter's first and
 * last rows, so the next fetch continues from where the list ends. A row tap opens
 * BroadcastDetailActivity, either with the notification's broadcast or after fetching it under a
 * blocking progress dialog. Target ids of every server-fetched notification are collected and
 * returned as the activity result on finish.
 */
package com.elromex.live255.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.NotificationAdapter;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.fragment.ActionBarConfigurer;
import com.elromex.live255.fragment.ActionBarConfigurerProxy;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTNotification;
import com.elromex.live255.service.ActionBarService;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.UIUtilities;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends ListActivity implements ActionBarConfigurer.ActionBarConfigurerFactory {
    /**
     * Key of the integer list of broadcast ids put in the result intent by finish.
     */
    public static final String EXTRA_BROADCAST_TO_UPDATE = "com.elromex.live255.activity.EXTRA_BROADCAST_TO_UPDATE";
    /**
     * A server reply of exactly this many entries triggers a cache clear in loadNewNotifications.
     */
    private static final int MAX_NOTIFICATION_COUNT = 100;
    /**
     * Number of cached notifications read per older-page load.
     */
    private static final int VISIBLE_ROW_COUNT = 5;

    /**
     * Shared by the server loader and the cache loader; the cache loader never calls onFailure.
     */
    interface LoadNotificationCallback {
        void onSuccess(List<PLTNotification> notifications);
        void onFailure();
    }

    /**
     * Creation time in seconds of the newest row, sent as the since-time; it stays 0 until a row
     * exists.
     */
    private long mLastUpdatedTime;
    /**
     * Creation time in seconds of the oldest row, used as the start point for cache paging.
     */
    private long mFirstUpdatedTime;
    private NotificationAdapter mAdapter;
    /**
     * A set, so a broadcast targeted by several notifications is reported once.
     */
    private Set<Integer> mBroadcastsToUpdate = new HashSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_notification);

        Drawable separatorColor = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
        getListView().setDivider(separatorColor);
        getListView().setDividerHeight(separatorHeight);

        mAdapter = new NotificationAdapter(this);
        getListView().setAdapter(mAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PLTNotification notif = (PLTNotification)mAdapter.getItem(position);
                PLTBroadcast broadcast = notif.getBroadcast();
                // A notification without an embedded broadcast needs a server fetch by target id
                // before the detail screen can open.
                if (broadcast != null) {
                    Intent intent = new Intent(getApplicationContext(), BroadcastDetailActivity.class);
                    intent.putExtra("com.elromex.live255.activity.BroadcastDetailActivity.EXTRA_BROADCAST", notif.getBroadcast());
                    startActivity(intent);
                } else {
                    final ProgressDialog dlg = new ProgressDialog(NotificationActivity.this);
                    dlg.setCancelable(false);
                    dlg.setMessage(getString(R.string.loading));
                    // The request starts only once the dialog is shown, and both callbacks cancel
                    // it. The dialog is neither cancelable nor dismissed by an outside touch, so
                    // it stays up until the reply.
                    dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            BroadcastAPIClient.instance().getBroadcast(notif.getTargetId(), new ResponseHandler() {
                                @Override
                                public void onSuccess(JSONObject responseJson) {
                                    dlg.cancel();
                                    PLTBroadcast broadcast = new PLTBroadcast();
                                    broadcast.setValuesFromJson(responseJson);
                                    Intent intent = new Intent(getApplicationContext(), BroadcastDetailActivity.class);
                                    intent.putExtra("com.elromex.live255.activity.BroadcastDetailActivity.EXTRA_BROADCAST", broadcast);
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(JSONObject errorJson) {
                                    dlg.cancel();
                                    APIErrorHandler.showErrorMsg(NotificationActivity.this, errorJson, "");
                                }
                            });
                        }
                    });
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }
            }
        });

        // Passing true to addNotification is the only difference from the load-more path, which
        // calls it without the flag.
        getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                loadNewNotifications(new LoadNotificationCallback() {
                    @Override
                    public void onSuccess(List<PLTNotification> result) {
                        if (result.size() > 0) {
                            mAdapter.addNotification(result, true);
                        }
                        // Runs after adding rows so the next refresh asks only for notifications
                        // newer than the new top row.
                        refreshUpdatedTime();
                        getListView().onRefreshComplete();
                    }

                    @Override
                    public void onFailure() {
                        getListView().onRefreshComplete();
                    }
                });
            }
        });

        // Load-more reads only the local cache and completes synchronously.
        getListView().setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadOldNotifications(new LoadNotificationCallback() {
                    @Override
                    public void onSuccess(List<PLTNotification> result) {
                        if (result.size() > 0) {
                            mAdapter.addNotification(result);
                        }
                        refreshUpdatedTime();
                        getListView().onLoadMoreComplete();
                    }

                    @Override
                    public void onFailure() {
                        getListView().onLoadMoreComplete();
                    }
                });
            }
        });

        // The cache is read first so the adapter and mLastUpdatedTime are set before the server
        // request; with an empty cache the request is sent with time 0.
        readFromCache();
        pullToRefresh();
    }

    private void pullToRefresh() {
        // Skipped while a refresh is running; setRefreshing shows the indicator that
        // onRefreshComplete later hides.
        if (!getListView().isRefreshing()) {
            getListView().setRefreshing();
            loadNewNotifications(new LoadNotificationCallback() {
                @Override
                public void onSuccess(List<PLTNotification> result) {
                    if (result.size() > 0) {
                        mAdapter.addNotification(result, true);
                    }
                    refreshUpdatedTime();
                    getListView().onRefreshComplete();
                }

                @Override
                public void onFailure() {
                    getListView().onRefreshComplete();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        configureActionBar();
        View actionBar = findViewById(R.id.action_bar);
        ActionBarService.getInstance(this).configureActionBar(actionBar);
    }

    private void readFromCache() {
        loadOldNotifications(new LoadNotificationCallback() {
            @Override
            public void onSuccess(List<PLTNotification> result) {
                if (result.size() > 0) {
                    mAdapter.addNotification(result);
                }
                refreshUpdatedTime();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void loadNewNotifications(final LoadNotificationCallback callback) {
        BroadcastAPIClient.instance().loadNotificationSinceTime(mLastUpdatedTime, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                JSONArray jsonArray = Json.getJSONArray(responseJson, "result");
                // The check uses the reply size alone, before any entry is saved.
                if (jsonArray.length() == MAX_NOTIFICATION_COUNT) {
                    // There are too many new notifications.
                    // We need to clear the cache.
                    PLTNotification.clear();
                }

                ArrayList<PLTNotification> result = new ArrayList<PLTNotification>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
                    final PLTNotification notif = new PLTNotification();
                    notif.setValuesFromJson(jsonObject);
                    // Each entry is saved so later cache paging finds it, and its target id is
                    // recorded for the result.
                    notif.save();
                    result.add(notif);

                    mBroadcastsToUpdate.add(notif.getTargetId());
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(JSONObject errorJson) {
                callback.onFailure();
            }
        });
    }

    private void loadOldNotifications(LoadNotificationCallback callback) {
        // Passes the oldest shown time and the page size of 5; callback may be null.
        List<PLTNotification> result = PLTNotification.readFromCache(mFirstUpdatedTime, VISIBLE_ROW_COUNT);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private void refreshUpdatedTime() {
        // An empty adapter leaves both times unchanged. Row 0 is taken as newest and the last row
        // as oldest, and milliseconds become seconds, e.g. 12,345,678 ms becomes 12,345.
        if (mAdapter.getCount() > 0) {
            mLastUpdatedTime = ((PLTNotification)mAdapter.getItem(0)).getCreatedAt().getTime() / 1000;
            mFirstUpdatedTime = ((PLTNotification)mAdapter.getItem(mAdapter.getCount() - 1)).getCreatedAt().getTime() / 1000;
        }
    }

    @Override
    public void finish() {
        // setResult must come before super.finish for the caller to receive it; RESULT_OK carries
        // the ids, RESULT_CANCELED means no server fetch returned entries.
        if (mBroadcastsToUpdate.size() > 0) {
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra(NotificationActivity.EXTRA_BROADCAST_TO_UPDATE,
                    new ArrayList<Integer>(mBroadcastsToUpdate));
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * The cast throws ClassCastException unless the layout's list is a PullToRefreshListView.
     */
    @Override
    public PullToRefreshListView getListView() {
        return (PullToRefreshListView)super.getListView();
    }

    /**
     * Attaches a proxy over a fresh configurer and then applies it to the action bar view.
     */
    private void configureActionBar() {
        ActionBarService.getInstance(this).attach(new ActionBarConfigurerProxy(getActionBarConfigurer()));
        View actionBar = findViewById(R.id.action_bar);
        ActionBarService.getInstance(this).configureActionBar(actionBar);
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Title comes from a string resource; custom title and right button are null, and the back
        // button calls onBackPressed, which reaches finish and sets the result.
        return new ActionBarConfigurer() {
            @Override
            public String getTitle(TextView titleView) {
                return getResources().getString(R.string.notification);
            }

            @Override
            public View getCustomTitleView(LayoutInflater inflater, ViewGroup containerView) {
                return null;
            }

            @Override
            public View getLeftButton(LayoutInflater inflater, ViewGroup containerView) {
                return UIUtilities.newActionBarBackButton(NotificationActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            @Override
            public View getRightButton(LayoutInflater inflater, ViewGroup containerView) {
                return null;
            }
        };
    }
}
