/*
 * Drives the income list screen of GeneralIncomeActivity by requesting pages of account records
 * for an optional date range and filling or extending the activity's adapter. Every request goes
 * through loadOrders, which stores the range in startDate and endDate, and its callbacks settle
 * the loading indicators and the inherited pageOffset. pageOffset is 0 for a fresh list and grows
 * by the row count of each page, so reload fetches the next page while resetAndReload and the date
 * filter start over. Empty, filtered-empty and no-network states are shown by swapping the swipe
 * layout's background.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.view.View;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.PairCallback;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.FinishedOrderActivity;
import com.talverix.b7shop.view.GeneralIncomeActivity;
import com.talverix.b7shop.view.ui.DatePickerPopup;

public class GeneralIncomePresenter extends BasePresenter {

    private GeneralIncomeActivity activity;
    private SwipeToLoadLayout swipeLayout;
    private String startDate = "";
    private String endDate = "";
    private View parentView;
    /**
     * Receives the two dates picked in the popup and restarts paging at 0, so the result replaces
     * the list instead of appending to it, and those dates become the stored range.
     */
    private PairCallback dateFilterListener = new PairCallback() {
        @Override
        public void apply(String param1, String param2) {
            if (loadingDialog != null)
                loadingDialog.show();
            pageOffset = 0;
            loadOrders(param1, param2);
        }
    };

    public GeneralIncomePresenter(GeneralIncomeActivity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        loadingDialog = activity.getLoadingDialog();
        parentView = activity.findViewById(R.id.parent_view);
        swipeLayout = (SwipeToLoadLayout) activity.findViewById(R.id.sll_layout);
    }

    /**
     * Keeps the current pageOffset, so after a first page of 20 rows this requests offset 20 and
     * the rows are appended.
     */
    public void reload() {
        loadOrders(startDate, endDate);
    }

    public void resetAndReload() {
        pageOffset = 0;
        startDate = "";
        endDate = "";
        loadOrders(startDate, endDate);
    }

    /**
     * args must hold at least two values, start then end, or the indexing throws
     * ArrayIndexOutOfBoundsException. The range is stored before the request so reload and
     * updateEmptyBackground see it.
     */
    public void loadOrders(String... args) {
        startDate = args[0];
        endDate = args[1];
        apiClient.getAccountList0(args[0], args[1], pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                onLoadSuccess(result);
            }

            @Override
            public void onFailure(JsonObject error) {
                onLoadFailure(error);
            }
        });
    }

    public void openFinishedOrder(String date, String count, String shopPrice) {
        Intent i = new Intent(activity, FinishedOrderActivity.class);
        i.putExtra("finish_date", date);
        i.putExtra("order_count", count);
        i.putExtra("shop_price", shopPrice);
        activity.startActivity(i);
    }

    private void onLoadFailure(JsonObject error) {
        hideLoading();
        // Only an empty error object is treated as no network; a non-empty error just clears the
        // indicators and leaves the list as it was.
        if (ObjectUtils.isEmpty(error)) {
            showNoWifi();
        }
    }

    private void onLoadSuccess(JsonObject result) {
        hideLoading();
        JsonArray donedOrders = result.getJsonArray("data");
        // Reset to the plain colour first, because updateEmptyBackground may replace it when the
        // first page is empty.
        swipeLayout.setBackgroundResource(R.color.app_base_color);
        if (donedOrders == null) {
            donedOrders = new JsonArray();
        }
        if (pageOffset == 0) {
            activity.getAdapter().setData(donedOrders);
            if (ObjectUtils.isEmpty(donedOrders)) {
                updateEmptyBackground();
            }
        } else {
            activity.getAdapter().appendRecords(donedOrders);
        }
        // An empty later page leaves the offset as it was, e.g. 20 + 0 stays 20.
        pageOffset += donedOrders.size();
    }

    /**
     * 无数据时, 根据是否按日期筛选切换不同的背景
     */
    private void updateEmptyBackground() {
        if (ObjectUtils.isEmpty(startDate) && ObjectUtils.isEmpty(endDate)) {
            swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_order);
        } else {
            swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_result);
        }
    }

    private void showNoWifi() {
        activity.getAdapter().setData(null);
        swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
    }

    /**
     * A load may be running under the dialog or under pull-to-refresh, so each indicator is
     * cleared only if it is active.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    public void showFilterPopup() {
        DatePickerPopup popup = new DatePickerPopup(activity);
        popup.onViewClick(parentView);
        popup.setCallback(dateFilterListener);
    }
}
