/*
 * Lists unfinished orders, each row showing its order_sid, create_date, state_tag and goods_price,
 * and opens OrderInfoActivity for a tapped order. The fragment owns orderList and the inner
 * NoCompleteAdapter binds from it. setData and appendData replace or extend that list, then redraw
 * the RefreshRecyclerView. No request is made in onActivityCreated. Instead, the
 * OrderListPresenter is driven by resetFilters on resume and on swipe-down, reloadFirstPage when
 * the fragment becomes visible, onRefresh at the end of the list, and bindFilter from the
 * order-date area.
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
 * 未完成订单
 */

public class HistOrderNoCompleteFragment extends BaseFragment {

    private OrderListPresenter presenter;
    private NoCompleteAdapter adapter;
    private RefreshRecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private JsonArray orderList;

    /**
     * isVisible is false while the host keeps this fragment hidden, so only the fragment on screen
     * resets its filters on resume. The null check covers a resume before initData has run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && presenter != null) {
            presenter.resetFilters();
        }
    }

    /**
     * Public so that callers outside the fragment can pass result pages to the adapter.
     */
    public NoCompleteAdapter getAdapter() {
        return adapter;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are dropped, and the fragment
        // manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_hist_order_no_complete, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() only returns the view after onCreateView has returned, which is why view setup
        // happens here.
        initData();
        initViews();
    }

    private void initData() {
        presenter = new OrderListPresenter(this);
        adapter = new NoCompleteAdapter();
        orderList = new JsonArray();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            presenter.resetFilters();
        }
    };

    /**
     * The null check is needed because this listener is built at construction, before initData
     * assigns presenter.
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
        recyclerView = (RefreshRecyclerView) getView().findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) getView().findViewById(R.id.sll_layout);

        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);
        // The order-date area is looked up inline because only its click listener is needed.
        getView().findViewById(R.id.rl_order_date).setOnClickListener(dateClickListener);
        // Until this runs, row taps are ignored because the adapter's clickListener is null.
        adapter.setClickListener(itemClickListener);

        TextView tv_fxd_dt = (TextView) getView().findViewById(R.id.tv_date);
        TextView tv_fxd_sum = (TextView) getView().findViewById(R.id.tv_order_number);
        TextView tv_price = (TextView) getView().findViewById(R.id.tv_price);
        TextView tv_state = (TextView) getView().findViewById(R.id.tv_state);

        tv_fxd_dt.setTextSize(AppSettings.textSize14);
        tv_fxd_sum.setTextSize(AppSettings.textSize14);
        tv_price.setTextSize(AppSettings.textSize14);
        tv_state.setTextSize(AppSettings.textSize14);
    }

    @Override
    protected void onFragmentVisible() {
        // Clearing first means no rows from the previous load are shown while the first page is
        // fetched again.
        clearSource();
        presenter.reloadFirstPage();
    }

    @Override
    public void clearSource() {
        // An empty list is left alone and not redrawn. A non-empty one becomes null until setData
        // assigns a new array.
        if (!ObjectUtils.isEmpty(orderList)) {
            orderList = null;
            recyclerView.notifyDataChanged();
        }
    }

    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int index) {
            // Only indexes 0..size-1 open an order, so the -1 that getAdapterPosition gives for an
            // unbound row is dropped.
            if (index >= 0 && index <= orderList.size() - 1) {
                String orderId = orderList.getJsonObject(index).getString("order_sid");
                Intent intent = new Intent(HistOrderNoCompleteFragment.this.getContext(), OrderInfoActivity.class);
                // Uses the same extra key as HistDetailSummary, taken from the main_order_id
                // string resource, so both screens launch OrderInfoActivity the same way.
                intent.putExtra(getString(R.string.main_order_id), orderId);
                startActivity(intent);
            }
        }
    };

    private class NoCompleteViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView priceView;
        private TextView orderNumView;
        private TextView stateView;

        /**
         * Text sizes are set once per inflated row, not on each bind.
         */
        private NoCompleteViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            orderNumView = (TextView) itemView.findViewById(R.id.tv_order_number);
            stateView = (TextView) itemView.findViewById(R.id.tv_state);
            dateView.setTextSize(AppSettings.textSize12);
            priceView.setTextSize(AppSettings.textSize12);
            orderNumView.setTextSize(AppSettings.textSize12);
            stateView.setTextSize(AppSettings.textSize12);
        }
    }

    public class NoCompleteAdapter extends RecyclerView.Adapter {

        private IntCallback clickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((NoCompleteViewHolder) holder, position);
        }

        public NoCompleteViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item root's layout_ attributes are not applied.
            View view = LayoutInflater.from(HistOrderNoCompleteFragment.this.getContext()).inflate(R.layout.item_order_summary_no_finished, null);
            return new NoCompleteViewHolder(view);
        }

        public void bindHolder(final NoCompleteViewHolder holder, int position) {
            if (position >= 0 && position <= orderList.size() - 1) {
                JsonObject data = orderList.get(position);
                holder.orderNumView.setText(data.getString("order_sid"));
                holder.dateView.setText(data.getString("create_date"));
                holder.stateView.setText(data.getString("state_tag"));
                // The price cell is the main_order_flag string followed directly by goods_price,
                // with nothing between them.
                holder.priceView.setText(HistOrderNoCompleteFragment.this.getString(R.string.main_order_flag) + data.getString("goods_price"));
                // Reading getAdapterPosition at click time reports the row's current index, even
                // if rows have moved since binding.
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
            // The array is stored, not copied, so appendData grows the caller's array.
            orderList = data;
            recyclerView.notifyDataChanged();
        }

        public void appendData(JsonArray data) {
            // An empty page calls showNoMoreData and adds nothing. Otherwise the rows are appended
            // in order and the list is redrawn once.
            if (ObjectUtils.isEmpty(data)) {
                recyclerView.showNoMoreData();
            } else {
                for (int i = 0; i < data.size(); i++) {
                    orderList.add(data.get(i));
                }
                recyclerView.notifyDataChanged();
            }
        }

        private void setClickListener(IntCallback clickListener) {
            this.clickListener = clickListener;
        }
    }
}
