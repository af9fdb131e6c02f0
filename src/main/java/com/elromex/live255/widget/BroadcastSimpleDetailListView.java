/*
 * Shows one broadcast and its comments in a pull-to-refresh list backed by BroadcastDetailAdapter,
 * loading comments through BroadcastAPIClient. setBroadcast must be called first: it creates the
 * adapter and wires pull-down to newer comments and load-more to older ones. Adapter position 0 is
 * treated as the broadcast row, with comments from position 1 onward, which is why the code reads
 * item 1 and checks for a count above 1. Each response is parsed into PLTComment objects, saved,
 * converted and added at the top for newer comments or the bottom for older ones.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.BroadcastDetailAdapter;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTComment;
import com.elromex.live255.utils.BroadcastUtils;
import com.elromex.live255.utils.Json;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastSimpleDetailListView extends PullToRefreshListView {
    public interface Callback {
        void onFinish(boolean success);
    }

    static final String TAG = BroadcastSimpleDetailListView.class.getSimpleName();

    private BroadcastDetailAdapter mAdapter;

    private PLTBroadcast mBroadcast;

    /**
     * If a request for comments after a known sequence returns at least this many messages,
     * PLTBroadcast.clear() is called before the new ones are added.
     */
    private static final int MAX_COMMENT_COUNT = 100;

    public BroadcastSimpleDetailListView(Context context) {
        super(context);
    }

    public BroadcastSimpleDetailListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(context);
    }

    private void init(final Context context) {
        final Drawable separatorColor = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
        final int separatorHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
        setDivider(separatorColor);
        setDividerHeight(separatorHeight);
    }

    public void setBroadcast(final PLTBroadcast broadcast, final Activity activity) {
        mBroadcast = broadcast;

        // The label is looked up from the root view and passed to the adapter; the adapter exists
        // only after this call.
        mAdapter = new BroadcastDetailAdapter(activity, (TextView) getRootView().findViewById(R.id.measure_lines_label), true);
        mAdapter.setSubject(mBroadcast);
        setAdapter(mAdapter);

        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewComments(null);
                // The refresh spinner is ended after a fixed 2000 ms whatever the request does,
                // because the load runs with no callback.
                BroadcastSimpleDetailListView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshComplete();
                    }
                }, 2000L);
            }
        });
        setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadOldComments(null);
                BroadcastSimpleDetailListView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoadMoreComplete();
                    }
                }, 2000L);
            }
        });
    }

    public void releaseAudioPlayer() {
        if (mAdapter != null) {
            mAdapter.releaseAudioPlayer();
        }
    }

    public void loadNewComments(final Callback callback) {
        if (null == mAdapter) {
            return;
        }

        // Stays 0 when there are no comment rows, which sends no lower bound and asks for the
        // latest comments.
        int sequenceNumber = 0;
        if (mAdapter.getCount() > 1) {
            // The first comment row holds the newest comment, since newer comments are prepended.
            final PLTComment comment = (PLTComment) mAdapter.getItem(1);
            sequenceNumber = comment.getSequenceNumber();
        }
        // Newer comments are requested with no upper bound, after the newest known sequence, and
        // placed at the top.
        loadComments(0, sequenceNumber, true, callback);
    }

    public void loadOldComments(final Callback callback) {
        int sequenceNumber = 0;
        if (mAdapter.getCount() > 1) {
            // The last row holds the oldest comment, since older comments are appended.
            final PLTComment comment = (PLTComment) mAdapter.getItem(mAdapter.getCount() - 1);
            sequenceNumber = comment.getSequenceNumber();
        }
        // Older comments are requested before the oldest known sequence, with no lower bound, and
        // placed at the bottom.
        loadComments(sequenceNumber, 0, false, callback);
    }

    /**
     * Checks for new messages by running the same load as a pull-down refresh, reporting the
     * result through the callback.
     */
    public void hasNewMessage(final Callback callback) {
        loadNewComments(callback);
    }

    private void loadComments(final int beforeSeq, final int afterSeq, final boolean prepend, final Callback callback) {
        final BroadcastAPIClient apiClient = BroadcastAPIClient.instance();
        apiClient.loadBroadcastComments(mBroadcast.getObjectId(), beforeSeq, afterSeq, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                final JSONArray jsonArray = Json.getJSONArray(json, "messages");
                // Only the newer-comment path, with afterSeq above 0, can reach this clear.
                if (afterSeq > 0 && jsonArray.length() >= MAX_COMMENT_COUNT) {
                    PLTBroadcast.clear();
                }

                final ArrayList<PLTComment> comments = new ArrayList<PLTComment>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
                    final PLTComment comment = new PLTComment();
                    comment.setValuesFromJson(jsonObject);
                    // Each comment is saved before it is shown.
                    comment.save();
                    comments.add(comment);
                }

                mAdapter.addComment(BroadcastUtils.convertPTLCommentsToBroadcastComments(comments), prepend);

                if (callback != null) {
                    // With afterSeq above 0, success means any comment arrived. With afterSeq 0,
                    // it means at least one arrived and the comment rows are exactly those just
                    // received; for example, 5 received giving a count of 6 reports true, but an
                    // older-comment load onto existing rows reports false.
                    if ((afterSeq > 0 && comments.size() > 0)
                            || ((afterSeq == 0) && (mAdapter.getCount() - 1 == comments.size()) && comments.size() > 0)) {
                        callback.onFinish(true);
                    } else {
                        callback.onFinish(false);
                    }
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // On failure the adapter is left unchanged and the callback, if any, gets false.
                if (callback != null) {
                    callback.onFinish(false);
                }
            }
        });
    }

}
