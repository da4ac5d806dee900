/*
 * Loads history order lists for one fragment, which shows either completed or uncompleted orders.
 * The isCompleteFragment predicate chooses both the request and the adapter cast. The date picker
 * callback, pull-to-refresh and resetFilters all lead to reloadCurrent with the stored filter key
 * and value. Paging uses the inherited pageOffset: at 0 the adapter data is replaced, otherwise
 * the page is appended, and the offset grows by the number of rows received. The swipe layout
 * background signals no network, no orders or no filter results.
 */
package com.talverix.b7shop.presenter;

import android.view.View;

import com.android.internal.util.Predicate;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.PairCallback;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.BaseFragment;
import com.talverix.b7shop.view.HistOrderCompleteFragment;
import com.talverix.b7shop.view.HistOrderNoCompleteFragment;
import com.talverix.b7shop.view.ui.DatePickerPopup;

/**
 * 历史订单List业务处理类
 */
public class OrderListPresenter extends BasePresenter {

    //过滤关键字
    private String filterKey = "";
    //过滤参数
    private String filterValue = "";

    //当前视图Fragment(已完成的订单 或 待完成的订单)
    private BaseFragment fragment;
    //Fragment的父视图
    private View parentView;

    //筛选回调
    private PairCallback filterListener;
    //下拉刷新
    private SwipeToLoadLayout swipeLayout;
    //谓词匹配判断是否 已完成的订单
    private Predicate<BaseFragment> isCompleteFragment = new Predicate<BaseFragment>() {
        /**
         * 是否已完成的Fragment
         */
        @Override
        public boolean apply(BaseFragment param) {
            // Any fragment that is not the completed-orders type, the uncompleted one included, is
            // handled as uncompleted.
            return param instanceof HistOrderCompleteFragment;
        }
    };

    public OrderListPresenter(BaseFragment fragment) {
        // The callback is created before the fragment field is assigned, but it runs only when the
        // popup reports a choice, and it reads the field at that time.
        this.filterListener = new PairCallback() {
            @Override
            public void apply(String filterKey, String filterValue) {
                //显示中，清除原数据
                if (OrderListPresenter.this.fragment != null) {
                    // Clearing the list and zeroing the offset makes a new filter start from a
                    // fresh first page instead of appending.
                    OrderListPresenter.this.fragment.clearSource();
                }

                //设定参数
                pageOffset = 0;
                OrderListPresenter.this.filterKey = filterKey;
                OrderListPresenter.this.filterValue = filterValue;

                //刷新
                reloadCurrent();
            }
        };

        this.fragment = fragment;

        // initViews calls fragment.getView(), so the presenter must be created after the
        // fragment's view exists; with no view this fails.
        initViews();
    }

