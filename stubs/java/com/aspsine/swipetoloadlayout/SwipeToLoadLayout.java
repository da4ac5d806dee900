// Stand-in for Aspsine's SwipeToLoadLayout (not served by any registry): pull the content view
// (child id swipe_target, else the first child) down from its top to refresh.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Only pull-down refresh is imitated: this stub has no header or footer view and no load-more,
 * unlike the SwipeToLoadLayout library, which also loads more when the content is pulled up at its
 * bottom.
 */
public class SwipeToLoadLayout extends FrameLayout {
    private final int touchSlop;
    private final float threshold;
    private View target;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        target = id == 0 ? null : findViewById(id);
        if (target == null && getChildCount() > 0) {
            target = getChildAt(0);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starting a refresh calls the listener's onRefresh(). */
    public void setRefreshing(boolean refreshing) {
        boolean start = refreshing && !this.refreshing;
        this.refreshing = refreshing;
        if (start && onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    private boolean canPull() {
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && canPull() && ev.getY() - downY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        float dy = Math.max(0, ev.getY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                target.setTranslationY(dy / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                target.setTranslationY(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy > threshold) {
                    setRefreshing(true);
                }
                break;
        }
        return true;
    }
}
