/*
 * Extends a ListView with a pull-down header that starts a load of older data. An inflated
 * container is added as the list header, and the inner header view inside it is hidden by a
 * negative top margin. Touches move a three-state machine from NORMAL through DRAGGING to LOADING.
 * While dragging, the header's top margin follows the finger distance divided by a resistance. A
 * release past the threshold enters LOADING and plays a bounce animation whose end handler settles
 * the margin, scrolls to row 0 and calls the listener. The owner must then call
 * completeLoadingData, because touches are swallowed until the state leaves LOADING.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.elromex.live255.R;

/**
 * 支持下拉试图，ListView
 *
 */
public class PullToRefreshView extends ListView {
    static final String TAG = PullToRefreshView.class.getSimpleName();
    
    /**
     * Height put back on the list when the bounce animation ends. Nothing shown assigns it, so it
     * stays -1, the value of ViewGroup.LayoutParams.MATCH_PARENT.
     */
    private static int sMeasuredHeight = -1;
    /**
     * Divisor from finger travel to drag distance, so a 45 px pull gives a distance of 15.
     */
    private static float PULL_RESISTANCE = 3;
    /**
     * The drag distance must be strictly greater than this to move the header and start loading:
     * 15 passes, 10 does not.
     */
    private static int MOVE_OVER_HEIGHT_TO_REFRESH = 10;
    
    enum PullToRefreshStatus 
    {
        NORMAL, DRAGGING, LOADING
    }
    
    /**
     * mHeaderContainterView is the view passed to addHeaderView and the one the bounce animation
     * measures; mHeaderView is the child inside it whose top margin moves.
     */
    private View   mHeaderView;
    private View   mHeaderContainterView;
    
    private float  mStartY;    
    /**
     * Finger travel since mStartY divided by PULL_RESISTANCE. It is reset on each ACTION_DOWN and
     * read again when the animation ends to choose the final state.
     */
    private float  mDraggingDistance;
    
    private PullToRefreshStatus mRefreshStatus;
    
    private LoadingOldDataListener mLoadingListener;
    
    /**
     * When true, the header stays invisible during a drag and the listener is not called. These
     * reads unbox the value, so it must be set before the first drag past the threshold.
     */
    private Boolean mIsReadOver;
    
    public interface LoadingOldDataListener 
    {
        /**
         * Called from the end of the bounce animation, only while the view is in LOADING.
         */
        void loadingOldData();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponentView();
    }

    public PullToRefreshView(Context context) {
        super(context);
        initComponentView();
    }
    
    public void setOnLoadingOldDataListener(LoadingOldDataListener listener) 
    {
        mLoadingListener = listener;
    }
    
    public void setReadOverFlag(Boolean isReadOver) 
    {
        mIsReadOver = isReadOver;
    }
    
    /**
     * Ends a load by returning to NORMAL and hiding the header with GONE. The header is also
     * pushed up by its own height so a new drag can start from a clean position.
     */
    public void completeLoadingData() 
    {
        setRefreshStatus(PullToRefreshStatus.NORMAL);
        mHeaderView.setVisibility(View.GONE);
        
        MarginLayoutParams layoutParmas = (MarginLayoutParams) mHeaderView.getLayoutParams();
        layoutParmas.setMargins(0, -mHeaderView.getHeight(), 0, 0);
        mHeaderView.setLayoutParams(layoutParmas);
        
        if (isVerticalScrollBarEnabled()) 
        {
            setVerticalScrollBarEnabled(false);
        }
        
        requestLayout();
    }
    
