/*
 * Lists the buyer evaluations for the shop's goods with pull-to-refresh and load-more. A pull and
 * the first load both call presenter.loadData, and reaching the end of the list calls
 * presenter.loadPage. The public getters expose the list view and adapter so that rows can be
 * replaced through EvaluateAdapter.setData. Each OrderRecord row shows the goods name, spec and
 * attribute, the buyer name, the comment or a gray placeholder, and a picture chosen by the tens
 * of the goods score.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.presenter.MineEvaluatePresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MineEvaluateActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private SwipeToLoadLayout swipeLayout;
    private RefreshRecyclerView recyclerView;
    private EvaluateAdapter adapter;

    private MineEvaluatePresenter presenter;
    /**
     * Backing list for EvaluateAdapter; setData replaces its contents in place, and binding and
     * counting read it directly.
     */
    private List<OrderRecord> evaluations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_evaluate);
        initPresenter();
        initViews();
        loadData();
    }

    private void initPresenter() {
        presenter = new MineEvaluatePresenter(this);
        evaluations = new ArrayList<>();
        // Created here, before initViews, so that setAdapter receives a real adapter.
        adapter = new EvaluateAdapter();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
        ((TextView)findViewById(R.id.tv_grade_total)).setTextSize(AppSettings.textSize12);

        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.stl_layout);
        recyclerView = (RefreshRecyclerView)findViewById(R.id.swipe_target);

        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(adapter);

        backLayout.setOnClickListener(backClickListener);
        swipeLayout.setOnRefreshListener(refreshListener);
    }

    private void loadData() {
        if(loadingDialog!=null) {
            loadingDialog.show();
        }
        // The first load reuses the pull-to-refresh path, presenter.loadData, and adds only the
        // loading dialog.
        refreshData();
    }

    private void refreshData() {
        presenter.loadData();
    }

    private void loadMoreData() {
        // loadPage serves the load-more gesture, while pulls and the first load call loadData.
        presenter.loadPage();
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

    public EvaluateAdapter getAdapter() { return adapter; }

    public class EvaluateAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEvaluateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEvaluation((EvaluateViewHolder)holder, position);
        }

        public EvaluateViewHolder createEvaluateViewHolder(ViewGroup parent, int viewType) {
            return new EvaluateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluate, parent, false));
        }

        public void bindEvaluation(final EvaluateViewHolder holder, int position) {
            OrderRecord evaluate = evaluations.get(position);
            holder.goodsNameView.setText(evaluate.getGoodsName());
            // Spec and attribute names are joined by one space, so "Red" and "XL" give "Red XL".
            holder.goodsSpecView.setText(evaluate.getSpecName()+" "+evaluate.getAttrName());
            holder.usernameView.setText(evaluate.getBuyerName());
            // Both branches set the colour as well as the text because holders are recycled.
            // Otherwise a row that once showed the gray placeholder would keep gray for real
            // content.
            if(ObjectUtils.isEmpty(evaluate.getContent())) {
                holder.contentView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_gray4));
                holder.contentView.setText(getString(R.string.main_mine_evaluate_null));
            } else {
                holder.contentView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_black2));
                holder.contentView.setText(evaluate.getContent());
            }

            // The goods score is read as an integer and divided by 10 with truncation, so 45 gives
            // 4 and 50 gives 5; that tens value picks the picture.
            int score = Integer.valueOf(evaluate.getGoodsScore())/10;
            setScoreIcon(holder.picView, score);
        }

        @Override
        public int getItemCount() { return evaluations.size(); }

        public void setData(List<OrderRecord> evaluations) {
            // Cleared and refilled element by element, so the adapter keeps reading the activity's
            // own list and never the caller's.
            MineEvaluateActivity.this.evaluations.clear();
            for(OrderRecord evaluate : evaluations) {
                MineEvaluateActivity.this.evaluations.add(evaluate);
            }
            // The change is announced through the RefreshRecyclerView, not by the adapter's own
            // notify methods.
            recyclerView.notifyDataChanged();
        }

        /**
         * Values 0 to 5 map to pic_commend_0 through pic_commend_5. Any other value, such as 7
         * from a score of 70, falls to default and shows pic_commend_5, the same as 5.
         */
        private void setScoreIcon(ImageView view, int score) {
            switch (score) {
                case 0:
                    view.setBackgroundResource(R.mipmap.pic_commend_0);
                    break;
                case 1:
                    view.setBackgroundResource(R.mipmap.pic_commend_1);
                    break;
                case 2:
                    view.setBackgroundResource(R.mipmap.pic_commend_2);
                    break;
                case 3:
                    view.setBackgroundResource(R.mipmap.pic_commend_3);
                    break;
                case 4:
                    view.setBackgroundResource(R.mipmap.pic_commend_4);
                    break;
                case 5:
                    view.setBackgroundResource(R.mipmap.pic_commend_5);
                    break;
                default:
                    view.setBackgroundResource(R.mipmap.pic_commend_5);
                    break;
            }
        }
    }

    class EvaluateViewHolder extends RecyclerView.ViewHolder {

        private TextView goodsNameView;
        private TextView goodsSpecView;
        private TextView contentView;

        private TextView usernameView;
        private ImageView picView;

        public EvaluateViewHolder(View itemView) {
            super(itemView);
            goodsNameView = (TextView)itemView.findViewById(R.id.tv_goods_name);
            goodsSpecView = (TextView)itemView.findViewById(R.id.tv_goods_spec);
            contentView = (TextView)itemView.findViewById(R.id.tv_content);
            usernameView = (TextView)itemView.findViewById(R.id.tv_username);
            picView = (ImageView)itemView.findViewById(R.id.iv_pic);

            // Only these three text views get AppSettings sizes; usernameView keeps the size set
            // in item_evaluate.
            goodsNameView.setTextSize(AppSettings.textSize24);
            contentView.setTextSize(AppSettings.textSize14);
            goodsSpecView.setTextSize(AppSettings.textSize14);
        }
    }
}
