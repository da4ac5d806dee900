/*
 * Shared base for presenters: each one gets its own ShopApiClient, a pageOffset starting at 0 for
 * paging, and a loadingDialog field that subclasses fill.
 */
package com.talverix.b7shop.presenter;

import com.talverix.b7shop.utils.ShopApiClient;
import com.talverix.b7shop.view.ui.LoadingDialog;

/**
 * Presenter基础类
 */
abstract public class BasePresenter {
  
  protected LoadingDialog loadingDialog;
  protected int pageOffset = 0;
  protected ShopApiClient apiClient;
  
  public BasePresenter() {
    pageOffset = 0;
    apiClient = new ShopApiClient();
  }
  
}
