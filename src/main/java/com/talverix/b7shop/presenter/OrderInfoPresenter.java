/*
 * Loads one order's detail, turns the server JSON into a single reused OrderDetail model, and
 * draws it into the activity's view holder, one inflated row per goods record. loadDetail asks the
 * API for the order and bindViews hands its "data" object to the activity's adapter. bindOrder
 * takes a holder and an order object, fills the model and then calls fillViews to render it. The
 * model is shared state: print, notifyPrinted and finishWithResult read the sid and state label
 * left by the most recent bindOrder. Printing sends the sid for print data, prints over Bluetooth,
 * and marks the order printed only once the printer confirms.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.receipt.BluetoothPrinter;
import com.talverix.b7shop.utils.receipt.ReceiptCallback;
import com.talverix.b7shop.view.OrderInfoActivity;

import java.util.Iterator;

public class OrderInfoPresenter extends BasePresenter {

    private boolean loading = false;

    /**
     * Label tables indexed by numeric tags from the server (6 state, 5 sub-state and 4 return
     * labels). bindOrder range-checks each index and falls back to entry 0.
     */
    private String[] stateTags, stateTags2, backTags;

    private SwipeToLoadLayout swipeLayout;

    /**
     * A single OrderDetail reused for every load; its goods list is cleared and refilled rather
     * than replaced.
     */
    private OrderDetail model;

    /**
     * The print button, hidden by bindOrder when the order's issue date is tomorrow.
     */
    private TextView printView;

    private OrderInfoActivity activity;

    /**
     * initStrings needs the activity set, and initViews looks views up in it, so the activity's
     * layout must already be inflated.
     */
    public OrderInfoPresenter(OrderInfoActivity activity) {
        this.activity = activity;
        initStrings();
        initViews();
    }

    private void initStrings() {
        model = new OrderDetail();
        stateTags = new String[]{activity.getString(R.string.main_order_state_tag0), activity.getString(R.string.main_order_state_tag1),
                activity.getString(R.string.main_order_state_tag2), activity.getString(R.string.main_order_state_tag3),
                activity.getString(R.string.main_order_state_tag4), activity.getString(R.string.main_order_state_tag5)};
        stateTags2 = new String[]{activity.getString(R.string.main_order_state_tag2_0), activity.getString(R.string.main_order_state_tag2_1),
                activity.getString(R.string.main_order_state_tag2_2), activity.getString(R.string.main_order_state_tag2_3),
                activity.getString(R.string.main_order_state_tag2_4)};
        backTags = new String[]{activity.getString(R.string.main_order_back_tag0), activity.getString(R.string.main_order_back_tag1),
                activity.getString(R.string.main_order_back_tag2), activity.getString(R.string.main_order_back_tag3)};
    }

    private void initViews() {
        swipeLayout = (SwipeToLoadLayout) activity.findViewById(R.id.sll_layout);
        // loadingDialog is the BasePresenter field that dismissLoading later closes.
        loadingDialog = activity.getLoadingDialog();
        printView = (TextView) activity.findViewById(R.id.tv_print);
    }

    /**
     * Shows no progress itself; both outcomes end by dismissing whatever loading dialog or refresh
     * spinner is active.
     */
    public void loadDetail(String orderSid) {
        apiClient.getOrderInfo(orderSid, new ResultListener() {
            @Override
            public void onSuccess(JsonObject obj) {
                bindViews(obj);
            }

            @Override
            public void onFailure(JsonObject obj) {
                dismissLoading();
            }
        });
    }

    /**
     * The "state_tag" extra carries the state label that bindOrder stores through setStateText.
     * It is unset if no order was bound yet.
     */
    public void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra("state_tag", model.getStateText());
        activity.setResult(resultCode, data);
        activity.finish();
    }

    private void bindViews(JsonObject obj) {
        dismissLoading();
        // Old goods records are dropped before new data arrives. When "data" is missing or empty
        // the adapter is not updated and the list stays empty.
        model.getOrders().clear();
        JsonObject item = obj.getJsonObject("data");
        if (!ObjectUtils.isEmpty(item)) {
            activity.getAdapter().setOrderData(item);
        }
    }

    public void reload(String orderSid) {
        loadDetail(orderSid);
    }

    /**
     * Renders only from the model, so bindOrder must fill it first; every call rebuilds the goods
     * rows from model.getOrders().
     */
    private void fillViews(final OrderInfoActivity.ViewHolder holder) {
        holder.number.setText(model.getOrderSid());
        holder.state.setText(model.getStateText());
        holder.orderTime.setText(model.getCreateTime());
        // With no issue date, only the time range is shown; otherwise the two are joined by two spaces.
        if (ObjectUtils.isEmpty(model.getIssueDate())) {
            holder.sendTime.setText(model.getIssueTimeRangeName());
        } else {
            holder.sendTime.setText(model.getIssueDate() + "  " + model.getIssueTimeRangeName());
        }
        holder.tag.setText(model.getIssueModeText());
        holder.remark.setText(model.getMemo());
        // Amount and price texts are a resource prefix followed by the raw value string.
        holder.amount.setText(activity.getString(R.string.main_order_x) + model.getGoodsAmount());
        holder.price.setText(activity.getString(R.string.main_order_flag) + model.getGoodsPrice());
        holder.shopPrice.setText(activity.getString(R.string.main_order_flag) + model.getShopPrice());
        Iterator<OrderRecord> iter = model.getOrders().iterator();
        // Clearing the container first keeps a repeated bind from adding duplicate rows.
        holder.contentLayout.removeAllViews();
        while (iter.hasNext()) {
            // Inflated with no root, so the row gets no parent-supplied layout params; they are
            // set explicitly below.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_order_details, null, false);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            TextView goodsNameView = (TextView) view.findViewById(R.id.tv_goods_name);
            TextView goodsSpecView = (TextView) view.findViewById(R.id.tv_goods_spec);
            TextView goodsAmountView = (TextView) view.findViewById(R.id.tv_goods_amount);
            TextView backAmountView = (TextView) view.findViewById(R.id.tv_back_amount);
            TextView goodsPriceView = (TextView) view.findViewById(R.id.tv_goods_price);
            TextView backPriceView = (TextView) view.findViewById(R.id.tv_back_price);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // An 8dp top margin separates consecutive goods rows.
            lp.setMargins(0, AppSettings.dpToPx2(8), 0, 0);
            view.setLayoutParams(lp);

            OrderRecord rec = iter.next();
            goodsNameView.setText(rec.getGoodsName());
            goodsPriceView.setText(activity.getString(R.string.main_order_flag) + rec.getPrice());
            goodsAmountView.setText(activity.getString(R.string.main_order_x) + rec.getGoodsAmount());
            // Each row is freshly inflated, so a zero return amount or price leaves that view with
            // its layout's default text.
            if (rec.getBackAmount() > 0) {
                backAmountView.setText(activity.getString(R.string.main_order_back) + rec.getBackAmount());
            }
            if (rec.getBackPrice().isGreaterThan(0)) {
                backPriceView.setText(activity.getString(R.string.main_order_flag) + rec.getBackPrice());
            }
            // The spec line is blanked only when both names are empty; spec "500g" and attribute
            // "Red" give "500g   Red".
            if (ObjectUtils.isEmpty(rec.getSpecName()) && ObjectUtils.isEmpty(rec.getAttrName())) {
                goodsSpecView.setText("");
            } else {
                goodsSpecView.setText(rec.getSpecName() + "   " + rec.getAttrName());
            }

            holder.contentLayout.addView(view);
        }
    }

    /**
     * Checks each indicator before closing it, so it can run whether or not the dialog or the
     * refresh is active.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Sends the order sid as a one-element array. The label is reported printed
     * only after the printer confirms a receipt. A failed print-data request shows nothing.
     */
    public void print() {
        // The start toast appears before the request is sent.
        AppSettings.uiManager.showToast(activity.getString(R.string.start_print));
        JsonArray labels = new JsonArray();
        labels.add(model.getOrderSid());
        apiClient.getPrintData(labels, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // A new BluetoothPrinter is created for each print request.
                BluetoothPrinter printer = new BluetoothPrinter();
                printer.printLabel(result, new ReceiptCallback() {
                    @Override
                    public void onReceipt(JsonArray array) {
                        AppSettings.uiManager.showToast(activity.getString(R.string.print_success));
                        notifyPrinted();
                    }

                    @Override
                    public void onMessage(String message) {
                        AppSettings.uiManager.showToast(activity.getString(R.string.print_fail));
                    }
                });
            }

            @Override
            public void onFailure(JsonObject result) {

            }
        });
    }

    /**
     * Reports the current order sid as printed; the server's reply, success or failure, is not
     * acted on.
     */
    public void notifyPrinted() {
        JsonArray labels = new JsonArray();
        labels.add(model.getOrderSid());
        apiClient.setPrinted(labels, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {

            }

            @Override
            public void onFailure(JsonObject result) {

            }
        });
    }

    /**
     * Copies the order object's fields into the model, picks localized labels from the numeric
     * tags, then renders through fillViews.
     */
    public void bindOrder(final OrderInfoActivity.ViewHolder holder, JsonObject shop) {

        model.setOrderSid(shop.getString("order_sid"));
        String strCreateTime = shop.getString("create_time");
        if (!ObjectUtils.isEmpty(strCreateTime)) {
            // The create time, with its decimal suffix stripped, is stored as createTime.
            model.setCreateTime(AppUtils.stripDecimalSuffix(strCreateTime));
        }

        // Each tag stays 0 when its string is absent or empty; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int backTag = 0, stateTag = 0, stateTag2 = 0;
        if (!ObjectUtils.isEmpty(shop.getString("back_tag"))) {
            backTag = Integer.parseInt(shop.getString("back_tag"));
        }
        if (!ObjectUtils.isEmpty(shop.getString("state_tag"))) {
            stateTag = Integer.parseInt(shop.getString("state_tag"));
        }
        if (!ObjectUtils.isEmpty(shop.getString("state_tag2"))) {
            stateTag2 = Integer.parseInt(shop.getString("state_tag2"));
        }

        // A non-zero back_tag takes priority over the state tags. For example, back 0, state 1 and
        // state2 2 give main_order_state_tag1_1; state 7 gives stateTags[0]; back 2 gives
        // backTags[2]; back -1 gives backTags[0].
        if (backTag == 0) {
            if (stateTag >= 0 && stateTag < stateTags.length) {
                if (stateTag == 1) {
                    if (stateTag2 >= 1) {
                        model.setStateText(activity.getString(R.string.main_order_state_tag1_1));
                    } else {
                        model.setStateText(stateTags[stateTag]);
                    }
                } else {
                    model.setStateText(stateTags[stateTag]);
                }
            } else {
                model.setStateText(stateTags[0]);
            }
        } else {
            if (backTag >= 0 && backTag < backTags.length) {
                model.setStateText(backTags[backTag]);
            } else {
                model.setStateText(backTags[0]);
            }
        }

        // The secondary state label is chosen on its own and stored as subStateText.
        if (stateTag2 >= 0 && stateTag2 < stateTags2.length) {
            model.setSubStateText(stateTags2[stateTag2]);
        } else {
            model.setSubStateText(stateTags2[0]);
        }

        model.setBuyerName(shop.getString("buyer_name"));
        model.setBuyerMobile(shop.getString("buyer_mobile"));
        model.setBuyerAddress(shop.getString("buyer_address"));
        model.setMemo(shop.getString("buyer_remark"));
        model.setIssueTimeRangeName(shop.getString("issue_time_range_name"));
        model.setIssueDate(shop.getString("issue_date"));

        // Exact string comparison, so the print button is hidden only when issue_date matches the
        // format AppUtils.getTomorrowDate returns.
        String strIssueDate = shop.getString("issue_date");
        if (AppUtils.getTomorrowDate().equals(strIssueDate)) {
            printView.setVisibility(View.INVISIBLE);
        } else {
            printView.setVisibility(View.VISIBLE);
        }

        int issueTag = 0;
        if (!ObjectUtils.isEmpty(shop.getString("issue_tag"))) {
            // issue_tag is checked as a string first, then read with getInt.
            issueTag = shop.getInt("issue_tag");
        }
        // Values other than 0-2 leave issueModeText as it was from the previous bind.
        switch (issueTag) {
            case 0:
                model.setIssueModeText(activity.getString(R.string.main_order_info_mode_flag1));
                break;
            case 1:
                model.setIssueModeText(activity.getString(R.string.main_order_info_mode_flag2));
                break;
            case 2:
                model.setIssueModeText(activity.getString(R.string.main_order_info_mode_flag3));
                break;
        }
        model.setGoodsAmount(shop.getString("goods_amount"));
        model.setGoodsPrice(shop.getString("goods_price"));
        model.setShopPrice(shop.getString("shop_price"));

        // This early return skips the clear below, so fillViews shows whatever records the list
        // already holds.
        JsonArray goodsArray = shop.getJsonArray("goods");
        if (ObjectUtils.isEmpty(goodsArray)) {
            fillViews(holder);
            return;
        }

        int size = goodsArray.size();
        // Records from an earlier bind are dropped before this order's goods are added.
        model.getOrders().clear();
        for (int i = 0; i < size; i++) {
            JsonObject goods = goodsArray.getJsonObject(i);
            OrderRecord order = new OrderRecord();

            // fillViews shows the returned amount and price only when each is above zero.
            order.setBackAmount(goods.getInt("back_amount"));        // back amount
            order.setBackPrice(goods.getMoney("back_price"));        // back price

            order.setGoodsId(goods.getString("goods_iid"));
            order.setGoodsName(goods.getString("goods_name"));
            order.setGoodsAmount(goods.getString("goods_amount"));
            order.setPrice(goods.getString("goods_price"));
            order.setShopPrice(goods.getString("shop_price"));
            order.setSpecName(goods.getString("goods_spec_name"));    // spec

            // The attribute is set only when non-empty; otherwise the record keeps OrderRecord's
            // default.
            if (!ObjectUtils.isEmpty(goods.getString("goods_attr1_name"))) {
                order.setAttrName(goods.getString("goods_attr1_name"));
            }
            model.getOrders().add(order);
        }

        fillViews(holder);
    }

}
