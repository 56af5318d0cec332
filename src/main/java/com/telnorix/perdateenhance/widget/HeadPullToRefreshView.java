/*
 * Places a scrollable content child between a header added at construction and a footer added
 * after inflation, and turns drags at the content's edges into a pull-to-refresh gesture.
 * onInterceptTouchEvent records where the touch began and asks checkPullDirection whether the
 * content already sits at its top or bottom. If it does, later moves go to onTouchEvent, which
 * shifts the header's topMargin by part of each finger step and updates the hint, arrow and time
 * text. On release, a topMargin of zero or more pins the header open and calls the header
 * listener; anything less hides it again. The caller ends a refresh with onHeaderRefreshComplete
 * or resetHeader, since checkPullDirection refuses new pulls while either state is refreshing.
 */
package com.telnorix.perdateenhance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.TimeFormatUtils;

/**
 * 下拉刷新布局：在内容视图（AdapterView或ScrollView）上方添加header，下方添加footer。
 * 下拉时移动header，松开后根据header的topMargin决定是否开始刷新。
 */
public class HeadPullToRefreshView extends LinearLayout {
    /**
     * Values for pullDirection, set by checkPullDirection and read by onTouchEvent and moveHeader.
     */
    private static final int PULL_UP_DIRECTION = 0;
    private static final int PULL_DOWN_DIRECTION = 1;

    /**
     * Values for headerState and footerState; both fields start at 0, which matches none of these
     * until the first update.
     */
    private static final int STATE_PULL_TO_REFRESH = 2;
    private static final int STATE_RELEASE_TO_REFRESH = 3;
    private static final int STATE_REFRESHING = 4;


    private static final String TAG = "HeadPullToRefreshView";
    private View headerView;
    private View footerView;

    private ProgressBar headerProgress;
    private ProgressBar footerProgress;

    private ImageView headerArrow;
    private ImageView footerArrow;

    private TextView headerHintText;
    private TextView footerHintText;
    private TextView headerTimeText;
    private AdapterView<?> adapterView;
    private ScrollView scrollView;

    /**
     * Both arrows share these: flip turns an arrow to -180 degrees and fillAfter holds it there,
     * while reverse brings it back to 0.
     */
    private RotateAnimation flipAnimation;
    private RotateAnimation reverseFlipAnimation;

    private LayoutInflater inflater;

    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    private int headerState;
    private int footerState;
    private int pullDirection;

    /**
     * Measured once before layout; -headerHeight is the hidden topMargin, and the sum with
     * footerHeight is the footer threshold.
     */
    private int headerHeight;
    private int footerHeight;

    /**
     * Raw screen Y, set on DOWN in onInterceptTouchEvent and moved forward after each MOVE in
     * onTouchEvent.
     */
    private int lastTouchY;//上次接收到的垂直坐标
    /**
     * While true, onTouchEvent skips all handling and reports every event as consumed.
     */
    private boolean touchLocked;

    public HeadPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeadPullToRefreshView(Context context) {
        super(context);
        init();
    }

    /**
     * The header is added here in the constructor, before any XML children are attached, so it
     * becomes child 0.
     */
    private void init() {
        flipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);

        reverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);

        inflater = LayoutInflater.from(getContext());
        initHeader();
    }

    private void initHeader() {
        headerView = inflater.inflate(R.layout.refresh_top_item, this, false);
        headerArrow = (ImageView) headerView
                .findViewById(R.id.indicator);//下拉的箭头图标
        headerHintText = (TextView) headerView
                .findViewById(R.id.refresh_hint);
        headerTimeText = (TextView) headerView
                .findViewById(R.id.refresh_time);
        headerProgress = (ProgressBar) headerView
                .findViewById(R.id.progress);

        // The header is not laid out yet, so it is measured by hand to get its height in advance.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();

        // The fixed height means topMargin alone decides how much shows: 0 shows all of it.
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, headerHeight);

        // 设置topMargin的值为负的header View高度,即将其隐藏在最上方
        params.topMargin = -headerHeight;

        addView(headerView, params);
    }


    /**
     * Runs from onFinishInflate, after the XML children exist, so the footer becomes the last
     * child; it starts GONE but is still measured.
     */
    private void initFooter() {
        footerView = inflater.inflate(R.layout.refresh_footer, this, false);
        footerView.setVisibility(View.GONE);
        footerArrow = (ImageView) footerView
                .findViewById(R.id.pull_to_load_image);
        footerHintText = (TextView) footerView
                .findViewById(R.id.pull_to_load_text);
        footerProgress = (ProgressBar) footerView
                .findViewById(R.id.pull_to_load_progress);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                footerHeight);
        addView(footerView, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer must exist before findContentView, which expects at least header, content and
        // footer.
        initFooter();
        findContentView();//寻找子view,将AdapterView和ScrollView保存到private变量中备用
    }

    /**
     * Scans every child except the last and keeps any AdapterView or ScrollView it finds; when
     * several match, the later one wins. Fewer than three children, or no match, throws
     * IllegalArgumentException.
     */
    private void findContentView() {
        int count = getChildCount();
        if (count < 3) {
            throw new IllegalArgumentException(
                    "this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }
        int i;
        for (i = 0; i < count - 1; i++) {
            View view = getChildAt(i);
            if (view instanceof AdapterView<?>) {
                adapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView) {
                scrollView = (ScrollView) view;
            }

        }
        if (adapterView == null && scrollView == null) {
            throw new IllegalArgumentException(
                    "must contain a AdapterView or ScrollView in this layout!");
        }
    }

    /**
     * Measures a detached view: width comes from getChildMeasureSpec against an unconstrained
     * zero-size parent, and height from the layout height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Fallback for a view with no params: full width and wrapped height.
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, params.width);
        int lpHeight = params.height;
        int childHeightSpec;

        // A layout height of 60px gives EXACTLY 60; MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall
        // to UNSPECIFIED, so the view reports its natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // 如果返回true,表示要拦截这个事件,接下来的MotionEvent都会进入这个控件自身的onTouchEvent中,而子类不会在接收到
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastTouchY is not moved forward on MOVE here, so each MOVE is compared with the
                // DOWN point: DOWN at 400 and MOVE at 412 gives +12, a downward drag.
                lastTouchY = (int) e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentTouchY = (int) e.getRawY();
                // 如果可以下拉或者上拉就拦截MOVE事件
                if (checkPullDirection(currentTouchY - lastTouchY)) {
                    return true;
                }
                break;
            default:
                break;
        }
        // 默认不拦截触摸事件
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Starts as true so that a locked view still swallows the event.
        boolean isConsumed = true;
        if (!touchLocked) {
            int currentTouchY = (int) e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The step since the previous event; a positive value means the finger moved
                    // down.
                    int deltaY = currentTouchY - lastTouchY;
                    if (pullDirection == PULL_DOWN_DIRECTION) {
                        // 根据rawY和lastTouchY移动header
                        Log.i(TAG, " pull down!parent view move!");
                        // A 20px finger step moves the header 6px through moveHeader.
                        updateHeaderState(deltaY);
                    } else if (pullDirection == PULL_UP_DIRECTION) {
                        Log.i(TAG, "pull up!parent view move!");
                    }
                    lastTouchY = currentTouchY;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // On release, only the header's current topMargin decides whether the refresh
                    // starts.
                    int topMargin = getHeaderTopMargin();
                    if (pullDirection == PULL_DOWN_DIRECTION) {
                        if (topMargin >= 0) {
                            // 开始刷新
                            startHeaderRefresh();
                        } else {
                            // 还原
                            setHeaderTopMargin(-headerHeight);
                        }
                    } else if (pullDirection == PULL_UP_DIRECTION) {
                        if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                            // 上拉时不做处理
                        }
                    }
                    break;
            }
            // The return value comes from the superclass handler, called after the header has been
            // updated.
            isConsumed = super.onTouchEvent(e);
        }
        return isConsumed;
    }

    /**
     * Sets pullDirection and returns true when deltaY points past an edge the content has reached:
     * down at its top, or up at its bottom. A zero delta never starts a pull.
     */
    private boolean checkPullDirection(int deltaY) {
        boolean isPullStart = false;
        if (headerState != STATE_REFRESHING && footerState != STATE_REFRESHING) {
            if (adapterView != null) {
                if (deltaY > 0) {
                    // An empty AdapterView has no child 0, so no pull is reported.
                    View firstChild = adapterView.getChildAt(0);
                    if (firstChild == null) {
                        return false;
                    }
                    if (adapterView.getFirstVisiblePosition() == 0
                            && firstChild.getTop() == 0) {
                        pullDirection = PULL_DOWN_DIRECTION;
                        return true;
                    }
                    // Allows for top padding by accepting a first item up to 8px from the padding
                    // line: paddingTop 10 and top 4 gives 6, which passes.
                    int top = firstChild.getTop();
                    int padding = adapterView.getPaddingTop();
                    if (adapterView.getFirstVisiblePosition() == 0
                            && Math.abs(top - padding) <= 8) {
                        pullDirection = PULL_DOWN_DIRECTION;
                        return true;
                    }

                } else if (deltaY < 0) {
                    // The bottom counts as reached when the last adapter item is visible and its
                    // view's bottom is within this layout's height.
                    View lastChild = adapterView.getChildAt(adapterView
                            .getChildCount() - 1);
                    if (lastChild == null) {
                        return false;
                    }
                    if (lastChild.getBottom() <= getHeight()
                            && adapterView.getLastVisiblePosition() == adapterView
                            .getCount() - 1) {
                        pullDirection = PULL_UP_DIRECTION;
                        return true;
                    }
                }
            }
            // Reached only when the AdapterView checks did not already return.
            if (scrollView != null) {
                View child = scrollView.getChildAt(0);
                // Top means no vertical scroll. Bottom means the scroll child fits within height
                // plus scrollY: a child of 1500 with height 800 and scrollY 700 gives 1500 <=
                // 1500.
                if (deltaY > 0 && scrollView.getScrollY() == 0) {
                    pullDirection = PULL_DOWN_DIRECTION;
                    isPullStart = true;
                } else if (deltaY < 0
                        && child.getMeasuredHeight() <= getHeight()
                        + scrollView.getScrollY()) {
                    pullDirection = PULL_UP_DIRECTION;
                    isPullStart = true;
                }

            }
        }
        return isPullStart;
    }

    /**
     * Moves the header, then sets hint and arrow from the new topMargin. Reaching 0 or more flips
     * the arrow once, guarded by the state, and shows a TimeFormatUtils time. Falling back between
     * -headerHeight and 0 reverses the arrow only if it had flipped. At exactly -headerHeight
     * nothing changes.
     */
    private void updateHeaderState(int deltaY) {
        int maginTop = moveHeader(deltaY);

        if (maginTop >= 0 && headerState != STATE_RELEASE_TO_REFRESH) {
            headerHintText.setText(R.string.pull_to_refresh_release_label_predate);
            headerTimeText.setVisibility(VISIBLE);
            headerTimeText.setText(TimeFormatUtils.getOneYearAgoDateTime());
            headerArrow.clearAnimation();
            headerArrow.startAnimation(flipAnimation);
            headerState = STATE_RELEASE_TO_REFRESH;

        } else if (maginTop < 0 && maginTop > -headerHeight) {
            if (headerState == STATE_RELEASE_TO_REFRESH) {
                headerArrow.clearAnimation();
                headerArrow.startAnimation(reverseFlipAnimation);
            }
            headerHintText.setText(R.string.pull_to_refresh_pull_label_predate);
            headerState = STATE_PULL_TO_REFRESH;

        }
    }

    /**
     * Footer counterpart driven by the header's topMargin: its magnitude is compared with
     * headerHeight + footerHeight. Below that, the arrow flip and pull hint are redone on each
     * call.
     */
    private void updateFooterState(int deltaY) {
        int topMargin = moveHeader(deltaY);
        if (Math.abs(topMargin) >= headerHeight + footerHeight
                && footerState != STATE_RELEASE_TO_REFRESH) {
            footerHintText
                    .setText(R.string.pull_to_refresh_footer_release_label);
            footerArrow.clearAnimation();
            footerArrow.startAnimation(flipAnimation);
            footerState = STATE_RELEASE_TO_REFRESH;
        } else if (Math.abs(topMargin) < headerHeight + footerHeight) {
            footerArrow.clearAnimation();
            footerArrow.startAnimation(flipAnimation);
            footerHintText.setText(R.string.pull_to_refresh_footer_pull_label);
            footerState = STATE_PULL_TO_REFRESH;
        }
    }

    /**
     * Returns the header's resulting topMargin, or the unchanged value when the move is refused.
     */
    private int moveHeader(int deltaY) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        // 手指移动距离按0.3的比例作用到header上
        float topMargin = params.topMargin + deltaY * 0.3f;
        // 与拉动方向相反移动且header已回到隐藏位置时,不再移动
        if (deltaY > 0 && pullDirection == PULL_UP_DIRECTION
                && Math.abs(params.topMargin) <= headerHeight) {
            return params.topMargin;
        }
        // While pulling down, an upward step is refused once the header is at or past hidden:
        // topMargin -100 with headerHeight 100 stays -100.
        if (deltaY < 0 && pullDirection == PULL_DOWN_DIRECTION
                && Math.abs(params.topMargin) >= headerHeight) {
            return params.topMargin;
        }

        // The cast truncates toward zero: -100 + 15 * 0.3 = -95.5 becomes -95.
        params.topMargin = (int) topMargin;
        headerView.setLayoutParams(params);
        invalidate();

        return params.topMargin;
    }

    /**
     * 开始刷新
     */
    private void startHeaderRefresh() {
        // The state is set before the listener runs, so checkPullDirection already blocks new
        // pulls during the callback.
        headerState = STATE_REFRESHING;
        setHeaderTopMargin(0);
        headerArrow.setVisibility(GONE);
        headerArrow.clearAnimation();
        // The arrow drawable is cleared here; resetHeader restores it from ic_pulltorefresh_arrow.
        headerArrow.setImageDrawable(null);
        headerProgress.setVisibility(VISIBLE);
        headerHintText.setText(R.string.pull_to_refresh_refreshing_label_predate);
        if (headerListener != null) {
            headerListener.onRefresh(this);
        }
    }

    /**
     * Footer counterpart: marks the footer as refreshing, sets the header's topMargin to
     * -(headerHeight + footerHeight), swaps the arrow for progress and calls the footer listener.
     */
    private void startFooterRefresh() {
        footerState = STATE_REFRESHING;
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerArrow.setVisibility(GONE);
        footerArrow.clearAnimation();
        footerArrow.setImageDrawable(null);
        footerProgress.setVisibility(VISIBLE);
        footerHintText
                .setText(R.string.pull_to_refresh_footer_refreshing_label);
        if (footerListener != null) {
            footerListener.onRefresh(this);
        }
    }

    /**
     * 设置header view 的topMargin的值
     *
     * @param topMargin ，为0时说明完全显示,为-headerHeight时说明完全隐藏
     */
    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
        invalidate();
    }

    /**
     * 重置header view 的状态,常用语刷新完成时
     */
    public void resetHeader() {
        // Putting headerState back to pull-to-refresh lets checkPullDirection accept pulls again.
        setHeaderTopMargin(-headerHeight);
        headerArrow.setVisibility(VISIBLE);
        headerArrow.setImageResource(R.drawable.ic_pulltorefresh_arrow);
        headerHintText.setText(R.string.pull_to_refresh_pull_label_predate);
        headerProgress.setVisibility(GONE);
        headerState = STATE_PULL_TO_REFRESH;
    }

    /**
     * 设置上次刷新时间并重置header view
     *
     * @param lastUpdated 上次刷新时间
     */
    public void onHeaderRefreshComplete(CharSequence lastUpdated) {
        // The time text set here is left untouched by resetHeader.
        setLastUpdated(lastUpdated);
        resetHeader();
    }

    public void resetFooter() {
        // Only the state is cleared; the footer's arrow, text and progress keep what
        // startFooterRefresh set.
        footerState = STATE_PULL_TO_REFRESH;
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        // null hides the time line; any other value, even an empty one, shows it.
        if (lastUpdated != null) {
            headerTimeText.setVisibility(View.VISIBLE);
            headerTimeText.setText(lastUpdated);
        } else {
            headerTimeText.setVisibility(View.GONE);
        }
    }

    private int getHeaderTopMargin() {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        return params.topMargin;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener footerListener) {
        this.footerListener = footerListener;
    }


    /**
     * Called for each header refresh that starts, after the header is pinned fully open.
     */
    public interface OnHeaderRefreshListener {
        public void onRefresh(HeadPullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        public void onRefresh(HeadPullToRefreshView view);
    }

}
