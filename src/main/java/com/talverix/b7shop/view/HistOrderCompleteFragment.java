/*
 * Lists completed order days, one row per finish_date with its order count and shop income, and
 * opens HistDetailSummary for a tapped day. The fragment owns orderList, which the inner
 * CompleteAdapter binds from; setData replaces it and appendData extends it, each ending with a
 * redraw of the RefreshRecyclerView. An OrderListPresenter built on this fragment does the
 * loading. It runs loadCompleteOrders with empty arguments once the activity exists and
 * reloadFirstPage each time the fragment becomes visible. It also runs resetFilters on swipe-down,
 * its onRefresh at the end of the list, and bindFilter when the date area is tapped.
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
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.OrderListPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

/**
 * 历史订单:已完成订单
 */

public class HistOrderCompleteFragment extends BaseFragment {

    private OrderListPresenter presenter;
    private CompleteAdapter adapter;
    private RefreshRecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private JsonArray orderList;

    /**
     * The rl_date area; tapping it calls the presenter's bindFilter.
     */
    private View dateLayout;

    /**
     * Public so that callers outside the fragment can pass result pages to the adapter.
     */
    public CompleteAdapter getAdapter() {
        return adapter;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are dropped, and the returned
        // view is attached by the fragment manager.
        return inflater.inflate(R.layout.fragment_hist_order_complete, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs here because initViews reads views through getView(), which only returns the
        // view after onCreateView has returned.
        initData();
        initViews();
        loadData();
    }

    @Override
    protected void onFragmentVisible() {
        // The old rows are dropped before the first page is requested again, so stale entries are
        // not shown while it loads.
        clearSource();
        presenter.reloadFirstPage();
    }

    @Override
    public void clearSource() {
        // Only a non-empty list is cleared, so an already empty one skips the redraw. After
        // clearing, orderList stays null until setData assigns a new array.
        if (!ObjectUtils.isEmpty(orderList)) {
            orderList = null;
            recyclerView.notifyDataChanged();
        }
    }

    private void initData() {
        presenter = new OrderListPresenter(this);
        adapter = new CompleteAdapter();
        orderList = new JsonArray();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            presenter.resetFilters();
        }
    };

    /**
     * The null check is needed because this listener is built when the fragment is constructed,
     * before initData assigns presenter.
     */
    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (presenter != null)
                presenter.onRefresh();
        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.bindFilter();
        }
    };

    private void initViews() {
        dateLayout = getView().findViewById(R.id.rl_date);
        recyclerView = (RefreshRecyclerView) getView().findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) getView().findViewById(R.id.sll_layout);

        // Enabling load-more lets the RefreshRecyclerView fire loadMoreListener near the end of
        // the list.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);
        dateLayout.setOnClickListener(dateClickListener);
        // Until this runs, the adapter's clickListener is null and row taps do nothing.
        adapter.setClickListener(itemClickListener);

        TextView tv_fxd_dt = (TextView) getView().findViewById(R.id.tv_date);
        TextView tv_fxd_sum = (TextView) getView().findViewById(R.id.tv_order_number);
        TextView tv_price = (TextView) getView().findViewById(R.id.tv_price);
        tv_fxd_dt.setTextSize(AppSettings.textSize14);
        tv_fxd_sum.setTextSize(AppSettings.textSize14);
        tv_price.setTextSize(AppSettings.textSize14);
    }

    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int index) {
            // Rejects indexes outside 0..size-1, such as the -1 that getAdapterPosition reports
            // for an unbound row.
            if (index >= 0 && index <= orderList.size() - 1) {
                String finishDate = orderList.getJsonObject(index).getString("finish_date");
                String orderCount = orderList.getJsonObject(index).getString("order_count");
                String shopPrice = orderList.getJsonObject(index).getString("shop_price");

                Intent intent = new Intent(HistOrderCompleteFragment.this.getContext(), HistDetailSummary.class);
                // These keys must match the ones HistDetailSummary reads in loadIntentExtras; that
                // screen then searches by the finish_date passed here.
                intent.putExtra("finish_date", finishDate);
                intent.putExtra("order_count", orderCount);
                intent.putExtra("shop_price", shopPrice);
                startActivity(intent);
            }
        }
    };

    private void loadData() {
        presenter.loadCompleteOrders("", "");
    }

    /**
     * Caches the row views and sets their text size once per inflated view rather than on each
     * bind.
     */
    private class CompleteViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private TextView dateView;
        private TextView incomeView;
        private TextView countView;

        private CompleteViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_parent);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            incomeView = (TextView) itemView.findViewById(R.id.tv_income);
            countView = (TextView) itemView.findViewById(R.id.tv_count);
            dateView.setTextSize(AppSettings.textSize15);
            incomeView.setTextSize(AppSettings.textSize15);
            countView.setTextSize(AppSettings.textSize15);
        }
    }

    public class CompleteAdapter extends RecyclerView.Adapter {

        private IntCallback clickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CompleteViewHolder) holder, position);
        }

        public CompleteViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item root's layout_ attributes are not applied.
            View view = LayoutInflater.from(HistOrderCompleteFragment.this.getContext()).inflate(R.layout.item_order_summary_finished, null);
            return new CompleteViewHolder(view);
        }

        public void bindHolder(final CompleteViewHolder holder, int position) {
            // A position outside 0..size-1 leaves the holder unchanged.
            if (position >= 0 && position <= orderList.size() - 1) {
                JsonObject data = orderList.get(position);
                holder.countView.setText(data.getString("order_count"));
                holder.dateView.setText(data.getString("finish_date"));
                holder.incomeView.setText(data.getString("shop_price"));
                // The listener is replaced on each bind. Reading getAdapterPosition at click time
                // gives the row's current index rather than the one it had when bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (clickListener != null) {
                            clickListener.onSelect(position);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return ObjectUtils.isEmpty(orderList) ? 0 : orderList.size();
        }

        public void setData(JsonArray data) {
            // Stores the given array itself, so later appendData calls grow that same array.
            orderList = data;
            recyclerView.notifyDataChanged();
        }

        public void appendData(JsonArray data) {
            // An empty page only triggers showNoMoreData. Otherwise a page of 10 after 20 rows
            // gives 30, with a single redraw after the loop.
            if (ObjectUtils.isEmpty(data)) {
                recyclerView.showNoMoreData();
            } else {
                for (int i = 0; i < data.size(); i++) {
                    orderList.add(data.get(i));
                }
                recyclerView.notifyDataChanged();
            }
        }

        /**
         * Private, yet callable from initViews because Java lets an outer class use its inner
         * class's private members.
         */
        private void setClickListener(IntCallback clickListener) {
            this.clickListener = clickListener;
        }
    }
}
