/*
 * Runs the goods screen of a GoodsFragment: it loads the category tree, shows the chosen top-level
 * category's subcategories as tappable chips, and loads pages of goods (SPUs) for the selected
 * class into the fragment's adapter. refresh loads the categories, whose success reselects the
 * top-level entry at selectedIndex and, if its chip exists, the subcategory at selectedChildIndex,
 * then calls loadGoods. loadGoods and the goods callbacks share pageOffset, where 0 means the
 * result replaces the list and anything else appends. canLoad is cleared when a category tap
 * starts a load and set again when a goods or category request finishes, so taps during a load are
 * ignored. Grid and list modes request and parse different row fields.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.Logger;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.GoodsFragment;
import com.talverix.b7shop.view.GoodsInfoActivity;
import com.talverix.b7shop.view.ShopApplication;
import com.talverix.b7shop.view.ui.AutoNextLineLinearLayout;
import com.talverix.b7shop.view.ui.CategoryPopup;

import java.util.ArrayList;
import java.util.List;

public class GoodsPresenter2 extends BasePresenter {

    private GoodsFragment goodsFragment; // 外面正在操作的fragment

    private SwipeToLoadLayout swipeLayout; // 刷新控件
    private TextView optionText; // 选中的代表一级分类的文本
    private TextView totalText; // 商品总数文本
    private ImageView viewSwitchIcon; // 切换显示方式的按钮
    private LinearLayout parentContainer; // 装分类容器的布局
    private LinearLayout listContainer; // 列表模式下显示的布局
    private ScrollView scrollContainer; // 二级分类过多时使用的滚动容器
    private ImageView triangleIcon; // 分类弹窗展开状态的三角图标
    private View categoryBar; // 点击进行分类
    private AutoNextLineLinearLayout categoryContainer; // 装二级分类的容器(流式布局)

    private List<JsonArray> categoryList; // 每个一级分类下的二级分类
    private JsonArray categoryData; // 接口返回的全部分类
    private JsonArray selectedCategory; // 当前一级分类下的二级分类
    private ObjectUtils converter; // 尺寸转换器, dp -> pixel

    /**
     * Chip padding in pixels, computed once in initViews from 6dp and 12dp.
     */
    private int paddingVertical;
    private int paddingHorizontal;

    private boolean isListMode; // 是否为列表显示模式
    /**
     * Class id of the last goods request; reloadGoods and the mode switch reuse it.
     */
    private String categoryId = "";
    /**
     * Index into categoryList of the chosen top-level category, kept across refresh so the same
     * one is selected again.
     */
    private int selectedIndex = 0;
    /**
     * Index of the highlighted subcategory chip, or -1 when none is selected.
     */
    private int selectedChildIndex = -1;
    /**
     * False while a goods load started by a category tap is in flight.
     */
    private boolean canLoad = true;
    /**
     * Class id whose goods are on screen; isSameCategory compares rows against it.
     */
    private String currentClassId = "";

    /**
     * 切换网格/列表显示方式
     */
    private View.OnClickListener viewModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row data differs between modes, because list mode also parses prices, specs and
            // unit. So a mode change reloads from offset 0 to replace the adapter data rather than
            // append to it; the old rows are dropped first, as they lack the other mode's fields.
            clearGoods();
            if (isListMode) { // 网格
                listContainer.setVisibility(View.GONE);
                isListMode = false;
                viewSwitchIcon.setSelected(false);
                goodsFragment.getAdapter().setViewType(0);
                goodsFragment.recyclerView.setPadding(AppConfig.dpToPx(4), 0, AppConfig.dpToPx(15), 0);

                // A large screen gets 4 columns and others get 3; the switch icon is only made
                // visible on large screens in initViews.
                int spanCount = AppUtils.isLargeScreen(goodsFragment.getContext()) ? 4 : 3;
                goodsFragment.recyclerView.setLayoutManager(new GridLayoutManager(
                        goodsFragment.getContext(), spanCount, GridLayoutManager.VERTICAL, false));
                // categoryId holds the class of the last request, so the same class is loaded
                // again in the new mode.
                loadGoods(categoryId, "", 0);

            } else { // 列表
                listContainer.setVisibility(View.VISIBLE);
                isListMode = true;
                viewSwitchIcon.setSelected(true);
                goodsFragment.getAdapter().setViewType(1);
                goodsFragment.recyclerView.setPadding(0, 0, 0, 0);
                goodsFragment.recyclerView.setLayoutManager(new GridLayoutManager(
                        goodsFragment.getContext(), 1, GridLayoutManager.VERTICAL, false));
                loadGoods(categoryId, "", 0);
            }
        }
    };

    /**
     * 点击一级分类"大标签"时触发
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryPopup categoryPopup = new CategoryPopup(categoryData, goodsFragment.getContext());
            categoryPopup.setListener(new CategoryPopup.CategoryListener() {
                @Override
                public void onCategorySelected(String itemName, String classId, int position) {
                    // The tap is ignored while the recycler view is loading or an earlier tap's
                    // load is unfinished; onGoodsLoaded or onGoodsLoadFailure set canLoad back to
                    // true.
                    if (!goodsFragment.getRecyclerView().isLoading() && canLoad) {
                        canLoad = false;
                        clearGoods();
                        optionText.setText(itemName);
                        // The position must index categoryList; then the chips are rebuilt
                        // unselected and the goods of the top-level class are loaded.
                        if (position >= 0 && position <= categoryList.size() - 1) {
                            selectedIndex = position;
                            selectedChildIndex = -1;
                            selectedCategory = categoryList.get(selectedIndex);
                            showSubCategories(selectedCategory);
                            currentClassId = classId;
                            loadGoods(classId, "", 0);
                        }
                    }
                }

                @Override
                public void onPopupVisibilityChanged(boolean visible) {
                    triangleIcon.setImageResource(visible ? R.mipmap.triangle_up
                            : R.mipmap.triangle_down);
                }
            });
            categoryPopup.show(categoryBar, optionText);
        }
    };

    /**
     * 点击二级分类时触发
     */
    private View.OnClickListener subCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!goodsFragment.getRecyclerView().isLoading() && canLoad) {
                canLoad = false;
                // The tag is the chip's index from showSubCategories, which is also its index in
                // selectedCategory.
                int position = (int) v.getTag();
                selectedChildIndex = position;
                clearGoods();

                // Walks every chip: the tapped one toggles between selected and unselected, and
                // every other chip is reset to the unselected style.
                int totalCount = categoryContainer.getChildCount();
                for (int i = 0; i < totalCount; i++) {
                    View currentChild = categoryContainer.getChildAt(i);
                    if (((int) currentChild.getTag()) == position) {
                        if (!currentChild.isSelected()) {
                            currentChild.setSelected(true);
                            currentChild.setBackgroundResource(R.drawable.selected_green1_corners15);
                            ((TextView) currentChild).setTextColor(ContextCompat
                                    .getColor(goodsFragment.getContext(), R.color.white));

                            // 点击时才调用goods列表获取方法
                            if (position < 0 || position > selectedCategory.size() - 1) {
                                // An index outside selectedCategory leaves the chip highlighted
                                // and makes no request.
                                return;
                            }
                            String classId = selectedCategory.getJsonObject(position)
                                    .getString("goods_class_sid");
                            currentClassId = classId;
                            loadGoods(classId, "", 0);
                        } else {
                            // Tapping the selected chip again deselects it; with
                            // selectedChildIndex at -1, refresh reloads the categories and
                            // resolveClassId falls back to the top-level class.
                            selectedChildIndex = -1;
                            refresh(); // 重新加载分类及一级分类的商品列表
                            currentChild.setSelected(false);
                            ((TextView) currentChild).setTextColor(ContextCompat
                                    .getColor(goodsFragment.getContext(), R.color.color_importance1));
                            currentChild.setBackgroundResource(R.drawable
                                    .normal_white_corners15_stroke_green);
                        }

                    } else {
                        currentChild.setSelected(false);
                        ((TextView) currentChild).setTextColor(ContextCompat
                                .getColor(goodsFragment.getContext(), R.color.color_importance1));
                        currentChild.setBackgroundResource(R.drawable
                                .normal_white_corners15_stroke_green);
                    }
                }
            }
        }
    };

    /**
     * initData must run first, because initViews uses converter to compute the chip paddings.
     */
    public GoodsPresenter2(GoodsFragment goodsFragment) {
        this.goodsFragment = goodsFragment;
        initData();
        initViews();
    }

    /**
     * 刷新分类和分类对应的货品列表
     */
    public void refresh() {
        // The offset is reset so the goods fetched after the categories replace the list.
        pageOffset = 0;
        loadCategories();
    }

    /**
     * 单独刷新货品列表
     */
    public void reloadGoods() {
        // Uses the current pageOffset, so it loads the page after the last one received.
        loadGoods(categoryId, "", 0);
    }

    private void initData() {
        categoryList = new ArrayList<>();
        selectedCategory = new JsonArray();
        converter = new ObjectUtils();
    }

    private void initViews() {
        // getView() is null until the fragment has created its view, so the presenter has to be
        // built after that.
        View rootView = goodsFragment.getView();
        swipeLayout = (SwipeToLoadLayout) rootView.findViewById(R.id.sll_layout);
        categoryBar = rootView.findViewById(R.id.rl_select_category);
        triangleIcon = (ImageView) rootView.findViewById(R.id.iv_triangle);
        optionText = (TextView) rootView.findViewById(R.id.tv_option);
        viewSwitchIcon = (ImageView) rootView.findViewById(R.id.iv_change_view);
        categoryContainer = (AutoNextLineLinearLayout) rootView.findViewById(R.id.ll_child_container);
        parentContainer = (LinearLayout) rootView.findViewById(R.id.ll_parent_container);
        listContainer = (LinearLayout) rootView.findViewById(R.id.ll_display_list);
        scrollContainer = (ScrollView) rootView.findViewById(R.id.sv_container);
        totalText = (TextView) rootView.findViewById(R.id.tv_total_goods);

        paddingVertical = converter.dpToPx(ShopApplication.getContext(), 6);
        paddingHorizontal = converter.dpToPx(ShopApplication.getContext(), 12);
        totalText.setTextSize(AppSettings.textSize16);
        viewSwitchIcon.setVisibility(AppUtils.isLargeScreen(goodsFragment.getContext()) ? View.VISIBLE
                : View.GONE);
        categoryBar.setOnClickListener(categoryClickListener);
        viewSwitchIcon.setOnClickListener(viewModeClickListener);
    }

    /**
     * 加载分类
     */
    private void loadCategories() {
        apiClient.getGoodsClassList(new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                Logger.debug("\u5546\u54c1\u7c7b\u522b:" + result);
                onCategoriesLoaded(result);
            }

            @Override
            public void onFailure(JsonObject error) {
                // A failed category request reuses the goods failure path, which re-enables taps
                // and stops the indicators.
                onGoodsLoadFailure();
            }
        });
    }

    /**
     * 加载分类成功
     */
    private void onCategoriesLoaded(JsonObject result) {
        applyCategories(parseCategories(result));
    }

    /**
     * 获取返回的json对象中的一级分类, 类比电脑的一级目录文件夹
     */
    @NonNull
    private JsonArray parseCategories(JsonObject result) {
        JsonArray categories = result.getJsonArray("data");
        if (categories == null) {
            categories = new JsonArray();
        }
        categoryData = categories;
        // categoryList is rebuilt in step with categoryData, so index i in both refers to the same
        // top-level category.
        categoryList.clear();

        for (int i = 0; i < categories.size(); i++) {
            // 取出每个一级分类下的二级分类
            JsonArray classes = categories.getJsonObject(i).getJsonArray("classes");
            // If getJsonArray yields null it is added as is; showSubCategories turns a null list
            // into an empty one.
            categoryList.add(classes);
        }
        return categories;
    }

    /**
     * 获取分类成功后设置一级分类标题文本, 加载主货物列表
     */
    private void applyCategories(JsonArray categories) {
        selectCategory(categoryList);
        // With an empty category list the title stays as it was and no goods are requested.
        if (selectedIndex >= 0 && selectedIndex <= categories.size() - 1) {
            optionText.setText(categories.getJsonObject(selectedIndex).getString("goods_class_name"));
            String classId = resolveClassId(categories);
            currentClassId = classId;
            loadGoods(classId, "", 0);
        }
    }

    /**
     * 二级容器中的选项被选中时给classId赋值, 分类时以一级选择下的id为准
     */
    private String resolveClassId(JsonArray categories) {
        String classId = categories.getJsonObject(selectedIndex).getString("goods_class_sid");
        // ViewGroup.getChildAt returns null for an index out of range, including -1, so the
        // top-level id is used unless a chip exists at selectedChildIndex. E.g. selectedIndex 2
        // with selectedChildIndex 1 loads the second subcategory of the third top-level category.
        if (categoryContainer.getChildAt(selectedChildIndex) != null) {
            classId = categoryList.get(selectedIndex).getJsonObject(selectedChildIndex)
                    .getString("goods_class_sid");
        }

        return classId;
    }

    /**
     * 获取到一级分类列表后, 选中相应的一级分类并显示相应的二级分类
     */
    private void selectCategory(List<JsonArray> categories) {
        if (selectedIndex >= 0 && selectedIndex <= categories.size() - 1) {
            selectedCategory = categories.get(selectedIndex);
            // Chips are rebuilt only when no chip sits at selectedChildIndex, so a selected
            // subcategory keeps its highlighted chip across refresh.
            if (categoryContainer.getChildAt(selectedChildIndex) == null) { // 未选中二级分类时重新显示二级分类
                showSubCategories(selectedCategory);
            }
        }
    }

    /**
     * 根据classId加载相应的货品列表
     */
    private void loadGoods(String classId, String goodsName, int stateTag) {
        // The dialog is shown only for a first page; appended pages show none.
        if (pageOffset == 0) {
            goodsFragment.getDialog().show();
        }
        // Stored before the request, so reloadGoods and the mode switch reuse this class even if
        // the call fails.
        categoryId = classId;
        // 列表模式传1, 网格模式传0
        int listMode = isListMode ? 1 : 0;
        apiClient.getGoodsSpuList(classId, goodsName, stateTag, listMode, pageOffset,
                new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                Logger.debug("SPU_info" + result);
                onGoodsLoaded(result);
            }

            @Override
            public void onFailure(JsonObject error) {
                onGoodsLoadFailure();
            }
        });
    }

    private void onGoodsLoadFailure() {
        canLoad = true;
        stopRefresh();
    }

    /***
     * 获取一级分类的所有二级分类, 显示二级分类
     */
    private void showSubCategories(JsonArray subCategories) {
        if (subCategories == null) {
            subCategories = new JsonArray();
        }

        // Old chips are removed first; each new chip's tag is its index, which the click listener
        // uses to read selectedCategory.
        categoryContainer.removeAllViews();
        for (int i = 0; i < subCategories.size(); i++) {
            JsonObject subCategory = subCategories.getJsonObject(i);
            TextView textView = new TextView(goodsFragment.getContext());
            textView.setBackgroundResource(R.drawable.normal_white_corners15_stroke_green);
            textView.setTag(i);
            textView.setSelected(false); // 二级分类默认为未选中状态
            textView.setPadding(paddingHorizontal, paddingVertical,
                    paddingHorizontal,paddingVertical);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(AppSettings.textSize13);
            textView.setTextColor(goodsFragment.getActivity().getResources().getColor(R.color
                    .color_importance1));
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setText(subCategory.getString("goods_class_name"));
            textView.setOnClickListener(subCategoryClickListener);
            categoryContainer.addView(textView);
        }
        // The line count is known only after layout, so the check runs in a global layout callback
        // that removes itself after its first run.
        categoryContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 二级分类行数超过三行时, 将分类放入ScrollView
                int totalLine = categoryContainer.getLine();
                categoryContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // A view can have only one parent, so the container is detached from
                // parentContainer and the scroll view before being re-added: with 4 or more lines
                // it goes into the scroll view, otherwise back into parentContainer at index 1.
                parentContainer.removeView(categoryContainer); // 先从原父布局移除
                scrollContainer.removeAllViews();
                if (totalLine > 3) {
                    scrollContainer.setVisibility(View.VISIBLE);
                    scrollContainer.addView(categoryContainer);
                } else {
                    scrollContainer.setVisibility(View.GONE);
                    parentContainer.addView(categoryContainer, 1);
                }
            }
        });
    }

    /**
     * Empties the fragment's list in place and resets pageOffset, so the next loadGoods shows the
     * dialog and replaces the list.
     */
    private void clearGoods() {
        if (goodsFragment.getGoods() != null) {
            goodsFragment.getGoods().clear();
            goodsFragment.getRecyclerView().notifyDataChanged();
        }
        pageOffset = 0;
    }

    /**
     * 加载完成后更新偏移量, 并把商品列表放入对应容器中
     */
    private void onGoodsLoaded(JsonObject result) {
        canLoad = true;
        stopRefresh();

        JsonArray spuList = result.getJsonArray("data");
        if (spuList == null) {
            spuList = new JsonArray();
        }
        List<OrderRecord> goods = new ArrayList<>();
        // total is the server's count for the class, not the page size; it is shown only while the
        // fragment is added, since getString needs an attached fragment.
        int totalGoods = result.getInt("total");
        if (goodsFragment.isAdded()) {
            totalText.setText(goodsFragment.getString(R.string.main_total_goods) + totalGoods);
        }

        // List mode also copies prices, specs and unit name; grid rows carry only name, SPU id,
        // image, state tag, class id and recommend flag.
        if (isListMode) {
            for (int i = 0; i < spuList.size(); i++) {
                JsonObject spuInfo = spuList.getJsonObject(i);
                OrderRecord orderRecord = new OrderRecord();
                orderRecord.setGoodsName(spuInfo.getString("goods_name"));
                orderRecord.setSpuId(spuInfo.getInt("goods_spu_iid"));
                orderRecord.setImageUrl(spuInfo.getString("image_url"));
                orderRecord.setStateTag(spuInfo.getInt("state_tag"));
                orderRecord.setClassId(spuInfo.getString("goods_class_sid"));
                orderRecord.setRecommend(spuInfo.getInt("is_recommend"));
                orderRecord.setPrice(spuInfo.getString("price1"));
                orderRecord.setPrice2(spuInfo.getMoney("price2"));
                orderRecord.setPrice0(spuInfo.getMoney("price0"));
                orderRecord.setSpecs(spuInfo.getJsonArray("specs"));
                orderRecord.setUnitName(spuInfo.getString("goods_unit_name"));
                goods.add(orderRecord);
            }
        } else { // 网格模式
            for (int i = 0; i < spuList.size(); i++) {
                JsonObject spuInfo = spuList.getJsonObject(i);
                OrderRecord orderRecord = new OrderRecord();
                orderRecord.setGoodsName(spuInfo.getString("goods_name"));
                // The SPU id is stored with setPageNo and the state tag with setTotalCount.
                // openGoodsInfo reads them back with getSpuId and getStateTag.
                orderRecord.setSpuId(spuInfo.getInt("goods_spu_iid"));
                orderRecord.setImageUrl(spuInfo.getString("image_url"));
                orderRecord.setStateTag(spuInfo.getInt("state_tag"));
                orderRecord.setClassId(spuInfo.getString("goods_class_sid"));
                orderRecord.setRecommend(spuInfo.getInt("is_recommend"));
                goods.add(orderRecord);
            }
        }

        if (pageOffset == 0) {
            goodsFragment.getAdapter().setGoods(goods);
        } else {
            goodsFragment.getAdapter().appendGoods(goods);
        }
        // The offset advances by the rows received, e.g. 0 + 20 = 20, so the next load requests
        // from 20.
        pageOffset += spuList.size();
    }

    private void stopRefresh() {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (!ObjectUtils.isEmpty(goodsFragment)) {
            goodsFragment.getDialog().dismiss();
        }
    }

    /**
     * 打开商品详细界面
     */
    public void openGoodsInfo(OrderRecord orderRecord) {
        Intent intent = new Intent(goodsFragment.getContext(), GoodsInfoActivity.class);
        // The SPU id and state tag are filled in both display modes, so either kind of row can
        // open the detail screen.
        intent.putExtra("goods_spu_iid", orderRecord.getSpuId());
        intent.putExtra("state_tag", orderRecord.getStateTag());
        goodsFragment.getContext().startActivity(intent);
    }

    /**
     * 判断是否相同二级分类
     */
    public boolean isSameCategory(List<OrderRecord> goods) {
        // A null or empty list counts as the same category; otherwise the first row's class id is
        // compared with currentClassId.
        if (goods != null && goods.size() > 0) {
            String classId = goods.get(0).getClassId();
            return classId.equals(currentClassId);
        }
        return true;
    }

    public void updateGoods(int spuId, String price0, String price1, String price2, JsonArray goods) {
        apiClient.addGoods2(spuId, price0, price1, price2, goods, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                MessageUtil.showToast("\u4fee\u6539\u6210\u529f");
                // On success refresh reloads the categories and the first page of goods so the
                // edited values are shown; a failure changes nothing.
                refresh();
            }

            @Override
            public void onFailure(JsonObject error) {
            }
        });
    }
}
