/*
 * Shows a pull-to-refresh, load-more list of bill entries, each held as a string-keyed map.
 * onCreate reads an int "index" and a "title" from the launching intent and builds a
 * StatementPresenter around the activity. It then wires the views and asks the presenter to load
 * entries for that index. Pull-to-refresh calls loadByType(index) and load-more calls
 * reloadByType(index). Rows arrive through getAdapter().setData, which replaces the shared bills
 * list that the adapter reads on every bind, and tapping a row with a non-empty "remark" hands
 * that text to the presenter's showError.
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
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.StatementPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatementActivity extends BaseActivity {
    private StatementPresenter presenter;
    private RelativeLayout backLayout;
    private TextView titleView;
    private String title;
    private SwipeToLoadLayout refreshLayout;
    private RefreshRecyclerView recyclerView;

    /**
     * Backing list for the adapter. It is created once in initData and afterwards only cleared and
     * refilled by setData, so the adapter always reads this same list object.
     */
    private List<Map<String, Object>> bills;
    private StatementActivity.StatementAdapter adapter;

    /**
     * Comes from the intent extra "index", or 0 when the extra is absent. It is passed unchanged
     * to both presenter load calls.
     */
    private int index;

    /**
     * Public accessors, so code holding the activity can feed rows through getAdapter().setData.
     */
    public StatementActivity.StatementAdapter getAdapter() {
        return adapter;
    }

    public RefreshRecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);

        // initData must run first, because initViews hands adapter and title to the views and
        // loadData needs presenter.
        initData();
        initViews();
        loadData();
    }

    private void initData() {
        presenter = new StatementPresenter(this);
        bills = new ArrayList<>();
        adapter = new StatementAdapter();

        index = getIntent().getIntExtra("index", 0);
        title = getIntent().getStringExtra("title");
    }

    private void initViews() {
        // pageTitleView here and titleView below are looked up by the same id R.id.tv_title. So
        // this line sets the size and the later lookup sets the text on the same view.
        TextView pageTitleView = (TextView) findViewById(R.id.tv_title);
        pageTitleView.setTextSize(AppSettings.textSize18);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);

        refreshLayout = (SwipeToLoadLayout) findViewById(R.id.stl_layout);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);

        recyclerView = (RefreshRecyclerView) findViewById(R.id.swipe_target);
        // Load-more goes through loadMoreListener to presenter.reloadByType, while swipe refresh
        // goes through refreshListener to presenter.loadByType.
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        backLayout.setOnClickListener(backClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void loadData() {
        // loadingDialog may be null; the fetch still runs without it.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        fetchStatements();
    }

    /**
     * Shared by the first load and by pull-to-refresh, both with the same index.
     */
    private void fetchStatements() {
        presenter.loadByType(index);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            fetchStatements();
        }
    };

    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            presenter.reloadByType(index);
        }
    };

    /**
     * Caches the row's views and applies the AppSettings text sizes once per holder rather than on
     * every bind.
     */
    class AccountHolder extends RecyclerView.ViewHolder {
        private TextView billIdView;
        private TextView stateTagView;
        private TextView priceView;
        private TextView createTimeView;
        private TextView styleView;
        private View lineView;

        public AccountHolder(View itemView) {
            super(itemView);
            billIdView = (TextView) itemView.findViewById(R.id.tv_bill_id);
            stateTagView = (TextView) itemView.findViewById(R.id.tv_state_tag);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            createTimeView = (TextView) itemView.findViewById(R.id.tv_create_time);
            styleView = (TextView) itemView.findViewById(R.id.tv_style);
            lineView = itemView.findViewById(R.id.view_line);

            billIdView.setTextSize(AppSettings.textSize16);
            stateTagView.setTextSize(AppSettings.textSize16);
            createTimeView.setTextSize(AppSettings.textSize12);
            styleView.setTextSize(AppSettings.textSize12);
            priceView.setTextSize(AppSettings.textSize18);
        }
    }

    public class StatementAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever makes AccountHolder instances.
            bindHolder((StatementActivity.AccountHolder) holder, position);
        }

        public StatementActivity.AccountHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mine_account, parent, false);
            return new StatementActivity.AccountHolder(itemView);
        }

        /**
         * Each map value is cast to String, so a non-String under bill_sid, create_time,
         * state_tag, style_tag or remark throws ClassCastException.
         */
        public void bindHolder(StatementActivity.AccountHolder holder, int position) {
            final Map<String, Object> bill = bills.get(position);
            holder.billIdView.setText((String) bill.get("bill_sid"));
            holder.createTimeView.setText((String) bill.get("create_time"));
            // Visibility is set in both branches because holders are reused. With 3 bills,
            // position 2 hides its divider and positions 0 and 1 show it, even if their holder
            // last showed the final row.
            if (position == bills.size() - 1) {
                holder.lineView.setVisibility(View.INVISIBLE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            holder.stateTagView.setText((String) bill.get("state_tag"));
            holder.styleView.setText((String) bill.get("style_tag"));
            // Money is built from the raw "price" value. Only amounts above 0 get
            // color_importance1, so 0 and negative amounts both get color_importance3, on the
            // price and style text alike.
            Money price = new Money(bill.get("price"));
            holder.priceView.setText(price.toString());
            if (price.isGreaterThan(0)) {
                holder.priceView.setTextColor(
                        android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color_importance1));
                holder.styleView.setTextColor(
                        android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color_importance1));
            } else {
                holder.priceView.setTextColor(
                        android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color_importance3));
                holder.styleView.setTextColor(
                        android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color_importance3));
            }

            // bill is captured as final, so the listener shows the remark of the bill bound at
            // this moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ObjectUtils.isEmpty(bill.get("remark"))) {
                        presenter.showError((String) bill.get("remark"));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return bills.size();
        }

        /**
         * Clears bills and copies the given elements into it; the passed list itself is not kept,
         * so later changes to it do not reach the adapter. An empty list leaves the screen with no
         * rows.
         */
        public void setData(List<Map<String, Object>> items) {
            bills.clear();
            for (Map<String, Object> item : items) {
                bills.add(item);
            }
            recyclerView.notifyDataChanged();
        }
    }
}