    @SuppressWarnings("deprecation")
    private void initComponentView() 
    {
        initHeaderView();
        setCacheColorHint(android.R.color.transparent);
        setScrollbarFadingEnabled(false);
        setScrollingCacheEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    
    private void initHeaderView() 
    {
        mHeaderContainterView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header_view, null);
        mHeaderView = mHeaderContainterView.findViewById(R.id.pull_to_refresh_header_containter);
                
        setRefreshStatus(PullToRefreshStatus.NORMAL);
        
        MarginLayoutParams layoutParmas = (MarginLayoutParams) mHeaderView.getLayoutParams();
        // Uses the resource height because getHeight() is still 0 before the first layout. The
        // cast needs the inner header's parent in the layout to supply margin-capable params.
        layoutParmas.setMargins(0, -(int)getContext().getResources().getDimension(R.dimen.pull_to_refresh_view_height), 0, 0);
        mHeaderView.setLayoutParams(layoutParmas);        
        // INVISIBLE keeps the header's space in layout, while the negative margin holds it above
        // the top.
        mHeaderView.setVisibility(View.INVISIBLE);
        
        addHeaderView(mHeaderContainterView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Outside LOADING the result of super.onTouchEvent is what gets returned.
        boolean onTouchHandled = true;
        if (mRefreshStatus == PullToRefreshStatus.LOADING) 
        {
            //正在刷新，不允许拉动，禁用ListView的滚动
            return true;
        } 
        else 
        {
        	switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                {  
                    // Cleared on every down, so a tap after an earlier pull cannot start loading
                    // on release.
                    mDraggingDistance = 0;
                    // Only a down on the top row while idle arms a drag here; otherwise
                    // ACTION_MOVE may still arm one later.
                    if (getFirstVisiblePosition() == 0 && mRefreshStatus == PullToRefreshStatus.NORMAL) 
                    {
                            mStartY = event.getY();
                            setRefreshStatus(PullToRefreshStatus.DRAGGING);
                    }
                    
                    if (isVerticalScrollBarEnabled()) 
                    {
                        // 下拉时，禁用垂直滚动条
                        setVerticalScrollBarEnabled(false);
                    }
                    
                    break;
                }
                
                case MotionEvent.ACTION_UP:
                {
                    // With ||, a release while the first row is showing can also start loading
                    // when the drag distance of this gesture is above the threshold.
                    if ((mRefreshStatus == PullToRefreshStatus.DRAGGING || getFirstVisiblePosition() == 0)
                            && (mDraggingDistance > MOVE_OVER_HEIGHT_TO_REFRESH)) 
                    {
                    	if (isVerticalScrollBarEnabled()) 
                        {
                            setVerticalScrollBarEnabled(false);
                        }
                    	
                        // LOADING must be set before resetHeaderView, which picks the bounce
                        // animation by state.
                        setRefreshStatus(PullToRefreshStatus.LOADING);
                        
                        resetHeaderView();
                        
                        mStartY = 0;
                    }
                    else
                    {
                    	// A short release, or one that never armed a drag, returns to NORMAL
                    	// without any animation.
                    	setRefreshStatus(PullToRefreshStatus.NORMAL);
                    }
                    
                    break;
                }
                
                case MotionEvent.ACTION_MOVE:
                {
                    float tempY = event.getY();
                    
                    // A drag may begin on MOVE even when DOWN happened away from the top; then
                    // mStartY is taken from that first MOVE.
                    if(mRefreshStatus == PullToRefreshStatus.DRAGGING || (getFirstVisiblePosition() == 0 && mRefreshStatus == PullToRefreshStatus.NORMAL)) 
                    {
                    	if (mRefreshStatus == PullToRefreshStatus.NORMAL)
                    	{
                    		mStartY = tempY;
                    	}
                    	setRefreshStatus(PullToRefreshStatus.DRAGGING);
                    	
                        setVerticalScrollBarEnabled(false);
                        
                        // Example: mStartY 100 and the finger at 145 give (145 - 100) / 3 = 15.
                        // Moving above the start point gives a negative distance.
                        mDraggingDistance = (tempY - mStartY) / PULL_RESISTANCE;
                        
                        // The header changes only past the threshold, so small movements leave its
                        // margin alone.
                        if (mHeaderView != null && (mDraggingDistance - MOVE_OVER_HEIGHT_TO_REFRESH) > 0) 
                        {
                        	// Visibility changes only while the header is not yet visible. With
                        	// the read-over flag set, the header stays INVISIBLE while its margin
                        	// still follows the drag.
                        	if (mHeaderView.getVisibility() != View.VISIBLE && !mIsReadOver) 
                        	{
                        		mHeaderView.setVisibility(View.VISIBLE);
							} 
                        	else if (mHeaderView.getVisibility() != View.VISIBLE && mIsReadOver) 
                        	{
								mHeaderView.setVisibility(View.INVISIBLE);
							}
                        	
                        	// In DRAGGING this sets the top margin to the drag distance, so a
                        	// distance of 15 becomes a 15 px margin.
                        	resetHeaderView();
                        }
                    } 
                    else 
                    {
                        // Ordinary scrolling away from the top shows the scroll bar again.
                        setVerticalScrollBarEnabled(true);
                    }
                    break;
                }
                
				default:
					break;
            }
            
        	// The ListView still receives every event outside LOADING, so its own scrolling and
        	// clicks keep working alongside the drag.
        	onTouchHandled = super.onTouchEvent(event);
        }
        
        return onTouchHandled;
    }    
    
