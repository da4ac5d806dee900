/*
 * Swipe row of exactly two children: onLayout places the content over the full row and the menu
 * just past its right edge. The view's horizontal scroll, kept between 0 and the menu width,
 * slides both left to reveal the menu. onInterceptTouchEvent takes the gesture once the finger
 * moves past the touch slop. onTouchEvent then follows the finger and settles on release.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * List row whose first child is the content and whose second child, the menu (a delete button),
 * lies to the right of it and is revealed by swiping the row to the left.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void closeMenu() {
        // Jumps straight to closed, with no animation.
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        // The menu is forced to the content's height so it fills the row beside it.
        measureChild(getChildAt(1), widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View menu = getChildAt(1);
        getChildAt(0).layout(0, 0, r - l, b - t);
        menu.layout(r - l, 0, r - l + menu.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            lastX = event.getX();
            // Once the row has claimed the gesture, the parent list cannot take it for scrolling.
            // lastX restarts here so the row does not jump by the slop distance.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int menuWidth = getChildAt(1).getMeasuredWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises the scroll. Example: scroll 0, lastX 200, finger
                // at 170 gives 30, then clamped to 0..menuWidth.
                int x = (int) (getScrollX() + lastX - event.getX());
                scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                lastX = event.getX();
                break;
            // Example with a 120 px menu: a release at scroll 70 opens fully, and one at 60 or
            // less closes.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settles open or closed, whichever is nearer.
                scrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
                break;
        }
        // Always true, so when no child takes the down event the row receives the whole gesture
        // itself.
        return true;
    }
}
