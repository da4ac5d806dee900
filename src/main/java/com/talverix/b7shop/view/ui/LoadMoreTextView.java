/*
 * Footer label for a swipe-to-load-more gesture in the swipetoloadlayout library: the library's
 * trigger callbacks switch the text between empty, a "load more" prompt on release, a loading
 * message and a completion message. Swipe distance is ignored, so the text changes only at these
 * stage callbacks.
 */
package com.talverix.b7shop.view.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeLoadMoreTrigger;
import com.aspsine.swipetoloadlayout.SwipeTrigger;
import com.talverix.b7shop.R;

public class LoadMoreTextView extends TextView implements SwipeLoadMoreTrigger, SwipeTrigger {

    public LoadMoreTextView(final Context context) {
        super(context);
    }

    public LoadMoreTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public LoadMoreTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadMoreTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLoadMore() {
        setText(R.string.common_view_loading);
    }

    /**
     * Cleared both when a gesture starts and on reset, so no stale label shows between loads.
     */
    @Override
    public void onPrepare() {
        setText("");
    }

    @Override
    public void onSwipe(int y, boolean isComplete) {

    }

    @Override
    public void onRelease() {
        setText(R.string.common_load_more);
    }

    @Override
    public void complete() {
        setText(R.string.common_load_complete);
    }

    @Override
    public void onReset() {
        setText("");
    }
}
