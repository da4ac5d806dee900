/*
 * Checks that AutoNextLineLinearLayout wraps a child onto a new line when it would pass the right
 * edge. Four 90 by 40 pixel children go into a width of exactly three children plus two 8 dp gaps,
 * so the third still fits on line one at left 2 × (90 + gap). The fourth starts line two at left 0
 * and top 40 + gap, and the measured height is two rows plus one gap.
 */
package com.talverix.b7shop.view.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoNextLineLinearLayoutTest {

    @Test
    public void wrapsChildrenIntoANewLineAtTheEdge() {
        AutoNextLineLinearLayout layout = new AutoNextLineLinearLayout(RuntimeEnvironment.getApplication(), null);
        // The expected gap is 8 dp in pixels, the spacing the assertions take both across and
        // down.
        int gap = (int) (8 * layout.getResources().getDisplayMetrics().density);
        for (int i = 0; i < 4; i++) {
            View chip = new View(layout.getContext());
            chip.setLayoutParams(new LinearLayout.LayoutParams(90, 40));
            layout.addView(chip);
        }
        int width = 3 * 90 + 2 * gap;
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, width, layout.getMeasuredHeight());

        assertEquals(2, layout.getLine());
        assertEquals(0, layout.getChildAt(2).getTop());
        assertEquals(2 * (90 + gap), layout.getChildAt(2).getLeft());
        assertEquals(0, layout.getChildAt(3).getLeft());
        assertEquals(40 + gap, layout.getChildAt(3).getTop());
        assertEquals(80 + gap, layout.getMeasuredHeight());
    }
}
