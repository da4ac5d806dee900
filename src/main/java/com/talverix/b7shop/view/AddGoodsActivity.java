/*
 * Runs a goods screen that can be searched and paged, with the data loaded by a GoodsPresenter
 * that is built with this activity. Typing in the search box calls search, pull-to-refresh and
 * onRestart call refresh, and scrolling to the end calls loadGoods. The activity owns goodsList,
 * which the inner adapter renders either as grid tiles or as editable list rows, depending on its
 * mode. Every row tap passes the adapter position to openGoodsInfo. In list mode a row can be
 * switched to editing, given a price and state, and submitted through updateGoods with one price
 * entry per spec.
 */
package com.talverix.b7shop.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.squareup.picasso.Picasso;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7core.view.BaseApplication;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.presenter.GoodsPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.EmojiInputFilter;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddGoodsActivity extends BaseActivity{
    private RelativeLayout backLayout;
    private EditText searchEdit;
    private SwipeToLoadLayout swipeLayout;
    public RefreshRecyclerView goodsRecyclerView;

    /**
     * Created empty in initData and refilled in place by GoodsCategoryAdapter.setItems; the
     * adapter reads positions straight from this list.
     */
    private List<OrderRecord> goodsList;
    private GoodsCategoryAdapter adapter;
    private GoodsPresenter goodsPresenter;

    /**
     * Public accessors for the adapter and the list view; the presenter receives this activity in
     * its constructor.
     */
    public GoodsCategoryAdapter getAdapter (){
        return adapter;
    }
    public RefreshRecyclerView getRecyclerView(){
        return goodsRecyclerView;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, because initView hands the adapter to the
        // RecyclerView. The presenter must exist before initSearchFocus starts the first refresh.
        setContentView(R.layout.activity_goods_add);
        initData();
        initView();
        initSearchFocus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity comes back after being stopped, the list reloads through the same
        // refresh path used by pull-to-refresh.
        goodsPresenter.refresh();
    }

    private void initData(){
        goodsPresenter = new GoodsPresenter(this);
        goodsList = new ArrayList<>();
        adapter = new GoodsCategoryAdapter();
    }
    private void initView(){
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchEdit.setTextSize(AppSettings.textSize14);
        goodsRecyclerView = (RefreshRecyclerView) findViewById(R.id.swipe_target);
        swipeLayout =(SwipeToLoadLayout)findViewById(R.id.stl_layout);


        goodsRecyclerView.setLoadMoreEnable(true);
        goodsRecyclerView.setOnLoadMoreListener(loadMoreListener);
        // The grid uses 4 columns on a large screen and 3 otherwise. The adapter repeats the same
        // isLargeScreen check to size the grid tiles, so the tiles match the column count.
        int cateColumns = AppUtils.isLargeScreen(BaseApplication.getContext())?4:3;
        GridLayoutManager cateGridLayout = new GridLayoutManager(BaseApplication.getContext(), cateColumns, GridLayoutManager.VERTICAL, false);
        goodsRecyclerView.setLayoutManager(cateGridLayout);
        goodsRecyclerView.setAdapter(adapter);

        backLayout.setOnClickListener(backClickListener);
        adapter.setItemClickListener(itemClickListener);
        InputFilter emojiFilter = new EmojiInputFilter();
        // Search input passes the emoji filter and is limited to 8 characters before searchWatcher
        // sees it.
        searchEdit.setFilters(new InputFilter[]{emojiFilter,new InputFilter.LengthFilter(8)});
        searchEdit.addTextChangedListener(searchWatcher);
        swipeLayout.setOnRefreshListener(refreshListener);
    }
    private void initSearchFocus(){
        // loadingDialog may be null; the first refresh runs either way.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        refreshData();
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        // The keyboard is requested 500 ms after focus, from the Timer's own thread, which then
        // ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
                timer.cancel();
            }
        }, 500);
    }
    private void refreshData(){
        goodsPresenter.refresh();
    }
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The whole current text is read from the field instead of the callback's range
            // arguments. When removeSpecialChars strips anything, setText re-enters this method
            // with the filtered text, and the cursor is moved to the end.
            String text = searchEdit.getText().toString();
            String afterFilterText = AppUtils.removeSpecialChars(text);
            if (!text.equals(afterFilterText)) {
                searchEdit.setText(afterFilterText);
                searchEdit.setSelection(searchEdit.getText().length());
            }
            // A search is issued on every text change, including when the field becomes empty.
            goodsPresenter.search(afterFilterText);;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden with the tapped view's window token before the activity
            // finishes.
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            AddGoodsActivity.this.finish();

        }
    };
    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int i) {
            // The position may be RecyclerView.NO_POSITION when the holder is no longer bound, and
            // it is passed on unchanged.
            goodsPresenter.openGoodsInfo(i);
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
    private void loadMoreData(){

        goodsPresenter.loadGoods();
    }

    /**
     * One adapter serves both display modes. mode decides the layout created, the holder type
     * bound and the view type reported, so all rows share a single view type.
     */
    public class GoodsCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private IntCallback itemClickListener;
        /**
         * 0 selects grid tiles; any other value selects the editable list rows.
         */
        private int mode = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // viewType is always the current mode, as returned by getItemViewType, so a holder's
            // class matches the cast made in onBindViewHolder while mode is unchanged.
            if(viewType==0){
                View view = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.item_goods_category, null);
                viewHolder = new CategoryViewHolder(view);
            }else {
                View view = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.item_goods_category_list, null);
                viewHolder = new GoodsListViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions outside goodsList are ignored, which leaves the holder's previous contents
            // in place.
            if (position < 0 || position > goodsList.size() - 1) {
                return;
            }



            if(mode == 0){
                final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                OrderRecord function = goodsList.get(position);
                categoryHolder.nameText.setText(function.getGoodsName());
                categoryHolder.recommendImage.setVisibility(function.getRecommend() == 1 ? View.VISIBLE : View.GONE);
                // A state tag of 1 gets the common color behind the name, and any other value gets
                // the weaker color.
                if(function.getStateTag()==1){
                    categoryHolder.nameLayout.setBackgroundColor(getResources().getColor(R.color.color_common1));
                }else {
                    categoryHolder.nameLayout.setBackgroundColor(getResources().getColor(R.color.color_weaker1));
                }

                // The image path from getImageUrl() is appended to a fixed host, and the image is
                // requested at 200 x 200.
                String imageUrl = "https://source.example" + function.getImageUrl();
                String uri = AppUtils.buildSizedUrl(imageUrl,200,200,1);
                Picasso.with(ShopApplication.getContext()).load(uri)
                        .placeholder(R.mipmap.default_pic)
                        .error(R.mipmap.default_pic).into(categoryHolder.goodsImage);
                categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = categoryHolder.getAdapterPosition();

                        if (itemClickListener != null) {
                            itemClickListener.onSelect(position);
                        }

                    }
                });
                // Sizing uses the shorter screen side, so the tile size is the same in portrait
                // and landscape. For example, with a shorter side of 1080 px and 22 dp equal to 66
                // px, a 3-column tile has a 338 px square image inside a 360 px wide item.
                int width = AppConfig.getScreenWidth();
                int height = AppConfig.getScreenHeight();
                int screenWidth = width<height?width:height;
                ViewGroup.LayoutParams cp =categoryHolder.goodsImage.getLayoutParams();
                if(AppUtils.isLargeScreen(BaseApplication.getContext())){
                    cp.width = (screenWidth-AppConfig.dpToPx(22))/4;
                    cp.height = (screenWidth-AppConfig.dpToPx(22))/4;
                    categoryHolder.goodsImage.setLayoutParams(cp);
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
                    categoryHolder.itemView.setLayoutParams(clp);
                }else {
                    cp.width = (screenWidth-AppConfig.dpToPx(22))/3;
                    cp.height = (screenWidth-AppConfig.dpToPx(22))/3;
                    categoryHolder.goodsImage.setLayoutParams(cp);
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    categoryHolder.itemView.setLayoutParams(clp);
                }
            }else {
                final  GoodsListViewHolder listHolder = (GoodsListViewHolder)holder;
                // Rows alternate their background: white at even positions, the weaker color at
                // odd ones.
                listHolder.itemView.setBackgroundColor(position % 2==0? getResources().getColor(R.color.white):getResources().getColor(R.color.color_weaker6));
                final  OrderRecord record = goodsList.get(position);

                // The state image starts each bind from the record's tag. Later toggles live only
                // in the view until they are submitted.
                listHolder.stateImage.setSelected(record.getStateTag() == 1);
                listHolder.nameText.setText(record.getGoodsName());
                listHolder.idText.setText(record.getSpuId()+"");
                listHolder.priceEdit.setText(record.getPrice());
                listHolder.unitText.setText("/"+record.getUnitName());
                listHolder.priceEdit.setEnabled(false);
                // Spec names are joined with commas, and repeats are skipped. For example, specs
                // named box, bag, box show as "box,bag".
                String joinSpec = "";
                List<String> specNames = new ArrayList<>();
                final JsonArray specs = record.getSpecs();
                for (int i = 0; i < specs.size(); i++) {
                    JsonObject spec = specs.getJsonObject(i);
                    String specName = spec.getString("goods_spec_name");
                    if (!specNames.contains(specName)) {
                        if (i == 0) {
                            joinSpec += specName;
                        } else {
                            joinSpec = joinSpec + "," + specName;
                        }
                    }
                    specNames.add(specName);
                }
                listHolder.specText.setText(joinSpec);

                // Holders are recycled, so the edit state is restored from record.isEditing() on
                // every bind rather than kept in the view. The setEditing calls write back the
                // value just read.
                if(record.isEditing()){
                    listHolder.settingButton.setBackground(getResources().getDrawable(R.drawable.normal_yelow_corners2));
                    listHolder.settingButton.setText("确定");
                    listHolder.priceEdit.setEnabled(true);
                    listHolder.stateTagLayout.setEnabled(true);
                    record.setEditing(true);
                }else {
                    listHolder.settingButton.setBackground(getResources().getDrawable(R.drawable.normal_green1_corners2));
                    listHolder.settingButton.setText("编辑");
                    listHolder.priceEdit.setEnabled(false);
                    listHolder.stateTagLayout.setEnabled(false);
                    record.setEditing(false);
                }

                // Each click listener reads getAdapterPosition when it fires, rather than the
                // position captured at bind time, so it follows rows that have moved since the
                // bind.
                listHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = listHolder.getAdapterPosition();
                        if (itemClickListener != null) {
                            itemClickListener.onSelect(position);
                        }

                    }
                });
                listHolder.stateTagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button label serves as the row's mode. While it reads "确定", tapping
                        // the state area toggles the state image; otherwise the tap opens the item
                        // like a row tap.
                        if(listHolder.settingButton.getText().toString().equals("确定")) {
                            listHolder.stateImage.setSelected(!listHolder.stateImage.isSelected());
                        }else {
                            int position = listHolder.getAdapterPosition();
                            if (itemClickListener != null) {
                                itemClickListener.onSelect(position);
                            }
                        }

                    }
                });
                listHolder.priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // Focusing the price of a record whose getStateTag() is 0 opens the
                            // item instead of editing the price.
                            if(record.getStateTag()==0){
                              int position = listHolder.getAdapterPosition();
                                if (itemClickListener != null) {
                                    itemClickListener.onSelect(position);
                                }
                            }
                        }
                    }
                });
                // Removing the watcher from the earlier bind before adding a new one keeps at most
                // one price watcher on a recycled EditText.
                listHolder.priceEdit.removeTextChangedListener(listHolder.priceWatcher);
                listHolder.priceEdit.addTextChangedListener(listHolder.priceWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        String text = charSequence.toString();
                        // A lone dot is cleared as soon as it is typed.
                        if(text.equals(".")){
                            listHolder.priceEdit.setText("");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String temp = editable.toString();
                        if (temp.contains(".")) {
                            // 保证.后面只有两位小数
                            int posDot = temp.indexOf(".");
                            if (posDot >0) {
                                // The trim applies only when the dot is not the first character.
                                // For example, "12.345" has its dot at index 2 and three digits
                                // after it, so the character at index 5 is deleted, leaving
                                // "12.34".
                                if (temp.length() - posDot - 1 > 2) {
                                    editable.delete(posDot + 3, posDot + 4);
                                }
                            }

                        }

                    }
                });
                listHolder.settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A record whose getStateTag() is 0 cannot be priced inline, so the tap
                        // opens the item instead.
                        if(record.getStateTag()==0) {
                            int position = listHolder.getAdapterPosition();
                            if (itemClickListener != null) {
                                itemClickListener.onSelect(position);
                            }
                            return;
                        }

                        // This switches the row to editing and records it with setEditing(true), so
                        // a later bind of this record restores the edit state.
                        if(listHolder.settingButton.getText().toString().equals("编辑")) {
                            listHolder.settingButton.setBackground(getResources().getDrawable(R.drawable.normal_yelow_corners2));
                            listHolder.settingButton.setText("确定");
                            listHolder.priceEdit.setEnabled(true);
                            listHolder.stateTagLayout.setEnabled(true);
                            record.setEditing(true);
                        }else {
                            // Only a row in the "确定" state reaches this branch. An empty price
                            // text counts as 0.
                            String priceString =listHolder.priceEdit.getText().toString();
                            Money wholePrice = new Money(ObjectUtils.isEmpty(priceString)?0:priceString);
                            // Prices above getPrice2 are rejected with a toast and nothing is
                            // sent; a price equal to getPrice2 is accepted.
                            if(wholePrice.isGreaterThan(record.getPrice2())){
                                MessageUtil.showToast(getString(R.string.price_whole_hint));
                            }else {
                                JsonArray result = new JsonArray();
                                // One entry is built per spec. Its price is the whole price times
                                // that spec's convert_value; for example, 10 times 12 gives a
                                // price1 of 120. goods_amount is always 0, and state_tag is 1 or 0
                                // from the state image's current selection.
                                for (int i = 0; i < specs.size(); i++) {
                                    JsonObject spec = specs.getJsonObject(i);
                                    Money convertValue = spec.getMoney("convert_value");
                                    Money itemPrice = wholePrice.multiply(convertValue);
                                    JsonObject obj = new JsonObject();
                                    obj.put("goods_iid",spec.getInt("goods_iid"));
                                    obj.put("price1",itemPrice);
                                    obj.put("goods_amount",0);
                                    if(listHolder.stateImage.isSelected()){
                                        obj.put("state_tag",1);
                                    }else {
                                        obj.put("state_tag",0);
                                    }
                                    result.add(obj);
                                }
                                Log.v("AddGoods",result.toString());
                                // The raw price text is sent along with the per-spec prices.
                                // getSpuId() is the same value shown in idText.
                                goodsPresenter.updateGoods(record.getSpuId(), record.getPrice0().toString(), priceString, record.getPrice2().toString(), result);
                            }
                        }

                    }
                });

            }

        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports the same type, so switching mode affects all rows at once.
            return mode;
        }


        /**
         * Only the field changes here. Holders already created keep their layout until the
         * RecyclerView creates new ones for the new view type.
         */
        public void setViewMode (int mode){
            this.mode = mode;
        }

        @Override
        public int getItemCount() {
            // The null check keeps the count at 0 if the adapter is queried before goodsList
            // exists.
            return goodsList == null ? 0 : goodsList.size();
        }

        private void setItemClickListener(IntCallback itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public  void setItems(List<OrderRecord> goods) {
            // Contents are copied into the shared list rather than keeping the caller's list, so
            // later changes to goods do not reach the adapter.
            goodsList.clear();
            for (OrderRecord good : goods) {
                goodsList.add(good);
            }

            goodsRecyclerView.notifyDataChanged();
        }
    }

    /**
     * Holds the grid tile views; the name text size follows AppSettings.textSize14 like the search
     * field.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView goodsImage;
        private TextView nameText;
        private RelativeLayout nameLayout;
        private ImageView recommendImage;
        private CategoryViewHolder(View itemView) {
            super(itemView);
            goodsImage = (ImageView) itemView.findViewById(R.id.iv_goods_list);
            nameText = (TextView) itemView.findViewById(R.id.tv_goods_name);
            nameLayout = (RelativeLayout) itemView.findViewById(R.id.rl_goods_name);
            recommendImage = (ImageView) itemView.findViewById(R.id.iv_recommend);
            nameText.setTextSize(AppSettings.textSize14);

        }
    }
    /**
     * Holds the list row views plus the row's current price watcher, which onBindViewHolder swaps
     * on every bind.
     */
    private class GoodsListViewHolder extends RecyclerView.ViewHolder {
       ImageView stateImage;
        TextView idText;
        TextView nameText;
        TextView specText;
        EditText priceEdit;
        TextWatcher priceWatcher; // added on the last bind, removed on the next
        Button settingButton;
        TextView unitText;
        LinearLayout stateTagLayout;
        public GoodsListViewHolder(View itemView) {
            super(itemView);
            stateImage = (ImageView)itemView.findViewById(R.id.iv_goods_state);
            idText = (TextView)itemView.findViewById(R.id.tv_goods_id);
            nameText = (TextView)itemView.findViewById(R.id.tv_goods_name);
            specText = (TextView)itemView.findViewById(R.id.tv_goods_spec);
            priceEdit = (EditText)itemView.findViewById(R.id.tv_goods_price);
            settingButton = (Button)itemView.findViewById(R.id.btn_setting);
            unitText = (TextView)itemView.findViewById(R.id.tv_goods_unit_name);
            stateTagLayout = (LinearLayout)itemView.findViewById(R.id.ll_state_tag);
        }
    }
}
