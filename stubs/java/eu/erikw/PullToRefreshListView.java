// Stand-in for eu.erikw.PullToRefreshListView (pull-to-refresh ListView library, load-more fork), which no registry serves. Not the real library.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Stand-in for eu.erikw.PullToRefreshListView (the pull-to-refresh ListView library, in its fork
 * with load-more), which no registry serves. A plain ListView with one header row and one footer
 * row, each showing a spinner only while its load runs:
 * - pulling down at the top of the list and letting go past the pull threshold starts a refresh:
 *   OnRefreshListener.onRefresh() fires, and isRefreshing() is true until onRefreshComplete();
 * - setRefreshing() puts the list in that refreshing state from code without calling the listener
 *   (its callers start their own load right after it);
 * - scrolling down, on a list longer than the screen, until its last row shows (e.g.
 *   setSelection(getCount() - 2): the spinner row after it cannot be selected) starts loading more:
 *   OnLoadMoreListener.onLoadMore() fires once, and again only after onLoadMoreComplete() and a
 *   new arrival at the last row; not while a refresh runs;
 * - as in the library, item clicks report the position without the header rows (the adapter
 *   position); context menu positions stay list positions.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int PULL_THRESHOLD_DP = 60;

    private OnRefreshListener mOnRefreshListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mOnScrollListener;

    private LinearLayout mHeader;
    private ProgressBar mHeaderSpinner;
    private ProgressBar mFooterSpinner;
    private int mPullThreshold;
    private int mTouchSlop;

    private boolean mRefreshing;
    private boolean mLoadingMore;
    private boolean mLastRowShown;
    private boolean mPulling;
    private float mPullStartY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPullThreshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The header row holds only a spinner, unlike the library's header with its pull and
        // release text and arrow.
        mHeaderSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeader = newSpinnerRow(context, mHeaderSpinner);
        addHeaderView(mHeader, null, false);

        mFooterSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addFooterView(newSpinnerRow(context, mFooterSpinner), null, false);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Fires on arriving at the last row of a list scrolled down from its top only, so a
                // list that fits the screen or stays at its end does not load on every layout pass.
                boolean lastRowShown = visibleItemCount > 0 && canScrollList(-1)
                        && firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount();
                if (lastRowShown && !mLastRowShown && mOnLoadMoreListener != null
                        && !mLoadingMore && !mRefreshing) {
                    mLoadingMore = true;
                    mFooterSpinner.setVisibility(View.VISIBLE);
                    mOnLoadMoreListener.onLoadMore();
                }
                mLastRowShown = lastRowShown;
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    private static LinearLayout newSpinnerRow(Context context, ProgressBar spinner) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        spinner.setVisibility(View.GONE);
        row.addView(spinner);
        return row;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing() {
        mRefreshing = true;
        mHeader.setPadding(0, 0, 0, 0);
        mHeaderSpinner.setVisibility(View.VISIBLE);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setPadding(0, 0, 0, 0);
        mHeaderSpinner.setVisibility(View.GONE);
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
        mFooterSpinner.setVisibility(View.GONE);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOnRefreshListener == null || mRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPullStartY < 0 && isAtTop()) {
                    mPullStartY = ev.getY();
                }
                float pulled = mPullStartY < 0 ? 0 : ev.getY() - mPullStartY;
                if (!mPulling && pulled > mTouchSlop) {
                    // The list itself lets go of this gesture: no scroll, click or long press.
                    mPulling = true;
                    cancelSuperTouch(ev);
                }
                if (mPulling) {
                    mHeader.setPadding(0, (int) Math.max(0, pulled / 2), 0, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasPulling = mPulling;
                boolean release = mPulling && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mHeader.getPaddingTop() >= mPullThreshold;
                mPulling = false;
                mPullStartY = -1;
                if (wasPulling) {
                    mHeader.setPadding(0, 0, 0, 0);
                    if (release) {
                        setRefreshing();
                        mOnRefreshListener.onRefresh();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
