/*
 * RecyclerView decoration that reserves space after each child and paints a divider there:
 * vertical lines right of items when orientation is 1, horizontal lines below them when it is 0.
 * Every constructor goes through the two-argument one, which validates orientation and loads the
 * theme's listDivider drawable. The other constructors then replace that drawable with a resource,
 * or add a solid-colour Paint and a custom thickness. Drawing uses whatever is set, so the
 * drawable and the paint can both fill the same rectangle.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };
    /**
     * Theme listDivider by default; when null, only dividerPaint draws anything.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Thickness in pixels for both the reserved offset and the painted line; 2 unless a
     * constructor overrides it.
     */
    private int dividerHeight;
    private Paint dividerPaint;

    /**
     * The thickness becomes the drawable's intrinsic height, which is -1 for drawables with no
     * intrinsic size.
     */
    public DividerItemDecoration(Context context, int orientation, int drawableId) {
        this(context, orientation);
        divider = ContextCompat.getDrawable(context, drawableId);
        this.dividerHeight = divider.getIntrinsicHeight();
    }

    public DividerItemDecoration(Context context, int orientation) {
        dividerHeight = 2;
        // Only 0 and 1 are accepted; any other value throws IllegalArgumentException.
        if(orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u53C2\u6570\uFF01");
        } else {
            this.orientation = orientation;
            // The styled attributes must be recycled once read, so the drawable is taken out
            // first.
            TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves dividerHeight right of every item for vertical lines (1), below it otherwise.
        outRect.set(0, 0, orientation == 1 ? dividerHeight : 0, orientation == 1 ? 0 : dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if(orientation == 1) {
            drawVerticalLines(c, parent);
        } else {
            drawHorizontalLines(c, parent);
        }

    }

    /**
     * Each line spans the parent width inside its padding and starts below the child's bottom
     * margin: child bottom 200, margin 8 and height 2 give top 208 and bottom 210. Only attached
     * children are visited, and the last visible one also gets a line.
     */
    private void drawHorizontalLines(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerHeight;
            if(divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if(dividerPaint != null) {
                c.drawRect((float)left, (float)top, (float)right, (float)bottom, dividerPaint);
            }
        }

    }

    /**
     * Mirror of the horizontal case: each line spans the padded height and starts right of the
     * child's right margin, dividerHeight wide.
     */
    private void drawVerticalLines(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + dividerHeight;
            if(divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if(dividerPaint != null) {
                c.drawRect((float)left, (float)top, (float)right, (float)bottom, dividerPaint);
            }
        }

    }

    /**
     * Keeps the theme drawable and adds a filled anti-aliased paint of the given colour, with the
     * thickness in pixels.
     */
    public DividerItemDecoration(Context context, int orientation, int dividerHeight, int color) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.FILL);
    }
}
