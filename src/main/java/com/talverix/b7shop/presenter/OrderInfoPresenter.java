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

/**
 * Presenter for one order's detail screen. The same model is reused on every load, so any field a
 * bind does not set keeps its value from the previous load.
 */
public class OrderInfoPresenter extends BasePresenter {

    private boolean loading = false;

    private String[] stateTags, stateTags2, backTags;

    private SwipeToLoadLayout swipeLayout;

    private OrderDetail model;

    private TextView printView;

    private OrderInfoActivity activity;

    public OrderInfoPresenter(OrderInfoActivity activity) {
        this.activity = activity;
        initStrings();
        initViews();
    }

    /**
     * Creates the model and the label tables that bindOrder indexes with server tags: 6 state
     * labels (0-5), 5 secondary state labels (0-4) and 4 back labels (0-3). Any tag outside a
     * table's range falls back to index 0.
     */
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
        loadingDialog = activity.getLoadingDialog();
        printView = (TextView) activity.findViewById(R.id.tv_print);
    }

    /**
     * On failure only the loading indicators are cleared, so whatever is already on screen stays.
     */
    public void loadDetail(String shopSid) {
        apiClient.getOrderInfo(shopSid, new ResultListener() {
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
     * The "state_tag" extra carries the state label that bindOrder stores through setBuyerPhone.
     * It is unset if no order was bound yet.
     */
    public void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra("state_tag", model.getBuyerPhone());
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Orders are cleared before the adapter gets the new data. If "data" is empty, the adapter is
     * not updated but the order list is already empty.
     */
    private void bindViews(JsonObject obj) {
        dismissLoading();
        model.getOrders().clear();
        JsonObject item = obj.getJsonObject("data");
        if (!ObjectUtils.isEmpty((Object) item)) {
            activity.getAdapter().setOrderData(item);
        }
    }

    public void reload(String shopSid) {
        loadDetail(shopSid);
    }

    /**
     * Shows the model in the holder. Goods rows are rebuilt from scratch each time, so repeated
     * binds never stack duplicate rows.
     */
    private void fillViews(final OrderInfoActivity.ViewHolder holder) {
        holder.number.setText(model.getShopName());
        holder.state.setText(model.getBuyerPhone());
        holder.orderTime.setText(model.getCarrier());
        // invoiceTitle holds "issue_date" and receiverPhone holds "issue_time_range_name". With no
        // date, only the time range is shown; otherwise the two are joined by two spaces.
        if (ObjectUtils.isEmpty((Object) model.getInvoiceTitle())) {
            holder.sendTime.setText(model.getReceiverPhone());
        } else {
            holder.sendTime.setText(model.getInvoiceTitle() + "  " + model.getReceiverPhone());
        }
        holder.tag.setText(model.getInvoiceNo());
        holder.remark.setText(model.getMemo());
        holder.amount.setText(activity.getString(R.string.main_order_x) + model.getShopId());
        holder.price.setText(activity.getString(R.string.main_order_flag) + model.getBuyerName());
        holder.shopPrice.setText(activity.getString(R.string.main_order_flag) + model.getCreateTime());
        Iterator<OrderRecord> iter = model.getOrders().iterator();
        holder.contentLayout.removeAllViews();
        while (iter.hasNext()) {
            // Inflating with a null root drops the layout's own root params, so params are set
            // below instead.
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
            // Adds an 8dp gap above every goods row.
            lp.setMargins(0, AppSettings.dpToPx2(8), 0, 0);
            view.setLayoutParams(lp);

            OrderRecord rec = iter.next();
            goodsNameView.setText(rec.getPhone());
            goodsPriceView.setText(activity.getString(R.string.main_order_flag) + rec.getImageUrl());
            goodsAmountView.setText(activity.getString(R.string.main_order_x) + rec.getAddress());
            // The returned amount and price are written only when positive. Otherwise those views
            // keep the text from the row layout.
            if (rec.getOrderType() > 0) {
                backAmountView.setText(activity.getString(R.string.main_order_back) + rec.getOrderType());
            }
            if (rec.getGiftOrder().isGreaterThan(0)) {
                backPriceView.setText(activity.getString(R.string.main_order_flag) + rec.getGiftOrder());
            }
            // The spec line stays blank only when both spec and attribute are empty. Otherwise
            // they are joined with three spaces.
            if (ObjectUtils.isEmpty((Object) rec.getCity()) && ObjectUtils.isEmpty((Object) rec.getProvince())) {
                goodsSpecView.setText("");
            } else {
                goodsSpecView.setText(rec.getCity() + "   " + rec.getProvince());
            }

            holder.contentLayout.addView(view);
        }
    }

    /**
     * Each step is checked first, so this can run when no dialog or refresh is active.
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
     * Sends the order sid (kept in shopName) as a one-element array. The label is reported printed
     * only after the printer confirms a receipt. A failed print-data request shows nothing.
     */
    public void print() {
        AppSettings.uiManager.showToast(activity.getString(R.string.start_print));
        JsonArray labels = new JsonArray();
        labels.add(model.getShopName());
        apiClient.getPrintData(labels, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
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
     * Tells the server the label was printed. The outcome is ignored either way.
     */
    public void notifyPrinted() {
        JsonArray labels = new JsonArray();
        labels.add(model.getShopName());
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
     * Copies one order's JSON into the model and then refreshes the holder.
     */
    public void bindOrder(final OrderInfoActivity.ViewHolder holder, JsonObject shop) {

        model.setShopName(shop.getString("order_sid"));
        String strCreateTime = shop.getString("create_time");
        if (!ObjectUtils.isEmpty((Object) strCreateTime)) {
            // The create time, with its decimal suffix stripped, is stored in the carrier field.
            model.setCarrier(AppUtils.stripDecimalSuffix(strCreateTime));
        }

        // A missing or empty tag counts as 0. A present tag must be a decimal integer, because
        // Integer.parseInt throws on other text.
        int backTag = 0, stateTag = 0, stateTag2 = 0;
        if (!ObjectUtils.isEmpty((Object) shop.getString("back_tag"))) {
            backTag = Integer.parseInt(shop.getString("back_tag"));
        }
        if (!ObjectUtils.isEmpty((Object) shop.getString("state_tag"))) {
            stateTag = Integer.parseInt(shop.getString("state_tag"));
        }
        if (!ObjectUtils.isEmpty((Object) shop.getString("state_tag2"))) {
            stateTag2 = Integer.parseInt(shop.getString("state_tag2"));
        }

        // A non-zero back tag overrides the state. For example, back_tag 2 gives backTags[2]
        // whatever state_tag is. With back_tag 0, state_tag 1 and state_tag2 of 1 or more, the
        // label is main_order_state_tag1_1.
        if (backTag == 0) {
            if (stateTag >= 0 && stateTag < stateTags.length) {
                if (stateTag == 1) {
                    if (stateTag2 >= 1) {
                        model.setBuyerPhone(activity.getString(R.string.main_order_state_tag1_1));
                    } else {
                        model.setBuyerPhone(stateTags[stateTag]);
                    }
                } else {
                    model.setBuyerPhone(stateTags[stateTag]);
                }
            } else {
                model.setBuyerPhone(stateTags[0]);
            }
        } else {
            if (backTag >= 0 && backTag < backTags.length) {
                model.setBuyerPhone(backTags[backTag]);
            } else {
                model.setBuyerPhone(backTags[0]);
            }
        }

        // The secondary state label is chosen on its own and stored as deliveryAddress.
        if (stateTag2 >= 0 && stateTag2 < stateTags2.length) {
            model.setDeliveryAddress(stateTags2[stateTag2]);
        } else {
            model.setDeliveryAddress(stateTags2[0]);
        }

        model.setPayTime(shop.getString("buyer_name"));
        model.setExpireTime(shop.getString("buyer_mobile"));
        model.setLogisticsNo(shop.getString("buyer_address"));
        model.setMemo(shop.getString("buyer_remark"));
        model.setReceiverPhone(shop.getString("issue_time_range_name"));
        model.setInvoiceTitle(shop.getString("issue_date"));

        String strIssueDate = shop.getString("issue_date");
        // This is exact string equality, so issue_date must use the same format as
        // getTomorrowDate. INVISIBLE hides the print button but keeps its space in the layout.
        if (AppUtils.getTomorrowDate().equals(strIssueDate)) {
            printView.setVisibility(View.INVISIBLE);
        } else {
            printView.setVisibility(View.VISIBLE);
        }

        int issueTag = 0;
        if (!ObjectUtils.isEmpty((Object) shop.getString("issue_tag"))) {
            issueTag = shop.getInt("issue_tag");
        }
        // Values other than 0-2 leave invoiceNo as it was from the previous bind.
        switch (issueTag) {
            case 0:
                model.setInvoiceNo(activity.getString(R.string.main_order_info_mode_flag1));
                break;
            case 1:
                model.setInvoiceNo(activity.getString(R.string.main_order_info_mode_flag2));
                break;
            case 2:
                model.setInvoiceNo(activity.getString(R.string.main_order_info_mode_flag3));
                break;
        }
        model.setShopId(shop.getString("goods_amount"));
        model.setBuyerName(shop.getString("goods_price"));
        model.setCreateTime(shop.getString("shop_price"));

        JsonArray goodsArray = shop.getJsonArray("goods");
        // This path does not clear the order list. Only bindViews clears it before a load.
        if (ObjectUtils.isEmpty(goodsArray)) {
            fillViews(holder);
            return;
        }

        int size = goodsArray.size();
        model.getOrders().clear();
        for (int i = 0; i < size; i++) {
            JsonObject goods = goodsArray.getJsonObject(i);
            OrderRecord order = new OrderRecord();

            // The returned amount is stored as orderType and the returned price as giftOrder.
            // fillViews shows each only when it is above zero.
            order.setOrderType(goods.getInt("back_amount"));        // back amount
            order.setGiftOrder(goods.getMoney("back_price"));        // back price

            order.setProductName(goods.getString("goods_iid"));
            order.setPhone(goods.getString("goods_name"));
            order.setAddress(goods.getString("goods_amount"));
            order.setImageUrl(goods.getString("goods_price"));
            order.setTitle(goods.getString("shop_price"));
            order.setCity(goods.getString("goods_spec_name"));    // spec

            // The attribute is copied only when non-empty.
            if (!ObjectUtils.isEmpty((Object) goods.getString("goods_attr1_name"))) {
                order.setProvince(goods.getString("goods_attr1_name"));
            }
            model.getOrders().add(order);
        }

        fillViews(holder);
    }

}
