/*
 * Shows a pull-to-refresh, load-more list of OrderDetail rows with their OrderRecord goods lines,
 * backed by a TomorrowOrderList presenter. It reuses the today-order layouts with the selection
 * button and print tag hidden. onActivityCreated creates the presenter, adapter and orders list,
 * wires the views, shows the dialog if present and calls presenter.reload. Refresh and visibility
 * changes call reload, load-more calls loadOrders, and the presenter fills orders through
 * getAdapter().setData. A row tap stores selectedIndex and calls openOrder; onActivityResult later
 * uses that index to update the row's state text.
 */
package com.talverix.b7shop.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.squareup.picasso.Picasso;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.presenter.TomorrowOrderList;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TomorrowOrderFragment extends BaseFragment {
    private SwipeToLoadLayout refreshLayout;
    private RefreshRecyclerView recyclerView;

    private TomorrowOrderList presenter;

    /**
     * Shared between the fragment and the adapter. setData replaces its contents in place, and
     * every bind reads from it.
     */
    private List<OrderDetail> orders;
    private TomorrowOrderAdapter adapter;

    /**
     * Returns the list adapter.
     */
    public TomorrowOrderAdapter getAdapter() {
        return adapter;
    }

    public RefreshRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Set by itemClickListener before openOrder, then read in onActivityResult to find the row to
     * update.
     */
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same fragment_order_today layout as the today list, inflated with no parent.
        return inflater.inflate(R.layout.fragment_order_today, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initPresenter runs first because initViews hands adapter to the RecyclerView. getView()
        // is already set because onCreateView has returned.
        initPresenter();
        initViews();
        loadData();
    }

    /**
     * This leaves AppSettings.ordersChanged set, so it refreshes on every call while isVisible() holds and the
     * flag stays on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && AppSettings.ordersChanged) {
            refreshOrders();
        }
    }

    @Override
    protected void onFragmentVisible() {
        // The dialog is optional; the reload runs without it.
        if (dialog != null) {
            dialog.show();
        }
        refreshOrders();
    }

    /**
     * For request code 11, the "state_tag" extra replaces the getStateText value of the row at
     * selectedIndex, and only that row is redrawn. Empty or unchanged values and stale indexes are
     * skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && !ObjectUtils.isEmpty(data) && selectedIndex < orders.size()) {
            OrderDetail order = orders.get(selectedIndex);
            String from = data.getStringExtra("state_tag");
            if (!ObjectUtils.isEmpty(from) && !from.equals(order.getStateText())) {
                order.setStateText(from);
                adapter.notifyItemChanged(selectedIndex);
            }
        }
    }

    private void initPresenter() {
        presenter = new TomorrowOrderList(this);
        orders = new ArrayList<>();
        adapter = new TomorrowOrderAdapter();
    }

    private void initViews() {
        refreshLayout = (SwipeToLoadLayout) getView().findViewById(R.id.stl_layout);
        recyclerView = (RefreshRecyclerView) getView().findViewById(R.id.swipe_target);
        // Load-more goes through loadMoreListener to presenter.loadOrders; swipe refresh goes
        // through refreshListener to presenter.reload.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Set while orders is still empty, before any row has been bound, so every bound row gets
        // the tap listener.
        adapter.setItemClickListener(itemClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void loadData() {
        if (dialog != null) {
            dialog.show();
        }
        refreshOrders();
    }

    private void refreshOrders() {
        presenter.reload();
    }

    private void loadMoreOrders() {
        presenter.loadOrders();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshOrders();
        }
    };

    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadMoreOrders();
        }
    };

    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int index) {
            // Recorded before openOrder so the later result can be applied to this row.
            selectedIndex = index;
            presenter.openOrder(index);
        }
    };

    /**
     * Reuses the today-order item views. The select button and print tag are hidden once here and
     * bindHolder never changes them, so they stay hidden through recycling.
     */
    class TomorrowOrderHolder extends RecyclerView.ViewHolder {
        private TextView orderIdView;
        private TextView orderNumberView;
        private TextView stateView;
        private TextView orderPriceView;
        private TextView sendTimeView;
        private LinearLayout contentLayout;
        private Button selectButton;
        private TextView printTagView;

        public TomorrowOrderHolder(View itemView) {
            super(itemView);
            orderIdView = (TextView) itemView.findViewById(R.id.tv_order);
            orderNumberView = (TextView) itemView.findViewById(R.id.tv_order_number);
            stateView = (TextView) itemView.findViewById(R.id.tv_state);
            orderPriceView = (TextView) itemView.findViewById(R.id.tv_order_price);
            sendTimeView = (TextView) itemView.findViewById(R.id.tv_send_time);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.layout_content);
            selectButton = (Button) itemView.findViewById(R.id.btn_order_select);
            printTagView = (TextView) itemView.findViewById(R.id.tv_is_print);

            selectButton.setVisibility(View.GONE);
            printTagView.setVisibility(View.GONE);

            orderIdView.setTextSize(AppSettings.textSize14);
            orderNumberView.setTextSize(AppSettings.textSize14);
            stateView.setTextSize(AppSettings.textSize14);
            orderPriceView.setTextSize(AppSettings.textSize14);
            sendTimeView.setTextSize(AppSettings.textSize14);
        }
    }

    public class TomorrowOrderAdapter extends RecyclerView.Adapter {
        private IntCallback clickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TomorrowOrderHolder) holder, position);
        }

        /**
         * Inflates item_order_today with the parent's context and attachToRoot false, leaving the
         * add to RecyclerView.
         */
        public TomorrowOrderHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_order_today, parent, false);
            return new TomorrowOrderHolder(itemView);
        }

        public void bindHolder(TomorrowOrderHolder holder, final int position) {
            final OrderDetail order = orders.get(position);
            holder.orderNumberView.setText(order.getOrderSid());
            holder.stateView.setText(order.getStateText());
            // The price text is main_order_flag followed directly by getGoodsPrice.
            holder.orderPriceView.setText(TomorrowOrderFragment.this.getString(R.string.main_order_flag) + order.getGoodsPrice());
            holder.sendTimeView.setText(order.getIssueTimeRange());
            // Clearing first matters because holders are reused. Otherwise the previous order's
            // goods lines would stay above the new ones.
            holder.contentLayout.removeAllViews();
            // Each OrderRecord gets a freshly inflated sub-view; an order with no records shows no
            // goods lines.
            Iterator<OrderRecord> iterator = order.getOrders().iterator();
            while (iterator.hasNext()) {
                View view = LayoutInflater.from(ShopApplication.getInstance())
                        .inflate(R.layout.subitem_order_today, holder.contentLayout, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                TextView goodsNameView = (TextView) view.findViewById(R.id.tv_goods_name);
                TextView goodsAmountView = (TextView) view.findViewById(R.id.tv_goods_amount);
                TextView goodsSpecView = (TextView) view.findViewById(R.id.tv_goods_spec);
                ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
                View separatorView = (View) view.findViewById(R.id.view_line);
                // With 3 records, hasNext() is false only after the third next(), so only that
                // line's separator is hidden.
                OrderRecord record = iterator.next();
                if (!iterator.hasNext()) {
                    separatorView.setVisibility(View.INVISIBLE);
                }
                // default_pic is shown while the image loads and if the load fails.
                Picasso.with(ShopApplication.getContext())
                        .load(record.getImageUrl())
                        .placeholder(R.mipmap.default_pic)
                        .error(R.mipmap.default_pic).into(iconView);
                goodsNameView.setText(record.getGoodsName());
                goodsAmountView.setText(TomorrowOrderFragment.this.getString(R.string.main_order_x) + record.getGoodsAmount());
                // The text is empty only when both the spec and attr names are empty; otherwise
                // the two are joined with three spaces.
                goodsSpecView.setText((ObjectUtils.isEmpty(record.getSpecName()) && ObjectUtils.isEmpty(record.getAttrName())) ? "" : record.getSpecName() + "   " + record.getAttrName());

                goodsNameView.setTextSize(AppSettings.textSize14);
                goodsAmountView.setTextSize(AppSettings.textSize14);
                goodsSpecView.setTextSize(AppSettings.textSize11);

                holder.contentLayout.addView(view);
            }

            // The listener is attached only when one was set, and it reports the position captured
            // at bind time.
            if (clickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onSelect(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Clears orders and copies in the new elements. The caller's list is not kept, and an
         * empty list leaves no rows.
         */
        public void setData(List<OrderDetail> items) {
            orders.clear();
            for (OrderDetail item : items) {
                orders.add(item);
            }
            recyclerView.notifyDataChanged();
        }

        /**
         * Called once from initViews.
         */
        public void setItemClickListener(IntCallback clickListener) {
            this.clickListener = clickListener;
        }
    }
}
