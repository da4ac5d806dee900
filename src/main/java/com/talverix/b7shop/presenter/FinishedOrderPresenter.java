/*
 * Shows a paged list of finished orders for a keyword. reload resets pageOffset and loadPage
 * requests the page at the current offset. onOrdersLoaded turns each returned row into an
 * OrderDetail, appends it to the shared orders list and advances pageOffset by the row count. An
 * empty page marks the end of data and, on the first page, shows an empty background. A failure
 * with an empty response clears the list and shows a no-network background; other failures only
 * stop the loading indicators.
 */
package com.talverix.b7shop.presenter;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.FinishedOrderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已完成订单列表的业务逻辑
 *
 */
public class FinishedOrderPresenter extends BasePresenter {
  private FinishedOrderActivity activity;
  private List<OrderDetail> orders = new ArrayList<>();
  private SwipeToLoadLayout listLayout;
  
  public FinishedOrderPresenter(FinishedOrderActivity activity) {
    this.activity = activity;
    bindViews();
  }
  
  public void reload(String keyword) {
    // Offset 0 tells onOrdersLoaded to clear the old rows before adding the new page.
    this.pageOffset = 0;
    loadPage(keyword);
  }
  
  public void loadPage(String keyword) {
    apiClient.getAccountList1(keyword, pageOffset, new ResultListener() {
      @Override
      public void onSuccess(JsonObject response) {
        onOrdersLoaded(response);
      }
      
      @Override
      public void onFailure(JsonObject response) {
        onLoadFailed(response);
      }
    });
  }
  
  // 显示提示信息
  public void showDialog(String message) {
    new android.support.v7.app.AlertDialog.Builder(activity).setMessage(message).show();
  }
  
  private void bindViews() {
    loadingDialog = activity.getLoadingDialog();
    listLayout = (SwipeToLoadLayout) activity.findViewById(R.id.sll_layout);
  }
  
  private void onOrdersLoaded(JsonObject response) {
    hideLoading();
    // Only the first page replaces the list; later pages append to it.
    if (pageOffset == 0) {
      orders.clear();
    }
    JsonArray data = response.getJsonArray("data");
    if (ObjectUtils.isEmpty(data)) {
      // An empty first page pushes an empty list to the adapter and shows the no-order background;
      // an empty later page keeps existing rows.
      if (pageOffset == 0) {
        activity.getAdapter().setItems(orders);
        listLayout.setBackgroundResource(R.drawable.layout_bg_no_order);
      }
      activity.getRecyclerView().showNoMoreData();
    } else {
      listLayout.setBackgroundResource(R.color.app_base_color);
      int count = data.size();
      // Advancing by rows received, e.g. 20 rows at offset 0 makes the next loadPage ask from 20.
      pageOffset += count;
      for (int i = 0; i < count; i++) {
        JsonObject current = data.get(i);
        OrderDetail recordModel = new OrderDetail();
        recordModel.setOrderSid(current.getString("bill_sid"));
        recordModel.setFinishTime(current.getString("finish_time"));
        recordModel.setShopPrice(current.getString("price"));
        recordModel.setStyleTag(current.getString("style_tag"));
        String p = current.getString("remark");
        // A blank remark leaves remark at its default.
        if (!ObjectUtils.isEmpty(p)) {
          recordModel.setRemark(p);
        }
        orders.add(recordModel);
      }
      activity.getAdapter().setItems(orders);
    }
  }
  
  private void onLoadFailed(JsonObject response) {
    hideLoading();
    // Only a missing or empty response counts as a lost network; a non-empty error response leaves
    // the list unchanged.
    if (ObjectUtils.isEmpty(response)) {
      showNoNetwork();
    }
  }
  
  private void showNoNetwork() {
    orders.clear();
    activity.getAdapter().setItems(orders);
    listLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
  }
  
  private void hideLoading() {
    // Both the dialog and the pull-to-refresh spinner are stopped, since either one may have
    // started the load.
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    if (listLayout.isRefreshing()) {
      listLayout.setRefreshing(false);
    }
  }
  
}
