/*
 * Checks when RefreshRecyclerView calls its load-more listener. A 100-pixel-tall view over ten
 * 30-pixel rows, 300 pixels of content, asks once on reaching the end. It does not ask again while
 * that load runs, asks again after notifyDataChanged, and never asks after showNoMoreData or
 * setLoadMoreEnable(false). Each call adds one to asked.
 */
package com.talverix.b7shop.view.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshRecyclerViewTest {

    /**
     * A field rather than a local, so the anonymous listener can increment it.
     */
    private int asked;

    @Test
    public void asksForMoreOnlyAtTheEndWhenEnabledAndNotLoading() {
        RefreshRecyclerView list = new RefreshRecyclerView(RuntimeEnvironment.getApplication(), null);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 30));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        list.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked++;
            }
        });
        // Rows only exist once the list has a size; layOut gives it 100 by 100 pixels.
        layOut(list);
        list.setLoadMoreEnable(true);
        // Only 100 of the 200 scrollable pixels are used, so the last row is not shown yet.
        list.scrollBy(0, 100);
        assertEquals("not at the end yet", 0, asked);
        // Scrolling by 1000 stops at the end, 200 pixels down.
        list.scrollBy(0, 1000);
        assertEquals(1, asked);
        // Leaving the end and coming back would ask again if the load had ended.
        scrollAwayAndBack(list);
        assertEquals("still loading", 1, asked);

        list.notifyDataChanged();
        layOut(list);
        scrollAwayAndBack(list);
        // notifyDataChanged ends the load, so returning to the end asks again.
        assertEquals(2, asked);
        list.showNoMoreData();
        scrollAwayAndBack(list);
        assertEquals("no more data", 2, asked);

        list.notifyDataChanged();
        layOut(list);
        list.setLoadMoreEnable(false);
        scrollAwayAndBack(list);
        assertEquals("disabled", 2, asked);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
    }

    /**
     * Moves two rows (60 pixels) up and back to the end, so the last row is reached afresh.
     */
    private static void scrollAwayAndBack(RecyclerView list) {
        list.scrollBy(0, -60);
        list.scrollBy(0, 60);
    }
}
