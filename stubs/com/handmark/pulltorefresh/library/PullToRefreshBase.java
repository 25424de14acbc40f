// Stand-in for the PullToRefresh library's base view (no registry serves it): a small working
// replacement. It holds the refreshable view under a header row; pulling down from the start
// past a threshold and letting go calls the OnRefreshListener, and the header shows
// "Refreshing..." until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far, in dp, the list must be pulled for a refresh. */
    private static final int PULL_DISTANCE_DP = 64;

    /** The header row's frame; the header text inside it is gone while nothing happens. */
    protected final FrameLayout mHeaderFrame;
    private final TextView mHeaderText;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mPullDistance;

    private OnRefreshListener<T> mOnRefreshListener = null;
    private boolean mRefreshing = false;
    private boolean mPulling = false;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = Math.round(PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        int padding = mPullDistance / 4;
        mHeaderText.setPadding(padding, padding, padding, padding);
        mHeaderText.setVisibility(View.GONE);
        mHeaderFrame = new FrameLayout(context);
        mHeaderFrame.addView(mHeaderText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Makes the view to refresh; it shows mHeaderFrame as its first row. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its start, so that a pull down means a refresh. */
    protected abstract boolean isReadyForPull();

    /** Brings the header row into sight. */
    protected abstract void scrollToHeader();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setHeaderFooterTextColor(int color) {
        mHeaderText.setTextColor(color);
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows the refreshing state, as for a running refresh; the listener is not called. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    /** Shows the refreshing state, with doScroll bringing the header into sight. */
    public final void setRefreshing(boolean doScroll) {
        mRefreshing = true;
        showHeader("Refreshing...");
        if (doScroll) {
            scrollToHeader();
        }
    }

    /** Ends the refreshing state; it may be called from any thread. */
    public final void onRefreshComplete() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
            return;
        }
        mRefreshing = false;
        mPulling = false;
        mHeaderText.setVisibility(View.GONE);
    }

    private void showHeader(String text) {
        mHeaderText.setText(text);
        mHeaderText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            mPulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mRefreshing && event.getY() - mDownY > mTouchSlop && isReadyForPull()) {
                mPulling = true;
            }
            break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance = event.getY() - mDownY;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached when the refreshable view takes no touch, as an empty list does.
            mDownY = event.getY();
            return !mRefreshing && isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            if (!mRefreshing && distance > mTouchSlop) {
                mPulling = true;
                showHeader(distance >= mPullDistance ? "Release to refresh" : "Pull to refresh");
            }
            return mPulling;
        case MotionEvent.ACTION_UP:
            if (mPulling && distance >= mPullDistance) {
                setRefreshing(false);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh(this);
                }
                return true;
            }
            // Too short a pull: back to rest.
            if (mPulling) {
                mPulling = false;
                mHeaderText.setVisibility(View.GONE);
                return true;
            }
            return false;
        case MotionEvent.ACTION_CANCEL:
            if (mPulling && !mRefreshing) {
                mHeaderText.setVisibility(View.GONE);
            }
            mPulling = false;
            return true;
        }
        return false;
    }
}
