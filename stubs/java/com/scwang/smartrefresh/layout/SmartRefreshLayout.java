/*
 * Stand-in for the SmartRefreshLayout pull-to-refresh container
 * (com.scwang.smartrefresh.layout.SmartRefreshLayout). No registry serves that library. A
 * FrameLayout whose first child is the content (e.g. an EasyRecyclerView). Pulling the content down
 * while it is at its top, by at least 64dp of travel, starts a refresh; pulling it up while it is at
 * its end starts a load of more items. The content stays pulled aside while the refresh or load
 * runs, and goes back when the app calls finishRefresh or finishLoadMore. autoRefresh starts a
 * refresh without a gesture. Each start calls the matching listener.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    /** The content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int state = STATE_IDLE;
    private float initialY;
    /** 1 while pulling down, -1 while pulling up, 0 when not dragging. */
    private int dragDirection;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (state != STATE_IDLE) {
            return false;
        }
        startRefresh();
        return true;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        if (state == STATE_REFRESHING) {
            state = STATE_IDLE;
            moveContentTo(0);
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        if (state == STATE_LOADING) {
            state = STATE_IDLE;
            moveContentTo(0);
        }
        return this;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void startRefresh() {
        state = STATE_REFRESHING;
        moveContentTo(triggerDistance);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        state = STATE_LOADING;
        moveContentTo(-triggerDistance);
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    private void moveContentTo(float translationY) {
        View content = content();
        if (content != null) {
            content.animate().translationY(translationY).setDuration(200).start();
        }
    }

    /**
     * Starts a drag when the finger has moved past the touch slop towards a side the content cannot
     * scroll to any more and a listener waits for that side.
     */
    private boolean startDragIfPulled(float y) {
        View content = content();
        if (state != STATE_IDLE || content == null || !isEnabled()) {
            return false;
        }
        float dy = y - initialY;
        if (dy > touchSlop && refreshListener != null && !content.canScrollVertically(-1)) {
            dragDirection = 1;
            initialY += touchSlop;
            return true;
        }
        if (dy < -touchSlop && loadMoreListener != null && !content.canScrollVertically(1)) {
            dragDirection = -1;
            initialY -= touchSlop;
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    startDragIfPulled(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null || state != STATE_IDLE) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0 && !startDragIfPulled(ev.getY())) {
                    return true;
                }
                float offset = (ev.getY() - initialY) * DRAG_RATE;
                content.setTranslationY(dragDirection > 0 ? Math.max(0, offset) : Math.min(0, offset));
                return true;
            case MotionEvent.ACTION_UP:
                float pulled = content.getTranslationY() * dragDirection;
                int direction = dragDirection;
                dragDirection = 0;
                if (direction > 0 && pulled >= triggerDistance) {
                    startRefresh();
                } else if (direction < 0 && pulled >= triggerDistance) {
                    startLoadMore();
                } else {
                    moveContentTo(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                moveContentTo(0);
                return true;
        }
        return true;
    }
}
