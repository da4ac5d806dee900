/*
 * Lists orders as OrderDetail rows, each with its nested OrderRecord goods lines, and lets the
 * user flag unprinted orders and send their order ids to a TodayOrderList presenter for printing.
 * onActivityCreated creates the presenter and adapter, wires the views, then calls checkVersion,
 * syncOrders and resetAndReload in that order. The presenter fills the list through
 * getAdapter().setData. The fragment, its listeners and the adapter all read and write the same
 * orders list and each OrderDetail's selected flag. A row tap stores selectedIndex and opens the
 * order, and onActivityResult later uses that index to patch the row's state text.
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
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.presenter.TodayOrderList;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.LoadingHelper;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TodayOrderFragment extends BaseFragment {
    private SwipeToLoadLayout refreshLayout;
    private RefreshRecyclerView recyclerView;
    private Button selectAllButton;
    private TextView printView;
    private LinearLayout selectAllLayout;

    private TodayOrderList presenter;

    /**
     * Shared by the fragment and its adapter; setData refills it in place. Selection lives in each
     * OrderDetail's selected flag, not in the views.
     */
    private List<OrderDetail> orders;
    private TodayOrderAdapter adapter;

    /**
     * Returns the list adapter.
     */
    public TodayOrderAdapter getAdapter() {
        return adapter;
    }

    public RefreshRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Position of the last tapped row. It is set in itemClickListener, read back in
     * onActivityResult, and not reset after use.
     */
    private int selectedIndex;

    /**
     * Assigned only in initViews; its action callback asks the presenter to load notices.
     */
    private LoadingHelper loadingHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against
        // container.
        return inflater.inflate(R.layout.fragment_order_today, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is usable here because onCreateView has already returned the layout.
        // initPresenter must come before initViews, which attaches adapter to the list.
        initPresenter();
        initViews();
        loadData();
    }

    @Override
    protected void onFragmentVisible() {
        // The refresh still runs when dialog is null.
        if (dialog != null) {
            dialog.show();
        }
        refreshOrders();
    }

    /**
     * For request code 11, the "state_tag" extra replaces the getStateText value of the row at
     * selectedIndex, and only that row is redrawn. The size check skips rows that are no longer in
     * the list. An empty or unchanged value leaves the row alone.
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

    /**
     * The list refreshes only when isVisible() holds and AppSettings.ordersChanged is set. The flag is then
     * cleared whatever the outcome, so one setting triggers at most one refresh here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && AppSettings.ordersChanged) {
            refreshOrders();
        }
        AppSettings.ordersChanged = false;
    }

    /**
     * Anchors the loading helper at refreshLayout. The guard returns early while
     * ObjectUtils.isEmpty reports loadingHelper empty, since it is only assigned in initViews.
     */
    public void showLoading() {
        if (ObjectUtils.isEmpty(loadingHelper)) {
            return;
        }
        loadingHelper.showAt(refreshLayout);
    }

    /**
     * Dismisses only when the helper is showing, so a repeated call, or a call with nothing shown,
     * does nothing.
     */
    public void hideLoading() {
        if (ObjectUtils.isEmpty(loadingHelper)) {
            return;
        }
        if (loadingHelper.isShowing()) {
            loadingHelper.dismiss();
        }
    }

    private void initPresenter() {
        presenter = new TodayOrderList(this);
        orders = new ArrayList<>();
        adapter = new TodayOrderAdapter();
    }

    private void initViews() {
        refreshLayout = (SwipeToLoadLayout) getView().findViewById(R.id.stl_layout);
        recyclerView = (RefreshRecyclerView) getView().findViewById(R.id.swipe_target);
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        selectAllButton = (Button) getView().findViewById(R.id.btn_all_select);
        printView = (TextView) getView().findViewById(R.id.tv_print);
        selectAllLayout = (LinearLayout) getView().findViewById(R.id.ll_all_select);

        adapter.setItemClickListener(itemClickListener);
        selectAllLayout.setOnClickListener(selectAllClickListener);
        printView.setOnClickListener(printClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);

        loadingHelper = new LoadingHelper(getActivity());
        // Its onAction callback runs loadingListener, which calls presenter.loadNotices.
        loadingHelper.setListener(loadingListener);
    }

    private void loadData() {
        if (dialog != null) {
            dialog.show();
        }

        // The first load makes three presenter calls in a fixed order: checkVersion, syncOrders,
        // then the list reload that onFragmentVisible and pull-to-refresh also use.
        presenter.checkVersion();

        presenter.syncOrders();

        refreshOrders();
    }

    /**
     * Pull-to-refresh, visibility and the onResume() path all use resetAndReload; load-more uses
     * loadOrders.
     */
    private void refreshOrders() {
        presenter.resetAndReload();
    }

    private void loadMoreOrders() {
        presenter.loadOrders();
    }

    private LoadingHelper.Listener loadingListener = new LoadingHelper.Listener() {
        @Override
        public void onAction() {
            presenter.loadNotices();
        }
    };

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The direction is decided by the header button's own selected state alone; row-level
            // taps in bindHolder do not change it.
            if (selectAllButton.isSelected()) {
                selectAllButton.setSelected(false);
                // Deselecting clears every order, printed or not.
                for (int i = 0; i < orders.size(); i++) {
                    orders.get(i).setSelected(false);
                }
            } else {
                selectAllButton.setSelected(true);
                // Only orders that have not been printed yet get selected
                for (int i = 0; i < orders.size(); i++) {
                    OrderDetail order = orders.get(i);
                    // Printed rows are cleared explicitly, so a printed row flagged by hand is
                    // dropped. Print labels [0, 1, 0] end as selected [true, false, true].
                    if (order.getPrintLabel() == 0) {
                        order.setSelected(true);
                    } else {
                        order.setSelected(false);
                    }
                }
            }
            // Rebinds the rows so each selectButton picks up the new flags from isSelected.
            recyclerView.notifyDataChanged();
        }
    };

    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collects getOrderSid from every flagged order; each row shows that same value in
            // orderNumberView. With nothing flagged, a toast asks for a selection and nothing is
            // sent.
            JsonArray names = new JsonArray();
            for (int i = 0; i < orders.size(); i++) {
                OrderDetail order = orders.get(i);
                if (order.isSelected()) {
                    names.add(order.getOrderSid());
                }
            }
            // Order ids go in list order; for example, flags on rows 0 and 2 give a two-element
            // array holding their ids.
            if (names.size() > 0) {
                presenter.printOrder(names);
            } else {
                AppSettings.uiManager.showToast(getString(R.string.main_select_order));
            }
        }
    };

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
            // Stored before openOrder so that onActivityResult can find the row to patch.
            selectedIndex = index;
            presenter.openOrder(index);
        }
    };

    /**
     * Holds a row's views, including selectLayout, whose click toggles the row's selection. Text
     * sizes from AppSettings are applied once per holder.
     */
    class TodayOrderHolder extends RecyclerView.ViewHolder {
        private TextView orderIdView;
        private TextView orderNumberView;
        private TextView stateView;
        private TextView orderPriceView;
        private TextView sendTimeView;
        private LinearLayout contentLayout;
        private Button selectButton;
        private TextView printTagView;
        private LinearLayout selectLayout;

        public TodayOrderHolder(View itemView) {
            super(itemView);
            orderIdView = (TextView) itemView.findViewById(R.id.tv_order);
            orderNumberView = (TextView) itemView.findViewById(R.id.tv_order_number);
            stateView = (TextView) itemView.findViewById(R.id.tv_state);
            orderPriceView = (TextView) itemView.findViewById(R.id.tv_order_price);
            sendTimeView = (TextView) itemView.findViewById(R.id.tv_send_time);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.layout_content);
            selectButton = (Button) itemView.findViewById(R.id.btn_order_select);
            printTagView = (TextView) itemView.findViewById(R.id.tv_is_print);
            selectLayout = (LinearLayout) itemView.findViewById(R.id.ll_order_select);

            orderIdView.setTextSize(AppSettings.textSize14);
            orderNumberView.setTextSize(AppSettings.textSize14);
            stateView.setTextSize(AppSettings.textSize14);
            orderPriceView.setTextSize(AppSettings.textSize14);
            sendTimeView.setTextSize(AppSettings.textSize14);
        }
    }

    public class TodayOrderAdapter extends RecyclerView.Adapter {
        private IntCallback clickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TodayOrderHolder) holder, position);
        }

        /**
         * Inflates from ShopApplication.getInstance() rather than the parent's context.
         * attachToRoot is false, so RecyclerView adds the view itself.
         */
        public TodayOrderHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(ShopApplication.getInstance())
                    .inflate(R.layout.item_order_today, parent, false);
            return new TodayOrderHolder(itemView);
        }

        public void bindHolder(final TodayOrderHolder holder, final int position) {
            final OrderDetail detail = orders.get(position);
            holder.orderNumberView.setText(detail.getOrderSid());
            holder.stateView.setText(detail.getStateText());
            // The price text is the main_order_flag string followed directly by getGoodsPrice.
            holder.orderPriceView.setText(TodayOrderFragment.this.getString(R.string.main_order_flag) + detail.getGoodsPrice());
            holder.sendTimeView.setText(detail.getIssueTimeRange());
            // Goods lines from the previous bind are removed first because holders are reused.
            // Without this, a recycled row would show the old order's lines plus the new ones.
            holder.contentLayout.removeAllViews();
            // The select button appears only when getPrintLabel() is 0. The same test picks
            // order_print or order_printed and the green or gray background.
            if (detail.getPrintLabel() == 0) {
                holder.selectButton.setVisibility(View.VISIBLE);
            } else {
                holder.selectButton.setVisibility(View.GONE);
            }

            holder.printTagView.setText(TodayOrderFragment.this.getResources().getString(detail.getPrintLabel() == 0 ? R.string.order_print : R.string.order_printed));
            holder.printTagView.setBackground(TodayOrderFragment.this.getResources().getDrawable(detail.getPrintLabel() == 0 ? R.drawable.green_corners2 : R.drawable.glay_corners2));

            // The button mirrors the model flag on every bind, so recycled holders never keep
            // another order's state.
            holder.selectButton.setSelected(detail.isSelected());

            // Toggles the model flag and this holder's button in place, with no adapter notify, so
            // the print click sees the change at once.
            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detail.isSelected()) {
                        detail.setSelected(false);
                        holder.selectButton.setSelected(false);
                    } else {
                        detail.setSelected(true);
                        holder.selectButton.setSelected(true);
                    }
                }
            });

            // Each bind inflates a fresh sub-view per OrderRecord; an order with no records leaves
            // contentLayout empty.
            Iterator<OrderRecord> iterator = detail.getOrders().iterator();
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
                // hasNext() right after next() is false only for the last record. With 3 records,
                // only the third hides its separator line.
                OrderRecord record = iterator.next();
                if (!iterator.hasNext()) {
                    separatorView.setVisibility(View.INVISIBLE);
                }
                // Picasso shows default_pic while loading and when the load fails.
                Picasso.with(ShopApplication.getContext())
                        .load(record.getImageUrl())
                        .placeholder(R.mipmap.default_pic)
                        .error(R.mipmap.default_pic).into(iconView);
                goodsNameView.setText(record.getGoodsName());
                goodsAmountView.setText(TodayOrderFragment.this.getString(R.string.main_order_x) + record.getGoodsAmount());
                // The text is blank only when both the spec and attr names are empty; otherwise
                // the two are joined with three spaces.
                goodsSpecView.setText((ObjectUtils.isEmpty(record.getSpecName()) && ObjectUtils.isEmpty(record.getAttrName())) ? "" : record.getSpecName() + "   " + record.getAttrName());

                goodsNameView.setTextSize(AppSettings.textSize14);
                goodsAmountView.setTextSize(AppSettings.textSize14);
                goodsSpecView.setTextSize(AppSettings.textSize11);
                holder.contentLayout.addView(view);
            }

            // The click listener is attached only if one was set before this bind, and it reports
            // the position captured at bind time.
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
         * Clears orders and copies the given elements into it; the passed list itself is not kept.
         * Selection flags travel with the OrderDetail objects supplied.
         */
        public void setData(List<OrderDetail> items) {
            orders.clear();
            for (OrderDetail item : items) {
                orders.add(item);
            }
            recyclerView.notifyDataChanged();
        }

        /**
         * Set from initViews; rows bound before this call get no click listener.
         */
        public void setItemClickListener(IntCallback clickListener) {
            this.clickListener = clickListener;
        }
    }
}
