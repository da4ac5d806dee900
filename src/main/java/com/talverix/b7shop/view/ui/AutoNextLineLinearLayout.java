/*
 * onMeasure measures every child with its margins, then runs arrange without placing anything to
 * get the total height. onLayout runs arrange again to place the children. Both passes use the
 * same wrapping rule, so the positions match the measured height, and each pass resets line.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Flow layout: children are placed left to right and wrap into a new line at the right edge.
 */
public class AutoNextLineLinearLayout extends LinearLayout {

    private final int gap;
    private int line;

    public AutoNextLineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is 8 dp, both between children on a line and between lines; at density 2 this is
        // 16 px.
        gap = (int) (8 * getResources().getDisplayMetrics().density);
    }

    /**
     * The number of lines, known once the layout has been measured.
     */
    public int getLine() {
        return line;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width always takes the spec size, while height comes from arrange and is limited by the
        // height spec.
        setMeasuredDimension(width, resolveSize(arrange(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }

    /**
     * Counts the lines for the given width and, if asked, lays the children out; returns the height.
     */
    private int arrange(int width, boolean layout) {
        int left = getPaddingLeft();
        int right = width - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            if (line == 0 || (x > left && x + childWidth > right)) {
                // There is no gap above the first line; each later line starts below the previous
                // line's tallest child plus the gap.
                y += line == 0 ? 0 : lineHeight + gap;
                x = left;
                lineHeight = 0;
                line++;
            }
            if (layout) {
                child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(),
                        y + lp.topMargin + child.getMeasuredHeight());
            }
            // The gap follows every child, even the last on a line, which only affects the wrap
            // test.
            x += childWidth + gap;
            lineHeight = Math.max(lineHeight, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
        }
        // With no visible children, line stays 0 and the height is just the vertical padding.
        return y + lineHeight + getPaddingBottom();
    }
}