    /**
     * Moves the margin directly while DRAGGING and animates in NORMAL or LOADING, then asks for a
     * new layout.
     */
    private void resetHeaderView() 
    {
        switch (mRefreshStatus) 
        {
        	case NORMAL:
            {
                bounceAniamtion();
                break;
            }
                
        	case LOADING:
            {
                bounceAniamtion();
                break;
            }
                
            case DRAGGING:
            {
                resetMargin();
                break;
            }

            default:
            	break;
        }
        
        requestLayout();
    }
    
    private void resetMargin() 
    {
        MarginLayoutParams layoutParmas = (MarginLayoutParams) mHeaderView.getLayoutParams();
        layoutParmas.setMargins(0, (int) mDraggingDistance, 0, 0);
        mHeaderView.setLayoutParams(layoutParmas);
    }
    
    private void setRefreshStatus(PullToRefreshStatus status) 
    {
        if (mRefreshStatus != status)
        {
            mRefreshStatus = status;
        }
    }
    
    /**
     * Slides the whole list with a 500 ms TranslateAnimation, then fixes the final layout in the
     * end handler. When a load will start, the offset is the header height minus the container
     * height. Otherwise the list moves up by the container height plus its current top, less the
     * list's top padding; a container 120 px high at top 0 with no padding gives -120.
     */
    private void bounceAniamtion() 
    {
        float translationDistanceY;
        
        // The same three-part test appears again in onAnimationEnd, and both must agree so the
        // offset and the final margin describe the same outcome.
        if (mRefreshStatus == PullToRefreshStatus.LOADING && !mIsReadOver && mDraggingDistance > MOVE_OVER_HEIGHT_TO_REFRESH)
        {
            translationDistanceY =  (mHeaderView.getHeight() - mHeaderContainterView.getHeight());
        } 
        else 
        {
            translationDistanceY = -mHeaderContainterView.getHeight() - mHeaderContainterView.getTop() + getPaddingTop();
        }
        
        final float translation = translationDistanceY;
        // Captured here, so the end handler uses the header height from before the animation.
        final int headerViewHeight = mHeaderView.getHeight();

        TranslateAnimation bounceAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
        		Animation.ABSOLUTE, translationDistanceY);
        
        bounceAnimation.setDuration(500);
        
        bounceAnimation.setFillEnabled(true);
        // With fill-after off, the translation is dropped at the end, and the final position comes
        // only from the margin and selection set in onAnimationEnd.
        bounceAnimation.setFillAfter(false);
        bounceAnimation.setFillBefore(true);
        
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) 
            {                	
            	ViewGroup.LayoutParams params = getLayoutParams();
				// Makes the list taller by its upward travel: a height of 800 and a translation of
				// -120 give 920.
				params.height = PullToRefreshView.this.getHeight() - (int)translation;
				setLayoutParams(params);

				if (isVerticalScrollBarEnabled()) 
	            {
					setVerticalScrollBarEnabled(false);
	            }
				
				requestLayout();
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) 
            {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) 
            {
            	// By default the header is hidden above the top by its own height; a margin of 0
            	// keeps it fully shown while data loads.
            	int topMargins = -headerViewHeight;
            	if (mRefreshStatus == PullToRefreshStatus.LOADING && !mIsReadOver && mDraggingDistance > MOVE_OVER_HEIGHT_TO_REFRESH)
                {
            		topMargins = 0;
                }
            	
				// 设置刷新头的 offset
				MarginLayoutParams layoutParmas = (MarginLayoutParams) mHeaderView.getLayoutParams();
				layoutParmas.setMargins(0, topMargins, 0, 0);
				mHeaderView.setLayoutParams(layoutParmas);
				
				// 设置 列表 focus为0 ,这样确保不管滚动停止在哪里，List Scroll回0 位置
				setSelection(0);
				
				// 恢复默认高度
				ViewGroup.LayoutParams params = getLayoutParams();
				// Undoes the enlargement made in onAnimationStart.
				params.height = sMeasuredHeight;
				setLayoutParams(params);
				
				// A pull at or under the threshold ends in NORMAL. A longer pull calls the
				// listener only while LOADING and not read over, and stays in LOADING until
				// completeLoadingData. With no listener, or with the read-over flag set, it
				// returns to NORMAL.
				if (mDraggingDistance <= MOVE_OVER_HEIGHT_TO_REFRESH) 
				{
					setRefreshStatus(PullToRefreshStatus.NORMAL);
				}
				else if (mLoadingListener != null && !mIsReadOver) 
				{
					//加载旧数据
					if (mRefreshStatus == PullToRefreshStatus.LOADING) 
					{
						mLoadingListener.loadingOldData();
					}
				}
				else
				{
					setRefreshStatus(PullToRefreshStatus.NORMAL);
				}
				
				requestLayout();
            }
        });
        
        startAnimation(bounceAnimation);
    }
}
