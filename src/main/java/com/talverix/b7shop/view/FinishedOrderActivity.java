/*
 * Lists the finished orders of one date. The date, order count and shop price come from intent
 * extras and fill the header. FinishedOrderPresenter loads the first page with reload on start and
 * on pull-to-refresh, and loads further pages with loadPage when the list reaches its end. The
 * activity owns the orders list; the adapter reads it and setItems refills it. Tapping a row whose
 * remark is not empty shows that remark through the presenter.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.presenter.FinishedOrderPresenter;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FinishedOrderActivity extends BaseActivity {
    private SwipeToLoadLayout swipeLayout;
    private RefreshRecyclerView recyclerView;

    private FinishedOrderPresenter orderPresenter;
    private String finishDate = "";
    private String orderCount="";
    private String shopPrice="";
    private List<OrderDetail> orders;
    private FinishedOrderActivity.OrderAdapter adapter;

    private RelativeLayout backLayout;
    private TextView titleText;
    private TextView amountText;
    private TextView priceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_finished);
        initData();
        initView();
        initContent();
    }

    private void initData() {
        orders = new ArrayList<>();
        adapter = new FinishedOrderActivity.OrderAdapter();
        orderPresenter = new FinishedOrderPresenter(this);
        // getStringExtra returns null for a missing extra, so these "" defaults are replaced by
        // null whenever the intent lacks the key.
        finishDate = getIntent().getStringExtra("finish_date");
        orderCount = getIntent().getStringExtra("order_count");
        shopPrice = getIntent().getStringExtra("shop_price");
    }

    private void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        amountText = (TextView) findViewById(R.id.tv_order_amount);
        priceText = (TextView) findViewById(R.id.tv_in_price);
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.sll_layout);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.swipe_target);

        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);
        backLayout.setOnClickListener(backClickListener);
    }

    private void initContent() {

        // loadingDialog may be null; the first load starts regardless.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        titleText.setText(finishDate);
        amountText.setText(orderCount);
        priceText.setText(shopPrice);
        // Every load, whether first, refresh or next page, is keyed by finishDate, the same value
        // shown as the title.
        orderPresenter.reload(finishDate);
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            orderPresenter.reload(finishDate);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FinishedOrderActivity.this.finish();
        }
    };
    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            orderPresenter.loadPage(finishDate);
        }
    };

    public RefreshRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public FinishedOrderActivity.OrderAdapter getAdapter() {
        return adapter;
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView timeText;
        private TextView priceText;
        private TextView styleText;
        private View lineView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.tv_number);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            styleText = (TextView) itemView.findViewById(R.id.tv_style);
            lineView = itemView.findViewById(R.id.view_line);
        }
    }

    /**
     * Raw Adapter with a single view type, so every holder is an OrderViewHolder and the cast in
     * onBindViewHolder holds.
     */
    public class OrderAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOrderHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOrderHolder((OrderViewHolder) holder, position);
        }

        public OrderViewHolder createOrderHolder(ViewGroup parent, int viewType) {
            // The row is inflated against its parent with attachToRoot false, so the layout
            // parameters from the item layout are kept.
            return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_order_finished, parent, false));
        }

        public void bindOrderHolder(OrderViewHolder holder, int position) {


            final OrderDetail detail = orders.get(position);
            holder.numberText.setText(detail.getOrderSid());
            holder.priceText.setText(detail.getShopPrice());
            holder.timeText.setText(detail.getFinishTime());
            holder.styleText.setText(detail.getStyleTag());
            // The price text is parsed as Money. A negative value shows red, while zero and
            // positive values use the importance color; for example, "-3.50" is red and "0" is
            // not.
            if (new Money(detail.getShopPrice()).isLessThan(0)) {
                holder.priceText.setTextColor(ContextCompat.getColor(FinishedOrderActivity.this, R.color.text_color_red));
            } else {
                holder.priceText.setTextColor(ContextCompat.getColor(FinishedOrderActivity.this, R.color.color_importance3));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without a remark ignore taps.
                    if(!ObjectUtils.isEmpty(detail.getRemark())) {
                        orderPresenter.showDialog(detail.getRemark());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // orders is created in initData before the adapter, so the count is never taken from a
            // null list.
            return orders.size();
        }


        public void setItems(List<OrderDetail> results) {
            // The shared list is cleared and refilled in place, so the adapter sees the new rows
            // at the next refresh of the view.
            orders.clear();
            for (OrderDetail f : results) {
                orders.add(f);
            }
            recyclerView.notifyDataChanged();
        }
    }
}
