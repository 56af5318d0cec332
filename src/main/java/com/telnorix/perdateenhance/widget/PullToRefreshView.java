package com.telnorix.perdateenhance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;

/**
 * Pull-to-refresh layout: a header (refresh_top_item) is added above the content view and a
 * footer (refresh_footer) below it. Pulling down at the top of the content or up at its bottom
 * scrolls the layout to show the header or footer; releasing once it is fully shown calls the
 * listener, and the ...RefreshComplete methods scroll back.
 */
public class PullToRefreshView extends LinearLayout {
    private View headerView;
    private View footerView;
    private int headerHeight;
    private int footerHeight;
    private int lastTouchY;
    private boolean pullDown;
    private boolean refreshing;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    PullToRefreshView(Context context, AttributeSet attrs, boolean withHeader) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The header is added before the XML children, so the content view comes right after it.
        if (withHeader) {
            headerView = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, this, false);
            headerView.measure(0, 0);
            headerHeight = headerView.getMeasuredHeight();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
            params.topMargin = -headerHeight;
            addView(headerView, params);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
        footerView.measure(0, 0);
        footerHeight = footerView.getMeasuredHeight();
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
    }

    /**
     * Starts a pull when the content cannot scroll further in the finger's direction.
     */
    private boolean startPull(int deltaY) {
        View content = getChildAt(headerView == null ? 0 : 1);
        if (refreshing) {
            return false;
        }
        if (deltaY > 0 && headerView != null && !content.canScrollVertically(-1)) {
            pullDown = true;
            return true;
        }
        if (deltaY < 0 && !content.canScrollVertically(1)) {
            pullDown = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int y = (int) e.getRawY();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = y;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            return startPull(y - lastTouchY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int y = (int) e.getRawY();
        // While refreshing the header or footer stays put until ...RefreshComplete is called.
        if (refreshing) {
            return true;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() != 0 || startPull(y - lastTouchY)) {
                    // The layout follows the finger at half speed and never crosses to the other side.
                    int scrollY = getScrollY() - (y - lastTouchY) / 2;
                    scrollTo(0, pullDown ? Math.min(scrollY, 0) : Math.max(scrollY, 0));
                    if (pullDown) {
                        setText(headerView, R.id.refresh_hint, -getScrollY() >= headerHeight
                                ? R.string.pull_to_refresh_release_label_predate : R.string.pull_to_refresh_pull_label_predate);
                    } else {
                        setText(footerView, R.id.pull_to_load_text, getScrollY() >= footerHeight
                                ? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
                    }
                    // Keep the odd pixel that the halving dropped so slow pulls still add up.
                    lastTouchY = y - (y - lastTouchY) % 2;
                } else {
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullDown && -getScrollY() >= headerHeight) {
                    startRefresh(true);
                } else if (!pullDown && getScrollY() >= footerHeight) {
                    startRefresh(false);
                } else {
                    scrollTo(0, 0);
                }
                break;
        }
        return true;
    }

    private void startRefresh(boolean header) {
        refreshing = true;
        if (header) {
            scrollTo(0, -headerHeight);
            showProgress(headerView, R.id.indicator, R.id.progress, true);
            setText(headerView, R.id.refresh_hint, R.string.pull_to_refresh_refreshing_label_predate);
            if (headerListener != null) {
                headerListener.onHeaderRefresh(this);
            }
        } else {
            scrollTo(0, footerHeight);
            showProgress(footerView, R.id.pull_to_load_image, R.id.pull_to_load_progress, true);
            setText(footerView, R.id.pull_to_load_text, R.string.pull_to_refresh_footer_refreshing_label);
            if (footerListener != null) {
                footerListener.onFooterRefresh(this);
            }
        }
    }

    private static void setText(View parent, int textId, int stringId) {
        ((TextView) parent.findViewById(textId)).setText(stringId);
    }

    private static void showProgress(View parent, int arrowId, int progressId, boolean show) {
        parent.findViewById(arrowId).setVisibility(show ? GONE : VISIBLE);
        parent.findViewById(progressId).setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Ends a header refresh: hides the header again.
     */
    public void onHeaderRefreshComplete() {
        if (headerView != null) {
            showProgress(headerView, R.id.indicator, R.id.progress, false);
            setText(headerView, R.id.refresh_hint, R.string.pull_to_refresh_pull_label_predate);
        }
        refreshing = false;
        scrollTo(0, 0);
    }

    /**
     * Ends a footer refresh: hides the footer again.
     */
    public void onFooterRefreshComplete() {
        showProgress(footerView, R.id.pull_to_load_image, R.id.pull_to_load_progress, false);
        setText(footerView, R.id.pull_to_load_text, R.string.pull_to_refresh_footer_pull_label);
        refreshing = false;
        scrollTo(0, 0);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener footerListener) {
        this.footerListener = footerListener;
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    /** Another name for OnHeaderRefreshListener. */
    public interface HeaderRefreshListener extends OnHeaderRefreshListener {
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /** Another name for OnFooterRefreshListener. */
    public interface FooterRefreshListener extends OnFooterRefreshListener {
    }
}
