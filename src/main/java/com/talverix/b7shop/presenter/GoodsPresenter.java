/*
 * Drives the goods screen: searching, paging, switching between grid and list layouts, editing
 * prices and opening a goods detail. search stores the keyword and calls refresh, which resets
 * pageOffset and calls loadGoods. loadGoods asks for listStyle 1 in listMode, otherwise 0.
 * onGoodsLoaded maps each row into an OrderRecord in the shared goods list and advances
 * pageOffset. Only listMode rows get price, spec and unit fields. The toggle clears the list,
 * changes the adapter mode and layout manager, and reloads. updateGoods saves prices and then
 * calls refresh.
 */
package com.talverix.b7shop.presenter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.AddGoodsActivity;
import com.talverix.b7shop.view.GoodsInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品业务逻辑类
 */

public class GoodsPresenter extends BasePresenter {
    private AddGoodsActivity activity;
    /**
     * Backs the adapter; openGoodsInfo indexes it by adapter position, so its order must match
     * what was last passed to setItems.
     */
    private List<OrderRecord> goods;
    private EditText searchInput;
    private SwipeToLoadLayout swipeLayout;
    private ImageView viewToggle;
    /**
     * Starts false, so the screen opens in grid mode and requests listStyle 0.
     */
    private boolean listMode;
    private LinearLayout displayLayout;
    /**
     * Starts empty; an empty keyword makes an empty first page show the no-goods background
     * instead of the no-result one.
     */
    private String keyword = "";

    public GoodsPresenter(AddGoodsActivity activity) {
        this.activity = activity;
        initList();
        bindViews();
    }

    private void initList() {
        goods = new ArrayList<>();
    }

    private void bindViews() {
        loadingDialog = activity.getLoadingDialog();
        viewToggle = (ImageView) activity.findViewById(R.id.iv_change_view);
        displayLayout = (LinearLayout) activity.findViewById(R.id.ll_display_list);
        swipeLayout = (SwipeToLoadLayout) activity.findViewById(R.id.stl_layout);
        searchInput = (EditText) activity.findViewById(R.id.et_search);

        // The layout toggle is visible only on large screens; elsewhere listMode stays false.
        viewToggle.setVisibility(AppUtils.isLargeScreen(activity) ? View.VISIBLE : View.GONE);
        viewToggle.setOnClickListener(toggleListener);
    }

    public void search(String keyword) {
        this.keyword = keyword;
        refresh();
    }

    public void refresh() {
        this.pageOffset = 0;
        loadGoods();
    }

