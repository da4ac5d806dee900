/*
 * Drives the shop rating screen. loadData fetches shop info, shows its score divided by ten as a
 * badge and a number, then starts the paged comment list. Comments load page by page using
 * pageOffset, which counts the records received so far. reloadData resets it to zero, and a zero
 * offset is what makes onPageResult clear the list and decide the empty-state view. Each record
 * becomes an OrderRecord appended to evaluateList, and the whole list is handed to the activity's
 * adapter. An empty error payload is treated as a network failure and swaps the content for the
 * no-connection background.
 */
package com.talverix.b7shop.presenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.MineEvaluateActivity;

import java.util.ArrayList;
import java.util.List;

public class MineEvaluatePresenter extends BasePresenter {

    private MineEvaluateActivity activity;
    /**
     * Accumulates comments across pages. It is cleared when a page arrives at offset zero and is
     * passed whole to the adapter after each page.
     */
    private List<OrderRecord> evaluateList;

    private ImageView gradeIcon;
    private TextView gradeValue;
    private LinearLayout noDataLayout;
    private SwipeToLoadLayout swipeLayout;
    private LinearLayout contentLayout;

    public MineEvaluatePresenter(MineEvaluateActivity activity) {
        this.activity = activity;
        initList();
        initViews();
    }

    private void initList() {
        evaluateList = new ArrayList<>();
    }

    private void initViews() {
        // loadingDialog is inherited from BasePresenter and taken from the activity so that
        // hideLoading can dismiss it.
        loadingDialog = activity.getLoadingDialog();

        gradeIcon = (ImageView) activity.findViewById(R.id.iv_grade);
        gradeValue = (TextView) activity.findViewById(R.id.tv_grade_value);
        swipeLayout = (SwipeToLoadLayout) activity.findViewById(R.id.stl_layout);
        contentLayout = (LinearLayout) activity.findViewById(R.id.ll_content);
        noDataLayout = (LinearLayout) activity.findViewById(R.id.ll_no_data);

        // The grade value text size comes from the shared AppSettings.textSize48 setting, not from
        // the layout.
        gradeValue.setTextSize(AppSettings.textSize48);
    }

    public void loadData() {
        apiClient.getShopInfo(new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onDataResult(data);
            }

            @Override
            public void onFailure(JsonObject data) {
                onDataError(data);
            }
        });
    }

    private void onDataResult(JsonObject data) {
        hideLoading();
        setContentVisible(true);
        JsonObject result = data.getJsonObject("data");
        // An empty data object leaves the score and the list untouched, because the comment list
        // is requested only after non-empty shop info.
        if (!ObjectUtils.isEmpty(result)) {
            // The raw score is divided by 10 before display, so a raw 45 becomes 4.5, which
            // showScore places in the band below 5.
            Money score = result.getMoney("score").divide(10, 1);
            showScore(score);
            reloadData();
        }
    }

    private void onDataError(JsonObject data) {
        hideLoading();
        // A non-empty error payload counts as a server error. It only stops the loaders and leaves
        // the visible views as they are.
        boolean is_network_error = ObjectUtils.isEmpty(data);
        if (is_network_error) {
            setContentVisible(false);
        }
    }

    public void reloadData() {
        pageOffset = 0;
        loadPage();
    }

    public void loadPage() {
        apiClient.getCommentList(pageOffset, new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onPageResult(data);
            }

            @Override
            public void onFailure(JsonObject data) {
                onPageError(data);
            }
        });
    }

    private void onPageResult(JsonObject data) {
        hideLoading();
        // Offset zero means a fresh load, so the old items are dropped before the new page is
        // appended.
        if (pageOffset == 0) {
            evaluateList.clear();
        }
        JsonArray result = data.getJsonArray("data");
        if (ObjectUtils.isEmpty(result)) {
            // On an empty first page, the adapter receives the now-empty list and the no-comments
            // background replaces the content. On a later page, an empty result just ends paging.
            if (pageOffset == 0) {
                activity.getAdapter().setData(evaluateList);
                contentLayout.setVisibility(View.INVISIBLE);
                noDataLayout.setVisibility(View.VISIBLE);
                noDataLayout.setBackgroundResource(R.drawable.layout_bg_no_etevaluate);
            }
            activity.getRecyclerView().showNoMoreData();
            return;
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.INVISIBLE);
        }
        JsonObject record;
        int len = result.size();
        // pageOffset grows by the number of records received, not by a page count, and it is the
        // value the next loadPage sends. For example, two pages of 10 leave it at 20.
        pageOffset += len;
        for (int i = 0; i < len; i += 1) {
            record = result.getJsonObject(i);
            OrderRecord item = new OrderRecord();
            item.setGoodsId(record.getString("goods_iid"));//产品ID
            item.setGoodsName(record.getString("goods_name"));//产品名称
            item.setGoodsScore(record.getString("goods_score"));//产品评分
            item.setBuyerName(record.getString("buyer_name"));//评论人
            String name = record.getString("goods_spec_name");//产品规格
            // Missing spec and attribute names are replaced with empty strings, so the item holds
            // "" instead of a missing value.
            if (ObjectUtils.isEmpty(name)) {
                name = "";
            }
            item.setSpecName(name);
            name = record.getString("goods_attr1_name");
            if (ObjectUtils.isEmpty(name)) {
                name = "";
            }
            item.setAttrName(name);
            item.setContent(record.getString("content"));//产品评价
            evaluateList.add(item);
        }

        activity.getAdapter().setData(evaluateList);
    }

    private void onPageError(JsonObject data) {
        hideLoading();
        boolean is_network_error = ObjectUtils.isEmpty(data);
        if (is_network_error) {
            setContentVisible(false);
        }
    }

    /**
     * Five badges by range: zero or below, above 0 and under 2, 2 to under 4, 4 to under 5, and 5
     * or more. For example, 4.5 gets the fourth badge, and the number is shown as the Money's
     * string form.
     */
    public void showScore(Money scoreMoney) {
        if (scoreMoney.isLessThan(0) || scoreMoney.isEqualTo(0)) {
            gradeIcon.setBackgroundResource(R.mipmap.bg_commend_0);
        } else if (scoreMoney.isLessThan(2)) {
            gradeIcon.setBackgroundResource(R.mipmap.bg_commend_01);
        } else if (scoreMoney.isLessThan(4)) {
            gradeIcon.setBackgroundResource(R.mipmap.bg_commend_02);
        } else if (scoreMoney.isLessThan(5)) {
            gradeIcon.setBackgroundResource(R.mipmap.bg_commend_03);
        } else {
            gradeIcon.setBackgroundResource(R.mipmap.bg_commend_04);
        }
        gradeValue.setText(String.valueOf(scoreMoney));
    }

    /**
     * Passing false shows the no-connection background in place of the content.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            contentLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.INVISIBLE);
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
            noDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
        }
    }

    /**
     * Every result and error handler calls this first, so both the dialog and the pull-to-refresh
     * spinner stop however a request ends.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //正在刷新中，停止刷新
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }
}
