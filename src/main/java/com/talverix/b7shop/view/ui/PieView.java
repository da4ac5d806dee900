/*
 * setItems swaps the list and requests a redraw. onDraw fits the largest circle into the padded
 * area and draws one filled wedge per tier with a positive percent.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talverix.b7shop.model.PriceTier;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart: one slice per PriceTier, clockwise from twelve o'clock, each sized by its percent.
 */
public class PieView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<PriceTier> items = new ArrayList<>();

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the caller's list itself, so later edits to it show only after the next redraw.
     */
    public void setItems(List<PriceTier> items) {
        this.items = items;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side inside the padding; e.g. 200×120 with no padding
        // gives radius 60 centred at (100, 60).
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Canvas angles start at three o'clock and grow clockwise, so -90 starts at the top.
        float startAngle = -90;
        for (PriceTier item : items) {
            // All-zero amounts give NaN shares, which draw nothing.
            if (item.getPercent() > 0) {
                // Percent to degrees: 25 gives 90°. Percents summing to 100 close the circle, and
                // a smaller sum leaves a gap.
                float sweepAngle = (float) (item.getPercent() * 3.6);
                paint.setColor(item.getColor());
                canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
                startAngle += sweepAngle;
            }
        }
    }
}
