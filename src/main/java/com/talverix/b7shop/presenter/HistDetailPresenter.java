/*
 * Loads the finished-order list for the history detail screen page by page, filtered by a search
 * keyword. The inherited pageOffset counts the rows already shown. At offset 0 the adapter data is
 * replaced and the loading dialog is shown; otherwise new rows are appended. refresh restarts from
 * offset 0 and reload repeats the last keyword from the current offset. search records a new
 * keyword.
 */
package com.talverix.b7shop.presenter;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.HistDetailSummary;

/**
 * 历史交易详情业务处理类
 */
public class HistDetailPresenter extends BasePresenter {

    //搜索关键字
    private String keyword = "";

    //交易详情页面对象
    private HistDetailSummary summaryView;

    private SwipeToLoadLayout swipeLayout;

    public HistDetailPresenter(HistDetailSummary summaryView) {
        this.summaryView = summaryView;

        // The views are found at construction, so the summary view must already be laid out with
        // the swipe layout present.
        initViews();
    }

    /**
     * 绑定视图组件
     */
    private void initViews() {
        this.loadingDialog = this.summaryView.getLoadingDialog();
        this.swipeLayout = (SwipeToLoadLayout) summaryView.findViewById(R.id.sll_layout);
    }

    /**
     * 重新搜索
     */
    public void reload() {
        // Reload keeps pageOffset, so it fetches the page after the rows already shown: at offset
        // 20 the result is appended, not replaced.
        search(this.keyword);
    }

    /**
     * 下拉刷新 重新搜索
     */
    public void refresh() {
        this.pageOffset = 0;

        search(this.keyword);
    }

    /**
     * 搜索
     */
    public void search(String keyword) {
        // The keyword is kept for reload and refresh. search does not reset pageOffset, so at a
        // non-zero offset the results for a new keyword are appended to the current list.
        this.keyword = keyword;

        //显示加载
        if (this.pageOffset == 0) {
            // The dialog appears only for a first page, and showLoading also skips it while the
            // pull-to-refresh spinner is running.
            showLoading();
        }

        //加载交易信息
        apiClient.getFinishedOrderList2(keyword, this.pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onLoadSuccess(response);
            }

            @Override
            public void onFailure(JsonObject response) {
                onLoadFailed(response);
            }
        });
    }

    /**
     * 交易信息加载失败
     */
    private void onLoadFailed(JsonObject response) {
        hideLoading();

        //错误页
        if (ObjectUtils.isEmpty(response)) {
            showNoData();
        }
    }

    /**
     * 显示无数据
     */
    private void showNoData() {
        summaryView.getAdapter().setData(null);
        // The no-network drawable stays until the next successful load resets the background.
        this.swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
    }

    /**
     * 交易信息加载成功
     */
    private void onLoadSuccess(JsonObject response) {
        hideLoading();

        //背景颜色
        this.swipeLayout.setBackgroundResource(R.color.app_base_color);

        //加载数据列表
        JsonArray dataArray = response.getJsonArray("data");
        // A missing data array counts as an empty page: nothing is added and the offset stays the
        // same.
        if (dataArray == null) dataArray = new JsonArray();
        if (this.pageOffset == 0) {
            summaryView.getAdapter().setData(dataArray);
        } else {
            summaryView.getAdapter().appendData(dataArray);
        }
        //加载成功，更新下一轮偏移量
        this.pageOffset += dataArray.size();
    }

    /**
     * 显示加载状态
     */
    private void showLoading() {
        if (!this.swipeLayout.isRefreshing() && this.loadingDialog != null) {
            this.loadingDialog.show();
        }
    }

    /**
     * 隐藏加载状态
     */
    private void hideLoading() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        // This also stops the pull-to-refresh spinner, since a refresh does not use the dialog.
        if (this.swipeLayout.isRefreshing()) {
            this.swipeLayout.setRefreshing(false);
        }
    }
}
