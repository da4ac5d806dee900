/*
 * Lists a shop's goods in a grid, drawing each OrderRecord either as a picture tile or as an
 * editable row with price, specs and an on-sale toggle. One view type held by the adapter decides
 * which form every row takes. The presenter fills the shared goods list through setGoods and
 * appendGoods. Pull-to-refresh, becoming visible, and resuming with the goods-changed flag set all
 * call refresh, while scrolling to the end calls reloadGoods. Row taps, and some taps inside a
 * row, go to one IntCallback that opens goods info for the record at that position. In a row's
 * edit mode, the entered price and toggle state are sent to updateGoods with one entry per spec.
 */
package com.talverix.b7shop.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talverix.b7core.Money;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.presenter.GoodsPresenter2;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.view.ui.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GoodsFragment extends BaseFragment {
    private GoodsPresenter2 presenter;

    private TextView searchView;  //搜索

    /**
     * Shared by the adapter and the click handler. It is null until setGoods runs, which is why
     * the item count and clicks check for null.
     */
    private List<OrderRecord> goods;
    private GoodsAdapter adapter;
    private SwipeToLoadLayout swipeLayout;

    /**
     * 刷新容器
     */
    public RefreshRecyclerView recyclerView;

    public GoodsAdapter getAdapter() {
        return adapter;
    }

    public List<OrderRecord> getGoods() {
        return goods;
    }

    public RefreshRecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_goods, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the activity exists because initViews looks views up through getView and the
        // screen-size check through getContext.
        initObjects();
        initViews();
    }

    private void initObjects() {
        presenter = new GoodsPresenter2(this);
        adapter = new GoodsAdapter();

    }

    private void initViews() {
        recyclerView = (RefreshRecyclerView) getView().findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) getView().findViewById(R.id.sll_layout);
        searchView = (TextView) getView().findViewById(R.id.tv_search);
        searchView.setOnClickListener(searchClickListener);

        adapter.setItemClickListener(itemClickListener);
        // This column count must match the divisor used to size category tiles in
        // onBindViewHolder: 4 on large screens, 3 otherwise.
        int columnCount = AppUtils.isLargeScreen(getContext()) ? 4 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(refreshListener);

    }

    @Override
    protected void onFragmentVisible() {
        // Empties the list in place and redraws before refreshing, so stale goods are not shown
        // while the new page loads.
        if (goods != null) {
            goods.clear();
            recyclerView.notifyDataChanged();
        }

        presenter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        //标志置位时刷新数据并复位标志
        if (AppSettings.getGoodsChanged()) {
            presenter.refresh();
            // The flag is reset right after the refresh, so one change triggers one refresh no
            // matter how many times the fragment resumes.
            AppSettings.setGoodsChanged(false);
        }

    }

    private IntCallback itemClickListener = new IntCallback() {
        @Override
        public void onSelect(int position) {
            // Both guards are needed: goods may still be null before the first setGoods, and
            // getAdapterPosition gives -1 for a row being removed.
            if (goods == null || goods.isEmpty()) {
                return;
            }

            if (position < 0 || position > goods.size() - 1) {
                return;
            }

            OrderRecord orderRecord = goods.get(position);
            presenter.openGoodsInfo(orderRecord);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the search bar does not filter this list; it opens AddGoodsActivity.
            Intent intent = new Intent(getActivity(), AddGoodsActivity.class);
            startActivity(intent);
        }
    };
    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            presenter.refresh();
        }
    };
    private RefreshRecyclerView.OnLoadMoreListener loadMoreListener = new RefreshRecyclerView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (presenter != null) {
                presenter.reloadGoods();
            }
        }
    };

    private class GoodsViewHolder extends RecyclerView.ViewHolder {

        ImageView stateImage;
        TextView idText;
        TextView nameText;
        TextView specText;
        EditText priceEdit;
        TextWatcher priceWatcher; // added on the last bind, removed on the next
        Button editButton;
        TextView unitText;
        LinearLayout tagLayout;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            stateImage = (ImageView) itemView.findViewById(R.id.iv_goods_state);
            idText = (TextView) itemView.findViewById(R.id.tv_goods_id);
            nameText = (TextView) itemView.findViewById(R.id.tv_goods_name);
            specText = (TextView) itemView.findViewById(R.id.tv_goods_spec);
            priceEdit = (EditText) itemView.findViewById(R.id.tv_goods_price);
            editButton = (Button) itemView.findViewById(R.id.btn_setting);
            unitText = (TextView) itemView.findViewById(R.id.tv_goods_unit_name);
            tagLayout = (LinearLayout) itemView.findViewById(R.id.ll_state_tag);
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView pictureImage;
        private TextView nameText;
        private RelativeLayout nameLayout;
        private ImageView recommendImage;

        private CategoryViewHolder(View itemView) {
            super(itemView);
            pictureImage = (ImageView) itemView.findViewById(R.id.iv_goods_list);
            nameText = (TextView) itemView.findViewById(R.id.tv_goods_name);
            nameLayout = (RelativeLayout) itemView.findViewById(R.id.rl_goods_name);
            recommendImage = (ImageView) itemView.findViewById(R.id.iv_recommend);

            nameText.setTextSize(AppSettings.textSizeLarge);
        }
    }

    public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private IntCallback itemClickListener;
        /**
         * One type covers all rows: 0 draws category tiles and any other value draws editable
         * goods rows. getItemViewType returns it for every position, so all holders are of one
         * class at a time.
         */
        private int viewType;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
            RecyclerView.ViewHolder holder;
            if (viewtype == 0) {
                // Item layouts are inflated from the application context with no parent view.
                View view = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.item_goods_category, null);
                holder = new CategoryViewHolder(view);
            } else {
                View view = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.item_goods_category_list, null);
                holder = new GoodsViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // goods is non-null here because getItemCount returns 0 when it is null, so this check
            // only rejects stale positions.
            if (position < 0 || position > goods.size() - 1) {
                return;
            }
            if (viewType == 0) {
                final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                OrderRecord orderRecord = goods.get(position);
                categoryViewHolder.nameText.setText(orderRecord.getGoodsName());
                // A recommend value of 1 shows the badge. A state tag of 1 picks the common colour
                // for the name strip, and any other value picks the weaker one.
                categoryViewHolder.recommendImage.setVisibility(orderRecord.getRecommend() == 1 ? View.VISIBLE : View.GONE);
                if (orderRecord.getStateTag() == 1)
                    categoryViewHolder.nameLayout.setBackgroundColor(getResources().getColor(R.color.color_common1));
                else
                    categoryViewHolder.nameLayout.setBackgroundColor(getResources().getColor(R.color.color_weaker1));

                // The record's image path is appended to a fixed host prefix before
                // AppUtils.buildSizedUrl adds the size request.
                String url = "https://images.example" + orderRecord.getImageUrl();
                //图片缩小为200*200
                int width = 200;
                int height = 200;
                String fixedUrl = AppUtils.buildSizedUrl(url, width, height, 1);

                // Picasso shows default_pic both while loading and on failure, so a missing or bad
                // path still fills the tile.
                Picasso.with(ShopApplication.getContext()).load(fixedUrl).placeholder(R.mipmap.default_pic).error(R.mipmap.default_pic).into(categoryViewHolder.pictureImage);
                // As with goods rows, the click reads the position at click time, so taps stay
                // correct after the list shifts.
                categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = categoryViewHolder.getAdapterPosition();
                        if (itemClickListener != null) {
                            itemClickListener.onSelect(adapterPosition);
                        }
                    }
                });
                int width1 = AppConfig.getScreenWidth();
                int height1 = AppConfig.getScreenHeight();
                // Takes the shorter screen side, so tile size does not depend on orientation.
                int maxWidth = width1 >= height1 ? height1 : width1;

                ViewGroup.LayoutParams mLayoutParams = categoryViewHolder.pictureImage.getLayoutParams();
                if (AppUtils.isLargeScreen(getContext())) {

                    // The picture side is (shorter side − 22dp) / 4 and the whole item is shorter
                    // side / 4 wide. For example, with a 1600px side and 22dp = 44px, the picture
                    // is (1600 − 44) / 4 = 389px inside a 400px item.
                    mLayoutParams.width = (maxWidth - AppConfig.dpToPx(22.0F)) / 4;
                    mLayoutParams.height = (maxWidth - AppConfig.dpToPx(22.0F)) / 4;
                    categoryViewHolder.pictureImage.setLayoutParams(mLayoutParams);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxWidth / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
                    categoryViewHolder.itemView.setLayoutParams(layoutParams);
                    Log.i("dev_layout", maxWidth+"---"+(maxWidth - AppConfig.dpToPx(22.0F)) / 4);
                } else {
                    // Same sizing for three columns: a 1080px side with 22dp = 66px gives (1080 −
                    // 66) / 3 = 338px pictures in 360px items.
                    mLayoutParams.width = (maxWidth - AppConfig.dpToPx(22.0F)) / 3;
                    mLayoutParams.height = (maxWidth - AppConfig.dpToPx(22.0F)) / 3;
                    categoryViewHolder.pictureImage.setLayoutParams(mLayoutParams);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    categoryViewHolder.itemView.setLayoutParams(layoutParams);
                    Log.i("dev_layout", maxWidth+"---"+(maxWidth - AppConfig.dpToPx(22.0F)) / 3);
                }

            } else {
                final GoodsViewHolder stateViewHolder = (GoodsViewHolder) holder;
                // Alternates white and a light shade by position so neighbouring rows stand apart.
                stateViewHolder.itemView.setBackgroundColor(position % 2 == 0 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.color_weaker6));
                /**
                 * 根据不同的状态更新UI 是否点亮
                 */
                final OrderRecord orderRecord = goods.get(position);

                // The toggle image is selected when the state tag is 1. This selection is also the
                // value read back when an edit is confirmed.
                stateViewHolder.stateImage.setSelected(orderRecord.getStateTag() == 1);
                stateViewHolder.nameText.setText(orderRecord.getGoodsName());
                stateViewHolder.idText.setText(orderRecord.getSpuId() + "");
                stateViewHolder.priceEdit.setText(orderRecord.getPrice());
                stateViewHolder.unitText.setText("/" + orderRecord.getUnitName());
                // The field starts disabled; the editing check below re-enables it only for
                // records already in edit mode.
                stateViewHolder.priceEdit.setEnabled(false);
                String specifications = "";

                List<String> keys = new ArrayList<>();
                final JsonArray specs = orderRecord.getSpecs();
                for (int j = 0; j < specs.size(); j++) {
                    //规格名去重后用逗号拼接
                    String spec = specs.getJsonObject(j).getString("goods_spec_name");
                    // For example, specs named A, B, A give "A,B". keys collects every name so
                    // later repeats are skipped.
                    if (!keys.contains(spec)) {
                        if (j == 0) {
                            specifications += spec;
                        } else {
                            specifications += "," + spec;
                        }

                    }
                    keys.add(spec);


                }

                stateViewHolder.specText.setText(specifications);


                // Edit mode is stored on the OrderRecord, not the holder, so a recycled row is
                // redrawn in the mode its record had. The button text written here doubles as the
                // mode flag read by the tag and button listeners.
                if (orderRecord.isEditing()) {
                    stateViewHolder.editButton.setBackground(getResources().getDrawable(R.drawable.normal_yelow_corners2));
                    stateViewHolder.editButton.setText("确定");
                    stateViewHolder.priceEdit.setEnabled(true);
                    stateViewHolder.tagLayout.setEnabled(true);
                    orderRecord.setEditing(true);
                } else {
                    stateViewHolder.editButton.setBackground(getResources().getDrawable(R.drawable.normal_green1_corners2));
                    stateViewHolder.editButton.setText("编辑");
                    stateViewHolder.priceEdit.setEnabled(false);
                    stateViewHolder.tagLayout.setEnabled(false);
                    orderRecord.setEditing(false);
                }
                stateViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time so the callback gets the row's
                        // current index, or -1 for a row being removed, which the callback
                        // rejects.
                        int adapterPosition = stateViewHolder.getAdapterPosition();
                        if (itemClickListener != null) {
                            itemClickListener.onSelect(adapterPosition);
                        }
                    }
                });

                stateViewHolder.tagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //编辑状态下切换点亮，否则作为条目点击
                        if (!stateViewHolder.editButton.getText().toString().equals("确定")) {
                            int adapterPosition = stateViewHolder.getAdapterPosition();
                            if (itemClickListener != null) {
                                itemClickListener.onSelect(adapterPosition);
                            }

                        } else {
                            // The toggle only changes the image. The record's state tag is
                            // untouched until a confirm sends the value, so a rebind before
                            // confirming restores the old state.
                            stateViewHolder.stateImage.setSelected(!stateViewHolder.stateImage.isSelected());

                        }


                    }
                });

                stateViewHolder.priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        //输入框获得焦点且商品未上架时，按条目点击处理
                        if (hasFocus) {
                            if (orderRecord.getStateTag() == 0) {
                                // Only goods with state tag 0 are routed to the item callback on
                                // focus; for others, focus just allows typing.
                                int adapterPosition = stateViewHolder.getAdapterPosition();
                                if (itemClickListener != null) {
                                    itemClickListener.onSelect(adapterPosition);
                                }
                            }
                        }

                    }
                });
                //价格输入
                stateViewHolder.priceEdit.removeTextChangedListener(stateViewHolder.priceWatcher);
                // Removing the watcher stored on the previous bind keeps one watcher per field as
                // holders are recycled. The new watcher is stored so the next bind can remove it.
                stateViewHolder.priceEdit.addTextChangedListener(stateViewHolder.priceWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A lone dot typed into an empty field is cleared, so the value never
                        // starts with a decimal point.
                        if (s.toString().equals(".")) {
                            stateViewHolder.priceEdit.setText("");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();
                        if (text.contains(".")) {
                            int index = text.indexOf(".");
                            // Keeps at most two decimals. In "12.345" the dot is at 2 and three
                            // digits follow, so the character at 5 is deleted, giving "12.34".
                            // Editing s re-enters this method, which trims longer pasted tails one
                            // digit per pass until two remain.
                            if (index > 0 && text.length() - index - 1 > 2) {
                                s.delete(index + 3, index + 4);
                            }
                        }
                    }
                });

                stateViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Goods with state tag 0 cannot be edited here; the button acts like a row
                        // tap instead.
                        if (orderRecord.getStateTag() == 0) {
                            int adapterPosition = stateViewHolder.getAdapterPosition();
                            if (itemClickListener != null) {
                                itemClickListener.onSelect(adapterPosition);
                            }
                        } else {
                            // Any text other than 编辑 means the row is in edit mode, so this press
                            // confirms the edit.
                            if (!stateViewHolder.editButton.getText().toString().equals("编辑")) {
                                /*更新商品的价格与点亮情况*/
                                String price = stateViewHolder.priceEdit.getText().toString();
                                // An empty field counts as zero. The entered amount must not
                                // exceed getPrice2, otherwise a toast shows and nothing is sent.
                                Money total = new Money(ObjectUtils.isEmpty(price) ? 0 : price);
                                //如价格输入非法，显示提示消息
                                if (total.isGreaterThan(orderRecord.getPrice2())) {
                                    MessageUtil.showToast(getString(R.string.price_whole_hint));
                                    return;
                                } else {
                                    //组装各规格数据并提交更新
                                    JsonArray specArray = new JsonArray();
                                    // Each spec gets the entered price scaled by its
                                    // convert_value, so 10 with a convert_value of 2 gives price1
                                    // 20. Every spec also gets amount 0 and the toggle's current
                                    // state, so all specs share one on-sale state.
                                    for (int i = 0; i < specs.size(); i++) {
                                        JsonObject spec = specs.get(i);
                                        Money convert = spec.getMoney("convert_value");
                                        JsonObject item = new JsonObject();
                                        item.put("goods_iid", spec.getInt("goods_iid"));
                                        item.put("price1", total.multiply(convert));
                                        item.put("goods_amount",0);
                                        if (stateViewHolder.stateImage.isSelected()) {
                                            item.put("state_tag", 1);
                                        } else {
                                            item.put("state_tag", 0);
                                        }

                                        specArray.add(item);
                                    }
                                    Log.v("dev_goods", specArray.toString());
                                    // Sends the record's price0 and price2 alongside the raw
                                    // entered text and the assembled spec array.
                                    presenter.updateGoods(orderRecord.getSpuId(), orderRecord.getPrice0().toString(), price, orderRecord.getPrice2().toString(), specArray);


                                }
                            } else {
                                // Entering edit mode repeats the editing branch from binding and
                                // saves the mode on the record, so it survives a rebind.
                                stateViewHolder.editButton.setBackground(getResources().getDrawable(R.drawable.normal_yelow_corners2));
                                stateViewHolder.editButton.setText("确定");
                                stateViewHolder.priceEdit.setEnabled(true);
                                stateViewHolder.tagLayout.setEnabled(true);
                                orderRecord.setEditing(true);

                            }
                        }


                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list means zero rows, which keeps onBindViewHolder from ever seeing a null
            // goods.
            return goods == null ? 0 : goods.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        private void setItemClickListener(IntCallback itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Replaces the shared list reference. appendGoods later adds into this same list object,
         * so the caller's list grows too.
         */
        public void setGoods(List<OrderRecord> goods) {
            GoodsFragment.this.goods = goods;
            recyclerView.notifyDataChanged();
        }

        /**
         * 追加商品，为空时提示没有更多数据
         * @param orders
         */
        public void appendGoods(List<OrderRecord> orders) {
            // A null or empty page ends paging with a no-more-data footer. Otherwise goods must
            // already have been set, since new items are added to it.
            if (orders == null || orders.size() == 0) {
                recyclerView.showNoMoreData();
            } else {
                goods.addAll(orders);
                recyclerView.notifyDataChanged();
            }
        }

    }
}
