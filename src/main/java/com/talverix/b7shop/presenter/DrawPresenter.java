/*
 * Loads the paged withdrawal list for MineDrawActivity. The inherited pageOffset is both the
 * offset sent with each request and the count of rows already loaded: refresh resets it to 0 and
 * each non-empty page adds its size, so repeated loadDraws calls fetch consecutive pages. Each row
 * is copied into a map of four fields in drawList, which is handed back to the activity's adapter
 * after every change. The refresh layout's background marks an empty list or a failed load, and
 * every reply first ends both the dialog and the pull-to-refresh spinner.
 */
package com.talverix.b7shop.presenter;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.MineDrawActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawPresenter extends BasePresenter {
    private SwipeToLoadLayout refreshLayout;
    /**
     * Holds every page loaded since the last refresh; it is cleared only for the first page or
     * when showing the no-wifi state.
     */
    private List<Map<String, Object>> drawList;
    private MineDrawActivity activity;

    public DrawPresenter(MineDrawActivity activity) {
        this.activity = activity;
        initList();
        initViews();
    }

    private void initList() { drawList = new ArrayList<>(); }

    private void initViews() {
        loadingDialog = activity.getLoadingDialog();
        refreshLayout = (SwipeToLoadLayout) activity.findViewById(R.id.stl_layout);
    }

    public void refresh() {
        // Starting again from offset 0 makes onDrawsLoaded replace the list instead of appending.
        pageOffset = 0;
        loadDraws();
    }

    /**
     * Sends the current pageOffset, so calling this without refresh continues after the last
     * loaded row.
     */
    public void loadDraws() {
        apiClient.getDrawList(pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onDrawsLoaded(response);
            }
            @Override
            public void onFailure(JsonObject response) {
                onLoadError(response);
            }
        });
    }

    private void onDrawsLoaded(JsonObject response) {
        stopRefreshing();
        // The first page replaces whatever was loaded before.
        if (pageOffset == 0) {
            drawList.clear();
        }

        JsonArray array = response.getJsonArray("data");

        if (ObjectUtils.isEmpty(array)) {
            // Only an empty first page means the list itself is empty; an empty later page keeps
            // the rows already shown.
            if (pageOffset == 0) {
                activity.getAdapter().setData(drawList);
                refreshLayout.setBackgroundResource(R.drawable.layout_bg_no_draw);
            }

            // Called for any empty page so the list stops asking for more.
            activity.getRecyclerView().showNoMoreData();
        } else {
            refreshLayout.setBackgroundResource(R.color.app_base_color);
            int count = array.size();
            // Advances by the rows received: offset 0 with 20 rows makes the next request start at
            // 20.
            pageOffset += count;

            for (int i = 0; i < count; i++) {
                Map<String, Object> valueMap = new HashMap<>();
                JsonObject map = array.get(i);
                valueMap.put("shop_draw_sid", map.get("shop_draw_sid"));
                valueMap.put("draw_price", map.get("draw_price"));
                valueMap.put("state_tag", map.get("state_tag"));
                // create_time is passed through AppUtils.stripDecimalSuffix; the other three
                // fields are stored as the raw JSON values.
                valueMap.put("create_time", AppUtils.stripDecimalSuffix(map.getString("create_time")));
                drawList.add(valueMap);
            }

            // The whole accumulated list is handed to the adapter each time, not just the new
            // page.
            activity.getAdapter().setData(drawList);
        }
    }

    private void onLoadError(JsonObject response) {
        stopRefreshing();

        // Only an empty failure response clears the list; other failures keep the rows already
        // shown.
        if (ObjectUtils.isEmpty(response)) {
            showNoWifi();
        }
    }

    private void showNoWifi() {
        drawList.clear();
        activity.getAdapter().setData(drawList);
        refreshLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
    }

    private void stopRefreshing() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // The spinner is stopped only if running, so a load started without a pull gesture leaves
        // the layout untouched.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
