/*
 * Loads paged account lists of three kinds into the activity's list and switches between the list,
 * empty and no-network views. loadByType resets pageOffset to 0 before fetching; reloadByType
 * fetches from the current offset. Type 2 maps to getAccountList2, 3 to getAccountList3, 4 to
 * getAccountList4, and any other value to getAccountList2. Every fetch ends in onLoaded or
 * onLoadFailed, which hide loading, append rows and advance the inherited pageOffset.
 */
package com.talverix.b7shop.presenter;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.StatementActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatementPresenter extends BasePresenter {

    private StatementActivity activity;
    private SwipeToLoadLayout swipeLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyText;

    /**
     * Accumulates rows across pages; the same list is passed to the adapter after each page.
     */
    private List<Map<String, Object>> orders;

    public StatementPresenter(StatementActivity activity) {
        this.activity = activity;
        initList();
        initViews();
    }

    private void initList() {
        orders = new ArrayList<>();
    }

    private void initViews() {
        loadingDialog = activity.getLoadingDialog();
        swipeLayout = (SwipeToLoadLayout) activity.findViewById(R.id.stl_layout);
        emptyLayout = (RelativeLayout)activity.findViewById(R.id.rl_empty);
        emptyText = (TextView)activity.findViewById(R.id.tv_no_data);
    }

    /**
     * For example, loadByType(3) sets the offset to 0 and then calls fetchRecords.
     */
    public void loadByType(int type) {
        pageOffset = 0;
        switch (type) {
            case 2:
                fetchStatements();
                break;
            case 3:
                fetchRecords();
                break;
            case 4:
                fetchSummary();
                break;
            default:
                fetchStatements();
                break;
        }
    }

    /**
     * Does not reset pageOffset, so the request continues after the rows already loaded.
     */
    public void reloadByType(int type) {
        switch (type) {
            case 2:
                fetchStatements();
                break;
            case 3:
                fetchRecords();
                break;
            case 4:
                fetchSummary();
                break;
            default:
                fetchStatements();
                break;
        }
    }

    /**
     * Each fetcher sends pageOffset as it stands when called.
     */
    public void fetchStatements() {
        apiClient.getAccountList2(pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                onLoaded(result);
            }

            @Override
            public void onFailure(JsonObject result) {
                onLoadFailed(result);
            }
        });
    }

    public void fetchRecords() {
        apiClient.getAccountList3(pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                onLoaded(result);
            }

            @Override
            public void onFailure(JsonObject result) {
                onLoadFailed(result);
            }
        });
    }

    public void fetchSummary() {
        apiClient.getAccountList4(pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                onLoaded(result);
            }

            @Override
            public void onFailure(JsonObject result) {
                onLoadFailed(result);
            }
        });
    }

    public void showError(String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errMsg).show();
    }

    private void onLoaded(JsonObject result) {
        hideLoading();
        // A first-page result replaces all earlier rows.
        if(pageOffset == 0) {
            orders.clear();
        }
        JsonArray array = result.getJsonArray("data");
        // An empty first page shows the white empty view with its text. An empty later page leaves
        // the list and views as they are and only tells the list view that no more data exists.
        if (ObjectUtils.isEmpty(array)) {
            if (pageOffset == 0) {
                activity.getAdapter().setData(orders);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.GONE);
                emptyLayout.setBackgroundResource(R.color.white);
            }
            activity.getRecyclerView().showNoMoreData();
        } else {
            emptyLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
            int size = array.size();
            // The offset grows by the number of rows received; 20 rows at offset 0 make the next
            // request use offset 20.
            pageOffset += size;
            for (int idx = 0; idx < size; idx++) {
                JsonObject obj = array.getJsonObject(idx);
                Map<String, Object> bill = new HashMap<>();
                bill.put("price", obj.getMoney("price"));
                bill.put("bill_sid", obj.getString("bill_sid"));
                bill.put("style_tag", obj.getString("style_tag"));
                bill.put("state_tag", obj.getString("state_tag"));
                bill.put("remark", obj.getString("remark"));
                // Each row becomes a map keyed by the server's field names, with the create time's
                // decimal suffix stripped.
                bill.put("create_time", AppUtils.stripDecimalSuffix(obj.getString("create_time")));
                orders.add(bill);
            }
            activity.getAdapter().setData(orders);
        }
    }

    private void onLoadFailed(JsonObject obj) {
        hideLoading();
        // Only a null or empty failure body counts as no network; a failure with content only
        // hides the loading indicators.
        if (ObjectUtils.isEmpty(obj)) {
            showNoNetwork();
        }
    }

    private void showNoNetwork() {
        // Clears all loaded rows and shows the no-network background with the no-data text hidden.
        orders.clear();
        activity.getAdapter().setData(orders);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        emptyLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
    }

    /**
     * Closes the loading dialog and ends any pull-to-refresh, checking each first.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }


}