    /**
     * 绑定视图组件
     */
    private void initViews() {
        //状态视图
        this.loadingDialog = this.fragment.getDialog();
        //父视图
        this.parentView = this.fragment.getView().findViewById(R.id.parent_view);
        //下拉刷新布局
        this.swipeLayout = (SwipeToLoadLayout) this.fragment.getView().findViewById(R.id.sll_layout);
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {
        //重新加载当前页面
        reloadCurrent();
    }

    /**
     * 重置过滤
     */
    public void resetFilters() {
        // Both filter values are cleared, so an empty result afterwards shows the no-order
        // background rather than no-result.
        this.pageOffset = 0;

        this.filterKey = "";

        this.filterValue = "";

        reloadCurrent();
    }

    /**
     * 加载已完成的订单
     */
    public void loadCompleteOrders(String... order) {
        //第一页时显示loading
        if (pageOffset == 0) {
            showLoading();
        }

        // order[0] is the filter key and order[1] the value, so at least two arguments are
        // required. They are stored so that later reloads and the empty-background choice use the
        // same filter.
        this.filterKey = order[0];

        this.filterValue = order[1];

        apiClient.getFinishedOrderList1(order[0], order[1], pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onCompleteLoaded(response);
            }

            @Override
            public void onFailure(JsonObject response) {
                onCompleteFailed(response);
            }
        });
    }

    /**
     * 已完成列表加载失败
     */
    private void onCompleteFailed(JsonObject response) {
        hideLoading();

        // Only an empty or null failure response shows the no-network background; otherwise just
        // the loading indicators stop.
        if (ObjectUtils.isEmpty(response)) {
            showErrorBackground();
        }
    }

    /**
     * 加载已完成列表成功
     */
    private void onCompleteLoaded(JsonObject response) {
        hideLoading();

        JsonArray completeOrders = response.getJsonArray("data");

        //背景颜色
        this.swipeLayout.setBackgroundResource(R.color.app_base_color);

        // A missing data array counts as an empty page, so the size call below is safe and the
        // offset stays the same.
        if (completeOrders == null) completeOrders = new JsonArray();

        // On a first page the data is replaced, and an empty result shows an empty background
        // chosen by whether a filter is set.
        if (pageOffset == 0) {
            ((HistOrderCompleteFragment) this.fragment).getAdapter().setData(completeOrders);
            if (ObjectUtils.isEmpty(completeOrders)) {
                showEmptyBackground();
            }
        } else {
            ((HistOrderCompleteFragment) this.fragment).getAdapter().appendData(completeOrders);
        }

        // Offset example: 0 + 20 = 20 after the first page, then 20 + 20 = 40 for the next
        // request.
        pageOffset += completeOrders.size();
    }

    /**
     * 加载待完成的订单
     */
    private void loadNoCompleteOrders(String... order) {
        if (pageOffset == 0) {
            showLoading();
        }

        this.filterKey = order[0];

        this.filterValue = order[1];

        // Mirrors loadCompleteOrders but requests unfinished orders; it is private and reached
        // only through reloadCurrent.
        apiClient.getUnfinishedOrderList(order[0], order[1], pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onNoCompleteLoaded(response);
            }

            @Override
            public void onFailure(JsonObject response) {
                onNoCompleteFailed(response);
            }
        });
    }

    /**
     * 待完成列表加载失败
     */
    private void onNoCompleteFailed(JsonObject response) {
        hideLoading();

        if (ObjectUtils.isEmpty(response)) {
            showErrorBackground();
        }
    }

    /**
     * 加载待完成订单成功
     */
    private void onNoCompleteLoaded(JsonObject response) {
        hideLoading();

        JsonArray noCompleteOrders = response.getJsonArray("data");

        //背景颜色
        this.swipeLayout.setBackgroundResource(R.color.app_base_color);

        if (noCompleteOrders == null) noCompleteOrders = new JsonArray();

        if (pageOffset == 0) {
            ((HistOrderNoCompleteFragment) this.fragment).getAdapter().setData(noCompleteOrders);
            if (ObjectUtils.isEmpty(noCompleteOrders)) {
                showEmptyBackground();
            }
        } else {
            ((HistOrderNoCompleteFragment) this.fragment).getAdapter().appendData(noCompleteOrders);
        }

        pageOffset += noCompleteOrders.size();
    }

    /**
     * 重新加载当前页面(已完成 或 待完成)
     */
    private void reloadCurrent() {
        // Without braces, the if/else below is the whole body, so a null fragment makes this a
        // no-op.
        if (this.fragment != null)
            if (isCompleteFragment.apply(this.fragment)) {
                loadCompleteOrders(this.filterKey, this.filterValue);
            } else {
                loadNoCompleteOrders(this.filterKey, this.filterValue);
            }
    }

    /**
     * 显示空数据背景提示
     */
    private void showEmptyBackground() {
        // With no filter, the no-order drawable is shown; if either filter part is set, the
        // no-result drawable is shown.
        if (ObjectUtils.isEmpty(this.filterKey) && ObjectUtils.isEmpty(this.filterValue)) {
            this.swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_order);
        } else {
            this.swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_result);
        }
    }

    /**
     * 显示错误背景
     */
    private void showErrorBackground() {
        // The adapter matching the fragment type is cleared before the no-network background is
        // shown; a null fragment does neither.
        if (this.fragment != null) {
            if (isCompleteFragment.apply(this.fragment)) {
                ((HistOrderCompleteFragment) this.fragment).getAdapter().setData(null);
            } else {
                ((HistOrderNoCompleteFragment) this.fragment).getAdapter().setData(null);
            }
            this.swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
        }
    }

    /**
     * 隐藏加载状态
     */
    private void hideLoading() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }

        if (this.swipeLayout.isRefreshing()) {
            this.swipeLayout.setRefreshing(false);
        }
    }

    /**
     * 显示加载状态
     */
    private void showLoading() {
        // The dialog is skipped while the pull-to-refresh spinner is showing, so only one loading
        // indicator appears.
        if (!this.swipeLayout.isRefreshing() && this.loadingDialog != null) {
            this.loadingDialog.show();
        }
    }

    /**
     * 绑定筛选弹出事件
     */
    public void bindFilter() {
        // A new popup is built on every call, anchored on the parent view, and it reports the
        // chosen filter through filterListener.
        DatePickerPopup pickerDialog = new DatePickerPopup(this.fragment.getActivity());
        pickerDialog.onViewClick(this.parentView);
        pickerDialog.setCallback(filterListener);
    }

    /**
     * 从第一页重新加载当前页面
     */
    public void reloadFirstPage() {
        // Zeroing the offset makes the load below replace the adapter data instead of appending to
        // it.
        pageOffset = 0;
        reloadCurrent();
    }
}
