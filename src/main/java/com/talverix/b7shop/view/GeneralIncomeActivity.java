/*
 * Shows a paged list of income records, each a finish date, an order count and a price read from
 * JsonObjects held in the activity's records array. onCreate builds the presenter, the adapter and
 * an empty array, wires the views, then asks the presenter for the first page with two empty
 * arguments. Pull-to-refresh calls resetAndReload, scrolling to the end calls reload, and the date
 * header opens the presenter's filter popup. Results come back through the adapter's setData and
 * appendRecords, which write the shared records field that both binding and item clicks read.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.GeneralIncomePresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

/**
 * 全部收益
 */
public class GeneralIncomeActivity extends BaseActivity {
    private GeneralIncomePresenter presenter;

    private View dateView;
    private RefreshRecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private RelativeLayout backLayout;

    /**
     * Exposes the adapter whose setData and appendRecords are the only shown ways records changes
     * after onCreate.
     */
    public IncomeAdapter getAdapter() {
        return adapter;
    }

    private IncomeAdapter adapter;
    /**
     * Backing list for the adapter. It starts empty so getItemCount and the click guards have
     * something to measure before the first load. setData replaces it outright and appendRecords
     * grows it.
     */
    private JsonArray records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_income);

        // Order matters: initViews hands the adapter to the RecyclerView, and the listeners use
        // the presenter, so both must exist first. loadData runs last so results land in views
        // that are already wired.
        initObjects();
        initViews();
        loadData();
    }

    private void initObjects() {
        presenter = new GeneralIncomePresenter(this);
        adapter = new IncomeAdapter();
        records = new JsonArray();
    }

    private void initViews() {
        dateView = findViewById(R.id.rl_date);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.sll_layout);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);

        // Load-more is enabled so reaching the end fires loadMoreListener, which asks the
        // presenter for the next page through reload.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);

        dateView.setOnClickListener(dateClickListener);
        adapter.setItemClickListener(itemClickListener);
        backLayout.setOnClickListener(backClickListener);

        ((TextView) findViewById(R.id.tv_date)).setTextSize(AppSettings.textSizeLarge);
        ((TextView) findViewById(R.id.tv_order_number)).setTextSize(AppSettings.textSizeLarge);
        ((TextView) findViewById(R.id.tv_price)).setTextSize(AppSettings.textSizeLarge);
    }

    /**
     * The first page is requested with two empty strings; later pages and refreshes go through
     * reload and resetAndReload instead.
     */
    private void loadData() {
        presenter.loadOrders("", "");
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {

            if (presenter != null) {
                presenter.reload();
            }

        }
    };

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            // 刷新全部
            presenter.resetAndReload();
        }
    };
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.showFilterPopup();

        }
    };
    private IntCallback itemClickListener = new IntCallback() {

        @Override
        public void onSelect(int position) {
            // Rejects positions outside records, including the -1 that getAdapterPosition returns
            // for a row being removed. With 3 records only 0, 1 and 2 pass.
            if (position < 0 || position > records.size() - 1) {
                return;
            }

            JsonObject record = records.get(position);
            // Hands the tapped record's three string fields, the same ones the row displays, to
            // the presenter.
            presenter.openFinishedOrder(record.getString("finish_date"),
                    record.getString("order_count"), record.getString("price"));
        }
    };

    public class IncomeAdapter extends RecyclerView.Adapter {

        private IntCallback itemClickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createIncomeViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((IncomeViewHolder) holder, position);
        }

        public IncomeViewHolder createIncomeViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_summary_finished, null);

            return new IncomeViewHolder(itemView);
        }

        public void bindViewHolder(final IncomeViewHolder holder, int position) {
            // Uses the same bounds guard as the click handler, so binding is skipped rather than
            // throwing if records shrank.
            if (position < 0 || position > records.size() - 1) {
                return;
            }

            JsonObject record = records.get(position);
            holder.countText.setText(record.getString("order_count"));
            holder.dateText.setText(record.getString("finish_date"));
            holder.incomeText.setText(record.getString("price"));


            // The listener reads getAdapterPosition at click time rather than capturing position,
            // so the index stays right after rows shift.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onSelect(adapterPosition);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Empty records report zero rows, so the list renders blank.
            return ObjectUtils.isEmpty(records) ? 0 : records.size();
        }

        /**
         * Replaces the activity's records reference, so later appends grow this new array.
         * notifyDataChanged on the custom view then redraws.
         */
        public void setData(JsonArray records) {
            GeneralIncomeActivity.this.records = records;
            recyclerView.notifyDataChanged();
        }

        public void appendRecords(JsonArray records) {
            // An empty page means the end was reached: the footer switches to no-more-data and the
            // list is left unchanged.
            if (ObjectUtils.isEmpty(records)) {
                recyclerView.showNoMoreData();
            } else {
                for (int i = 0; i < records.size(); i++) {
                    GeneralIncomeActivity.this.records.add(records.get(i));
                }
                recyclerView.notifyDataChanged();
            }
        }

        private void setItemClickListener(IntCallback itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    private class IncomeViewHolder extends RecyclerView.ViewHolder {

        private View parentLayout;

        private TextView dateText;
        private TextView incomeText;
        private TextView countText;


        private IncomeViewHolder(View itemView) {
            super(itemView);

            parentLayout = itemView.findViewById(R.id.ll_parent);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            incomeText = (TextView) itemView.findViewById(R.id.tv_income);
            countText = (TextView) itemView.findViewById(R.id.tv_count);

            // Row text uses the small size, while the column headers set in initViews use the
            // large one.
            dateText.setTextSize(AppSettings.textSizeSmall);
            incomeText.setTextSize(AppSettings.textSizeSmall);
            countText.setTextSize(AppSettings.textSizeSmall);
        }
    }
}
