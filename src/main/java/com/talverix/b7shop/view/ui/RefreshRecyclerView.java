/*
 * Scrolling down or coming to rest runs checkLoadMore, which calls the listener once the last
 * adapter item is visible. Three flags gate it. loadMoreEnable is off until set. loading is set
 * before the listener runs and cleared by notifyDataChanged or showNoMoreData. noMoreData is set
 * by showNoMoreData and cleared by notifyDataChanged.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * RecyclerView that asks its listener for the next page when scrolled to its last item. A request
 * stays open until notifyDataChanged or showNoMoreData; after showNoMoreData it asks no more until
 * the next notifyDataChanged.
 */
public class RefreshRecyclerView extends RecyclerView {

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadMoreEnable;
    private boolean loading;
    private boolean noMoreData;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMoreEnable(boolean loadMoreEnable) {
        this.loadMoreEnable = loadMoreEnable;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Redraws every row (the adapters never notify themselves) and ends the loading state.
     */
    public void notifyDataChanged() {
        loading = false;
        noMoreData = false;
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Tells the user only when a load-more asked for this page; an empty first page has its own
     * background.
     */
    public void showNoMoreData() {
        if (loading) {
            // loading is still true only when this answers a load-more request.
            Toast.makeText(getContext(), "没有更多数据", Toast.LENGTH_SHORT).show();
        }
        loading = false;
        noMoreData = true;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Only downward scrolls, towards the end of the list, can trigger a request.
        if (dy > 0) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Also checks when scrolling stops, which catches an end reached without a further
        // downward onScrolled.
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    private void checkLoadMore() {
        Adapter adapter = getAdapter();
        if (!loadMoreEnable || loading || noMoreData || onLoadMoreListener == null || adapter == null
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        // Example: with 20 items, last visible index 19 triggers and 18 does not; an empty adapter
        // never triggers.
        if (adapter.getItemCount() > 0 && last == adapter.getItemCount() - 1) {
            // Set before the call so a re-check during or after onLoadMore cannot send a second
            // request for the same page.
            loading = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
