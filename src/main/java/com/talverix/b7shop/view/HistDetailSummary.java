/*
 * Shows the orders finished on one day. The date, order count and shop income arrive as Intent
 * extras and fill the header, then a HistDetailPresenter built on this activity is asked to search
 * by that date. Rows live in orderList, which the activity owns and the inner SummaryAdapter reads
 * and writes. setData swaps in a whole list and appendData extends it, and each then tells the
 * RefreshRecyclerView to redraw. Swipe-down calls the presenter's refresh, reaching the end of the
 * list calls its reload, and tapping a row opens OrderInfoActivity for that row's order_sid.
 */
package com.talverix.b7shop.view;

import android.content.Intent;
import android.os.Bundle;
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
import com.talverix.b7shop.presenter.HistDetailPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

/**
 * 历史订单明细页
 */

public class HistDetailSummary extends BaseActivity {

    /**
     * Created in initData. The refresh and load-more listeners below only dereference it when they
     * are invoked, so their field initializers can run before it exists.
     */
    private HistDetailPresenter presenter;
    private SummaryAdapter adapter;
    private RefreshRecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    /**
     * Backing list shared with SummaryAdapter. setData replaces it, appendData grows it, and both
     * the row binder and the item click handler read it.
     */
    private JsonArray orderList;
    /**
     * The empty defaults hold only when there is no Intent, since getStringExtra returns null for
     * a missing key.
     */
    private String finishDate = "";
    private String shopPrice = "";
    private String orderCount = "";

