// Stand-in for PtrFrameLayout of the cptr pull-to-refresh library (com.chanven.lib.cptr, com.chanven.lib:cptr),
// which Maven Central does not serve. Only the members the app calls, written from the callers: a
// FrameLayout whose content can be pulled down; a pull past the threshold calls the PtrHandler's
// onRefreshBegin, and refreshComplete() puts the content back.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {

    /** Content moves by this share of the finger's travel. */
    private static final float RESISTANCE = 0.5f;

    private PtrHandler ptrHandler;
    /** true: the refresh starts as soon as the pull passes the threshold; false: when the finger is lifted there. */
    private boolean pullToRefresh = false;
    private boolean refreshing = false;
    private boolean dragging = false;
    private float downY;
    private int offset = 0;
    private final int touchSlop;
    private final int refreshThreshold;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        this.ptrHandler = ptrHandler;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    /** Ends the running refresh and moves the content back to the top. */
    public void refreshComplete() {
        refreshing = false;
        dragging = false;
        moveContent(0);
        onUIReset();
    }

    // ---- load more: a list content scrolled to its last row asks the listener for the next page

    private boolean loadMoreEnable = false;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private com.chanven.lib.cptr.loadmore.OnLoadMoreListener loadMoreListener;

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    public void setOnLoadMoreListener(com.chanven.lib.cptr.loadmore.OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** Ends a load-more; hasMore false stops further ones. */
    public void loadMoreComplete(boolean hasMore) {
        this.hasMore = hasMore;
        loadingMore = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContentView();
        if (content instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) content).setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
                    if (loadMoreEnable && hasMore && !loadingMore && loadMoreListener != null && total > 0
                            && first + visible >= total && view.canScrollVertically(-1)) {
                        loadingMore = true;
                        loadMoreListener.loadMore();
                    }
                }
            });
        }
    }

    /** The view the user pulls: the last child that is not the header. */
    protected View getContentView() {
        View header = getHeaderView();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != header) {
                return child;
            }
        }
        return null;
    }

    /** The header shown above the content while pulling; none here (see PtrClassicFrameLayout). */
    protected View getHeaderView() {
        return null;
    }

    /** Called as the pull moves: offset is the content's distance from the top, threshold the distance that refreshes. */
    protected void onUIPositionChange(int offset, int threshold, boolean refreshing) {
    }

    protected void onUIReset() {
    }

    private boolean canPull() {
        return !refreshing && ptrHandler != null && ptrHandler.checkCanDoRefresh(this, getContentView(), getHeaderView());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                    downY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                    downY = ev.getY();
                }
                if (dragging) {
                    moveContent(Math.max(0, (int) ((ev.getY() - downY) * RESISTANCE)));
                    if (pullToRefresh && offset >= refreshThreshold) {
                        dragging = false;
                        startRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= refreshThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else if (!refreshing) {
                        moveContent(0);
                        onUIReset();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        moveContent(refreshThreshold);
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    private void moveContent(int newOffset) {
        offset = newOffset;
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(offset);
        }
        onUIPositionChange(offset, refreshThreshold, refreshing);
    }
}
