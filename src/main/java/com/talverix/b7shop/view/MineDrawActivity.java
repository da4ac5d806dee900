/*
 * Lists the shop's withdrawal records with pull-to-refresh and load-more. A pull on the
 * SwipeToLoadLayout calls presenter.refresh, reaching the end of the RefreshRecyclerView calls
 * presenter.loadDraws, and the first load takes the pull path after showing the loading dialog.
 * Rows are kept in the activity's records list, which RecordAdapter both reads and replaces
 * through setData. The public getters expose the list view and adapter outside the activity. Each
 * record is a map whose keys shop_draw_sid, create_time, draw_price and state_tag fill one row.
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
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.DrawPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MineDrawActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private SwipeToLoadLayout swipeLayout;
    private RefreshRecyclerView recyclerView;
    private RecordAdapter adapter;

    private DrawPresenter presenter;
    /**
     * Owned by the activity but filled only through RecordAdapter.setData; the adapter reads it
     * directly for counts and binding.
     */
    private List<Map<String, Object>> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_draw_record);
        initPresenter();
        initViews();
        loadData();
    }

    private void initPresenter() {
        presenter = new DrawPresenter(this);
        // The list and the adapter are created here, before initViews passes the adapter to
        // setAdapter, so the list view never gets a null adapter.
        records = new ArrayList<>();
        adapter = new RecordAdapter();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);

        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        recyclerView = (RefreshRecyclerView)findViewById(R.id.swipe_target);

        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.stl_layout);
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(adapter);

        backLayout.setOnClickListener(backClickListener);
        swipeLayout.setOnRefreshListener(refreshListener);
    }

    private void loadData() {
        if(loadingDialog!=null) {
            loadingDialog.show();
        }
        // The first load uses the same presenter.refresh path as a pull gesture; only the dialog
        // is extra.
        refreshData();
    }

    private void refreshData() {
        presenter.refresh();
    }

    /**
     * loadDraws serves the load-more gesture, while refresh serves the first load and pulls.
     */
    private void loadMoreData() { presenter.loadDraws(); }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    };

    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadMoreData();
        }
    };

    public RefreshRecyclerView getRecyclerView() { return recyclerView; }

    public RecordAdapter getAdapter() { return adapter; }

    public class RecordAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecordViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRecord((RecordViewHolder)holder, position);
        }

        public RecordViewHolder createRecordViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_draw_record, parent, false));
        }

        public void bindRecord(final RecordViewHolder holder, int position) {
            // position indexes records directly, so records must match what getItemCount reported
            // when the list was last notified.
            Map<String, Object> record = records.get(position);
            // Each of these three values is cast to String, so the map must hold strings under
            // these keys; any other type makes the cast throw.
            holder.idView.setText((String)record.get("shop_draw_sid"));
            holder.timeView.setText((String)record.get("create_time"));
            holder.priceView.setText((String)record.get("draw_price"));

            // The last row hides its divider, and INVISIBLE keeps the space it takes. The VISIBLE
            // branch is needed because a recycled holder may have been the last row before.
            if(position==records.size()-1) {
                holder.lineView.setVisibility(View.INVISIBLE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }

            // state_tag is cast to Integer and unboxed. Values 0, 1 and 2 share color_importance3,
            // 3 uses color_importance1 and 4 uses color_common5. Any other value matches no case,
            // so the holder keeps the state text and colour from its previous binding.
            switch ((Integer)record.get("state_tag")) {
                case 0:
                    holder.stateView.setText(getString(R.string.main_mine_draw_original));
                    holder.stateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_importance3));
                    break;
                case 1:
                    holder.stateView.setText(getString(R.string.main_mine_draw_apply_for));
                    holder.stateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_importance3));
                    break;
                case 2:
                    holder.stateView.setText(getString(R.string.main_mine_draw_payment));
                    holder.stateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_importance3));
                    break;
                case 3:
                    holder.stateView.setText(getString(R.string.main_order_state_tag4));
                    holder.stateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_importance1));
                    break;
                case 4:
                    holder.stateView.setText(getString(R.string.main_mine_draw_fail));
                    holder.stateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_common5));
                    break;
            }
        }

        @Override
        public int getItemCount() { return records.size(); }

        public void setData(List<Map<String, Object>> records) {
            // Clearing and copying into the activity's own list means the adapter never keeps a
            // reference to the caller's list.
            MineDrawActivity.this.records.clear();
            for(Map<String, Object> record : records) {
                MineDrawActivity.this.records.add(record);
            }
            // The change is announced through the RefreshRecyclerView rather than on the adapter
            // itself.
            recyclerView.notifyDataChanged();
        }
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {

        private TextView idView;
        private TextView timeView;
        private TextView priceView;
        private TextView stateView;
        private View lineView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            idView = (TextView)itemView.findViewById(R.id.tv_id);
            stateView = (TextView)itemView.findViewById(R.id.tv_state);
            priceView = (TextView)itemView.findViewById(R.id.tv_price);
            timeView = (TextView)itemView.findViewById(R.id.tv_time);
            lineView = itemView.findViewById(R.id.view_line);

            // Sizes come from AppSettings rather than the layout: textSize24 for id and state,
            // textSize18 for price and textSize12 for time.
            idView.setTextSize(AppSettings.textSize24);
            stateView.setTextSize(AppSettings.textSize24);
            timeView.setTextSize(AppSettings.textSize12);
            priceView.setTextSize(AppSettings.textSize18);
        }
    }
}