    /**
     * Public so that code outside this class can hand result pages to the adapter.
     */
    public SummaryAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hist_detail_summary);
        // Order matters: the extras must be read before initViews writes them to the header,
        // initData must create the adapter before initViews attaches it, and loadData needs both
        // the presenter and finishDate.
        loadIntentExtras();
        initData();
        initViews();
        loadData();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            presenter.refresh();
        }
    };

    private void loadIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            finishDate = intent.getStringExtra("finish_date");
            shopPrice = intent.getStringExtra("shop_price");
            orderCount = intent.getStringExtra("order_count");
        }
    }

    private void initData() {
        presenter = new HistDetailPresenter(this);
        adapter = new SummaryAdapter();
        orderList = new JsonArray();
    }

    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            presenter.reload();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistDetailSummary.this.finish();
        }
    };

    private void initViews() {
        findViewById(R.id.rl_back).setOnClickListener(backClickListener);
        TextView tv_fxd_dt = (TextView) findViewById(R.id.tv_title);
        TextView tv_fxd_sum = (TextView) findViewById(R.id.tv_order_amount);
        TextView tv_price = (TextView) findViewById(R.id.tv_in_price);

        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.sll_layout);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.swipe_target);

        // Load-more must be enabled for the RefreshRecyclerView to fire loadMoreListener.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);
        adapter.setClickListener(itemClickListener);

        // orderCount goes into the view with id tv_order_amount and shopPrice into tv_in_price.
        tv_fxd_dt.setText(finishDate);
        tv_fxd_sum.setText(orderCount);
        tv_price.setText(shopPrice);

        tv_fxd_dt.setTextSize(AppSettings.textSize18);
        tv_fxd_sum.setTextSize(AppSettings.textSize24);
        tv_price.setTextSize(AppSettings.textSize24);

        // These header labels only get their text sizes here; their text comes from the layout.
        TextView tv_order_count = (TextView) findViewById(R.id.tv_order_count);
        TextView tv_income = (TextView) findViewById(R.id.tv_income);
        TextView tv_order_number = (TextView) findViewById(R.id.tv_order_number);
        TextView tv_order_time = (TextView) findViewById(R.id.tv_time);
        TextView tv_order_price = (TextView) findViewById(R.id.tv_price);

        tv_income.setTextSize(AppSettings.textSize12);
        tv_order_count.setTextSize(AppSettings.textSize12);
        tv_order_number.setTextSize(AppSettings.textSize15);
        tv_order_time.setTextSize(AppSettings.textSize15);
        tv_order_price.setTextSize(AppSettings.textSize15);
    }

    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int index) {
            // Accepts only 0 through size-1. getAdapterPosition yields -1 for a row that is no
            // longer bound, so with 3 rows both -1 and 3 are dropped.
            if (index >= 0 && index <= orderList.size() - 1) {
                // The id is passed under the key held in the main_order_id string resource, and
                // OrderInfoActivity must read it back with that same key.
                String orderId = orderList.getJsonObject(index).getString("order_sid");
                Intent intent = new Intent(ShopApplication.getContext(), OrderInfoActivity.class);
                intent.putExtra(HistDetailSummary.this.getString(R.string.main_order_id), orderId);
                startActivity(intent);
            }
        }
    };

    private void loadData() {
        // The search is keyed by the finish date taken from the Intent.
        presenter.search(finishDate);
    }

    /**
     * Holds the three row text views and sets their text size once per inflated view, not on every
     * bind.
     */
    private class SummaryViewHolder extends RecyclerView.ViewHolder {

        private TextView orderNumView;
        private TextView finishTimeView;
        private TextView incomeView;

        private SummaryViewHolder(View itemView) {
            super(itemView);
            orderNumView = (TextView) itemView.findViewById(R.id.tv_order_num);
            finishTimeView = (TextView) itemView.findViewById(R.id.tv_finish_time);
            incomeView = (TextView) itemView.findViewById(R.id.tv_income);
            orderNumView.setTextSize(AppSettings.textSize15);
            finishTimeView.setTextSize(AppSettings.textSize15);
            incomeView.setTextSize(AppSettings.textSize15);
        }
    }

    public class SummaryAdapter extends RecyclerView.Adapter {

        /**
         * Stays null until setClickListener is called, and row taps are ignored while it is null.
         */
        private IntCallback clickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SummaryViewHolder) holder, position);
        }

        public void setClickListener(IntCallback clickListener) {
            this.clickListener = clickListener;
        }

        public SummaryViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item root's layout_ attributes are not applied and
            // the layout manager's default params are used.
            View view = LayoutInflater.from(ShopApplication.getContext()).inflate(R.layout.item_order_summary_detail, null);
            return new SummaryViewHolder(view);
        }

        public void bindHolder(final SummaryViewHolder holder, int position) {
            // Uses the same bounds check as the click handler. A position outside 0..size-1 leaves
            // the recycled holder showing its previous content.
            if (position >= 0 && position <= orderList.size() - 1) {
                JsonObject data = orderList.get(position);

                holder.orderNumView.setText(data.getString("order_sid"));
                holder.finishTimeView.setText(data.getString("finish_time"));
                holder.incomeView.setText(data.getString("shop_price"));

                // A positive income is shown in color_importance3. Zero or a negative income is
                // shown in text_color_red, so a shop_price of 0 shows red.
                if (data.getMoney("shop_price").isGreaterThan(0)) {
                    holder.incomeView.setTextColor(android.support.v4.content.ContextCompat.getColor(
                            HistDetailSummary.this, R.color.color_importance3));
                } else {
                    holder.incomeView.setTextColor(android.support.v4.content.ContextCompat.getColor(
                            HistDetailSummary.this, R.color.text_color_red));
                }
                // A new listener is set on every bind. It asks the holder for its position at
                // click time instead of capturing the bound position, so a row that has moved
                // since binding still reports its current index.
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
            // Stores the given array itself rather than copying its rows, so later appendData
            // calls add into the caller's array.
            orderList = data;
            recyclerView.notifyDataChanged();
        }

        public void appendData(JsonArray data) {
            // An empty page calls showNoMoreData and leaves orderList unchanged. Otherwise each
            // row is appended in order, so 20 existing rows plus a page of 10 gives 30, followed
            // by one redraw.
            if (ObjectUtils.isEmpty(data)) {
                recyclerView.showNoMoreData();
            } else {
                for (int i = 0; i < data.size(); i++) {
                    orderList.add(data.get(i));
                }
                recyclerView.notifyDataChanged();
            }
        }
    }
}