    public void loadGoods() {

        int listStyle = 0;
        // listStyle follows listMode. onGoodsLoaded reads the price, spec and unit fields only in
        // listMode.
        if (listMode) {
            listStyle = 1;
        }
        // Only keyword, listStyle and pageOffset vary here; the first and third arguments are
        // fixed.
        apiClient.getGoodsSpuList("", keyword, 0, listStyle, pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onGoodsLoaded(response);
            }

            @Override
            public void onFailure(JsonObject response) {
                onLoadFailed(response);
            }
        });
    }

    /**
     * The goods parameter hides the field and goes straight to the request; the shown list changes
     * only when refresh reloads from page 0.
     */
    public void updateGoods(int spuId, String price0, String price1, String price2, JsonArray goods) {
        apiClient.addGoods2(spuId, price0, price1, price2, goods, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                MessageUtil.showToast("修改成功");
                refresh();
            }

            @Override
            public void onFailure(JsonObject response) {
            }
        });
    }

    private void onGoodsLoaded(JsonObject response) {
        hideLoading();

        // Offset 0 means a new search, refresh or toggle, so previous rows are dropped before
        // adding the new page.
        if (pageOffset == 0) {
            goods.clear();
        }
        JsonArray data = response.getJsonArray("data");
        if (ObjectUtils.isEmpty(data)) {
            if (pageOffset == 0) {
                activity.getAdapter().setItems(goods);
                if (ObjectUtils.isEmpty(keyword)) {
                    swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_goods);
                } else {
                    swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_result);
                }
            }
            activity.getRecyclerView().showNoMoreData();
        } else {
            // A non-empty page replaces any empty-state background with plain white.
            swipeLayout.setBackgroundResource(R.color.white);
            int count = data.size();
            // E.g. 30 rows at offset 0 makes the next loadGoods request from 30.
            pageOffset += count;
            if (listMode) {
                for (int i = 0; i < data.size(); i++) {
                    JsonObject current = data.get(i);
                    OrderRecord goodsModel = new OrderRecord();
                    goodsModel.setGoodsName(current.getString("goods_name"));
                    goodsModel.setSpuId(current.getInt("goods_spu_iid"));
                    goodsModel.setImageUrl(current.getString("image_url"));
                    goodsModel.setStateTag(current.getInt("state_tag"));
                    goodsModel.setClassId(current.getString("goods_class_sid"));
                    goodsModel.setRecommend(current.getInt("is_recommend"));
                    // price is read as a plain string from price1, while price2 and price0 go
                    // through getMoney.
                    goodsModel.setPrice(current.getString("price1"));
                    goodsModel.setPrice2(current.getMoney("price2"));
                    goodsModel.setPrice0(current.getMoney("price0"));
                    goodsModel.setSpecs(current.getJsonArray("specs"));
                    goodsModel.setUnitName(current.getString("goods_unit_name"));
                    goods.add(goodsModel);
                }
            } else {
                for (int i = 0; i < data.size(); i++) {
                    JsonObject current = data.get(i);
                    OrderRecord goodsModel = new OrderRecord();
                    goodsModel.setGoodsName(current.getString("goods_name"));
                    goodsModel.setSpuId(current.getInt("goods_spu_iid"));
                    goodsModel.setImageUrl(current.getString("image_url"));
                    goodsModel.setStateTag(current.getInt("state_tag"));
                    goodsModel.setClassId(current.getString("goods_class_sid"));
                    goodsModel.setRecommend(current.getInt("is_recommend"));
                    goods.add(goodsModel);
                }
            }
            activity.getAdapter().setItems(goods);
        }
    }

    private void onLoadFailed(JsonObject response) {
        hideLoading();
        // Only a missing or empty response clears the list and shows the no-network background.
        if (ObjectUtils.isEmpty(response)) {
            showNoWifi();
        }
    }

    public void openGoodsInfo(int position) {
        // Positions at or past the list size are ignored, so an out-of-date position opens
        // nothing.
        if (position < goods.size()) {
            // The keyboard is hidden before the detail screen opens.
            hideKeyboard();
            OrderRecord goodsModel = goods.get(position);
            Intent intent = new Intent(activity, GoodsInfoActivity.class);
            // 商品标识
            intent.putExtra("goods_spu_iid", goodsModel.getSpuId());
            // The detail screen gets the spu id and state tag; price fields are not passed.
            intent.putExtra("state_tag", goodsModel.getStateTag());
            activity.startActivity(intent);
        }
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching either way reloads from the first page. Leaving listMode uses a 3-column
            // grid (4 on large screens) with view mode 0. Entering it shows displayLayout and one
            // column with view mode 1. The shown rows lack the other mode's fields, so they go
            // first.
            pageOffset = 0;
            goods.clear();
            activity.getAdapter().setItems(goods);
            if (listMode) {
                displayLayout.setVisibility(View.GONE);
                listMode = false;
                viewToggle.setSelected(false);
                activity.getAdapter().setViewMode(0);
                // Grid mode pads 4 dp on the left and 15 dp on the right; list mode below uses no
                // padding.
                activity.goodsRecyclerView.setPadding(AppConfig.dpToPx(4.0F), 0, AppConfig.dpToPx(15.0F), 0);
                // Column count: 4 on large screens, 3 otherwise.
                int spanCount = AppUtils.isLargeScreen(activity) ? 4 : 3;
                activity.goodsRecyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount, GridLayoutManager.VERTICAL, false));
                loadGoods();
            } else {
                displayLayout.setVisibility(View.VISIBLE);
                listMode = true;
                viewToggle.setSelected(true);
                activity.getAdapter().setViewMode(1);
                activity.goodsRecyclerView.setPadding(0, 0, 0, 0);
                activity.goodsRecyclerView.setLayoutManager(new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false));
                loadGoods();
            }
        }
    };

    private void hideKeyboard() {
        // Dropping focusability removes focus from the search field; allowing touch focus lets a
        // later tap focus it again.
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, because its window token is
        // needed.
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void showNoWifi() {
        goods.clear();
        activity.getAdapter().setItems(goods);
        swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The pull-to-refresh spinner is stopped as well as the dialog, since either may have
        // started the load.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

}
