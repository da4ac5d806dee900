/*
 * Shows one goods item's specs and attributes with their prices, lets the user tick them and edit
 * prices, and submits the result through GoodsInfoPresenter. SpecAdapter.updateSpecs and
 * AttrAdapter.updateAttrs take the records and row items to show; each OrderRecord is tied to a
 * spec by spec name and to an attribute by attribute name, so row taps and price typing write
 * through to the matching records. The rows' views are also collected into shared lists that the
 * button handlers walk to switch whole columns between read-only text and editors. A single button
 * is driven by its text: change_goods_info enters edit state, main_cancel leaves it, and
 * main_enter or main_goods_store_on validates in checkAndSubmit and then calls submitGoods. Most
 * handlers that change a selection or price also recompute whether that button looks active by
 * swapping its background drawable.
 */
package com.talverix.b7shop.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.model.PageState;
import com.talverix.b7shop.model.ShopItem;
import com.talverix.b7shop.presenter.GoodsInfoPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.view.ui.InputDialog;
import com.talverix.b7shop.view.ui.MyGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品属性界面
 */

public class GoodsInfoActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private TextView allOutShopView; // 全部下架
    private TextView goodsNameView; // 商品名称
    /**
     * goodsPriceEdit holds the retail price; originalPriceEdit holds the price that reprices
     * spec-style-2 records and specs; originalPriceInput is read only by submitGoods, as its first
     * argument.
     */
    private EditText goodsPriceEdit, originalPriceEdit, originalPriceInput; // 商品价格
    private TextView goodsPriceText, originalPriceValueView; // 文字价格
    private MyGridView attrGridView; // 商品属性列表
    private ListView specListView; // 商品规格列表
    private Button changeButton; // 变更按钮
    /**
     * Each edit layout is switched together with its text partner, one VISIBLE and the other GONE,
     * by loadGoodsInfo, updateViewState and the change button.
     */
    private RelativeLayout priceEditLayout, priceTextLayout, originalPriceEditLayout, originalPriceTextLayout; // 商品价格,成本的显示
    private RelativeLayout originalPriceEditRow, originalPriceTextRow; // 商品设置成本
    private TextView originalPriceLabel, rLabel; // 标签
    private LinearLayout originalPriceSetLayout; // 商品设置成本layout
    private TextView rLabelOriginal, goodsOriginalPriceView,unitNameView;
    private TextView salePriceOriginalView;

    /**
     * Created in initData and used to load the goods, save and restore state, report whether a
     * submit is running, and send the submit.
     */
    private GoodsInfoPresenter presenter;

    private SpecAdapter specAdapter;
    private AttrAdapter attrAdapter;

    /**
     * Both lists are replaced by updateSpecs and updateAttrs; handlers change the items' checked,
     * enabled and price values in place.
     */
    private List<PageState> specItems; // 规格
    private List<ShopItem> attrItems; // 属性

    /**
     * Records are matched to specs by getSpecName and to attributes by getAttrName; their
     * selected, enabled, price1 and price2 values are what submitGoods sends.
     */
    private List<OrderRecord> goodsItems; // 商品集合
    /**
     * In mode 0 every spec is checked and every attribute enabled on load, the all-out-of-shop
     * view is hidden, and each spec row bind puts the page into edit state.
     */
    private int shopMode; // 类型
    /**
     * Read only by checkAndSubmit: any non-zero value makes the retail price required and not
     * below 0.
     */
    private int priceMode;
    /**
     * Static, so its value is shared by every instance of this activity; loadGoodsInfo resets it
     * to false. When true, spec rows show price editors with their own watchers and submitGoods
     * copies spec prices onto records.
     */
    public static boolean editMode;
    /**
     * Filled by SpecAdapter.getView with each row's sale button and row layout; selectAllItems
     * marks all of them selected.
     */
    private List<View> selectableViews;
    /**
     * These view lists get one entry per row bind, recycled rows included, so a row's views can
     * appear in them more than once; the bulk visibility loops set each entry.
     */
    private List<TextView> specSaleStatusViews, specPriceTexts;
    /**
     * specPriceEdits and specChooseViews receive one entry each per bind, so they always have the
     * same size, which changeButtonListener relies on when it indexes both with one counter.
     */
    private List<EditText> specPriceEdits;
    private List<View> specChooseViews;
    /**
     * Rebuilt from scratch on every submitGoods call.
     */
    private JsonArray submitList;
    /**
     * Holds the list's layout params after the last setListViewHeight call.
     */
    private ViewGroup.LayoutParams listLayoutParams;
    /**
     * True while the page is in edit state: spec row and attribute taps act only when it is set,
     * and it chooses which branch the change button runs.
     */
    private boolean editing = false;

    /**
     * The mode is read by initViews and loadGoodsInfo at creation, and by handlers each time they
     * run.
     */
    public void setShopMode(int shopMode) {
        this.shopMode = shopMode;
    }

    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }

    /**
     * The adapters are exposed so their updateAttrs and updateSpecs can be called from outside
     * this class.
     */
    public AttrAdapter getAttrAdapter() {
        return attrAdapter;
    }

    public SpecAdapter getSpecAdapter() {
        return specAdapter;
    }

    /**
     * 活动初始化事件函数
     *
     * @param savedInstanceState
     *            保存用户进行操作时的数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_info);

        // initData must run first because restoreState uses the presenter it creates; initViews
        // comes before loadGoodsInfo, which toggles the views it looks up.
        initData();
        restoreState(savedInstanceState);
        initViews();
        loadGoodsInfo();
    }

    private void restoreState(Bundle savedState) {
        // All state kept across recreation goes through the presenter; the activity saves nothing
        // of its own.
        presenter.restoreState(savedState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of restoreState: whatever the presenter writes here is what it reads back on
        // recreation.
        presenter.saveState(outState);
    }

    private void initData() {
        // Lists start empty rather than null, so the adapters report zero rows and handlers can
        // loop before any data arrives.
        presenter = new GoodsInfoPresenter(this);
        attrAdapter = new AttrAdapter();
        specAdapter = new SpecAdapter();
        specPriceEdits = new ArrayList<EditText>();
        specSaleStatusViews = new ArrayList<TextView>();
        specChooseViews = new ArrayList<View>();
        goodsItems = new ArrayList<OrderRecord>();
        specPriceTexts = new ArrayList<TextView>();
        selectableViews = new ArrayList<View>();
        attrItems = new ArrayList<ShopItem>();
        specItems = new ArrayList<PageState>();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        allOutShopView = (TextView) findViewById(R.id.tv_all_out_shop);
        goodsNameView = (TextView) findViewById(R.id.tv_goods_name);
        goodsPriceEdit = (EditText) findViewById(R.id.et_goods_price);
        goodsPriceText = (TextView) findViewById(R.id.tv_goods_price);
        originalPriceEdit = (EditText) findViewById(R.id.et_goods_price_original);
        originalPriceValueView = (TextView) findViewById(R.id.tv_goods_price_original);
        attrGridView = (MyGridView) findViewById(R.id.gv_goods_attr);
        specListView = (ListView) findViewById(R.id.lv_goods_spec);
        changeButton = (Button) findViewById(R.id.btn_change);
        priceEditLayout = (RelativeLayout) findViewById(R.id.rl_goods_price_edit);
        priceTextLayout = (RelativeLayout) findViewById(R.id.rl_goods_price_text);
        originalPriceEditLayout = (RelativeLayout) findViewById(R.id.rl_goods_price_edit_original);
        originalPriceTextLayout = (RelativeLayout) findViewById(R.id.rl_goods_price_text_original);
        originalPriceLabel = (TextView) findViewById(R.id.tv_original_price);
        rLabel = (TextView) findViewById(R.id.tv_r);
        originalPriceInput = (EditText) findViewById(R.id.et_original_price);
        originalPriceEditRow = (RelativeLayout) findViewById(R.id.rl_original_price_edit);
        rLabelOriginal = (TextView) findViewById(R.id.tv_r2);
        goodsOriginalPriceView = (TextView) findViewById(R.id.tv_goods_original_price);
        originalPriceTextRow = (RelativeLayout) findViewById(R.id.rl_original_price_text);
        originalPriceSetLayout = (LinearLayout) findViewById(R.id.ll_original_price_set);
        unitNameView = (TextView) findViewById(R.id.tv_goods_unit_name);
        salePriceOriginalView = (TextView)findViewById(R.id.tv_sale_price_original);
        // Both adapters read the activity's lists directly, so replacing a list and notifying the
        // adapter is enough to refresh a view.
        attrGridView.setAdapter(attrAdapter);
        specListView.setAdapter(specAdapter);

        allOutShopView.setOnClickListener(outOfShopListener);
        changeButton.setOnClickListener(changeButtonListener);
        backLayout.setOnClickListener(backClickListener);
        // Touch listeners clear a negative value before the user types; the text watchers reprice
        // records and specs on every change.
        goodsPriceEdit.setOnTouchListener(goodsPriceTouchListener);
        originalPriceInput.addTextChangedListener(originalPriceWatcher);
        originalPriceEdit.setOnTouchListener(originalPriceTouchListener);
        goodsPriceEdit.addTextChangedListener(retailPriceWatcher);
        originalPriceEdit.addTextChangedListener(priceWatcher);

        // INVISIBLE hides the all-out-of-shop view in mode 0 but keeps its space in the layout.
        if (shopMode == 0) {
            allOutShopView.setVisibility(View.INVISIBLE);
        }

        goodsOriginalPriceView.setTextSize(AppSettings.contentTextSize);
        originalPriceInput.setTextSize(AppSettings.contentTextSize);
        goodsNameView.setTextSize(AppSettings.contentTextSize);
        goodsPriceEdit.setTextSize(AppSettings.contentTextSize);
        goodsPriceText.setTextSize(AppSettings.contentTextSize);
        originalPriceEdit.setTextSize(AppSettings.contentTextSize);
        originalPriceValueView.setTextSize(AppSettings.contentTextSize);
        ((TextView) findViewById(R.id.tv_rmb)).setTextSize(AppSettings.labelTextSize);
        ((TextView) findViewById(R.id.tv_goods_spec_flag)).setTextSize(AppSettings.tagTextSize);
        ((TextView) findViewById(R.id.tv_goods_spec_flag_original)).setTextSize(AppSettings.tagTextSize);
        ((TextView) findViewById(R.id.tv_goods_spec)).setTextSize(AppSettings.titleTextSize);
        ((TextView) findViewById(R.id.tv_goods_attr)).setTextSize(AppSettings.titleTextSize);
    }

    // 返回
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before closing, the soft keyboard is hidden for the focused view's window.
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                    INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when a view has focus and has a window token to pass to
            // hideSoftInputFromWindow.
            if (!ObjectUtils.isEmpty(getCurrentFocus()) && !ObjectUtils.isEmpty(getCurrentFocus().getWindowToken())) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            finish();
        }
    };

    // 加载商品属性
    private void loadGoodsInfo() {
        // loadingDialog comes from the base class and is shown only when it exists.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // Every load starts outside editMode, so spec rows bind with read-only prices and no price
        // watchers.
        editMode = false;
        presenter.loadGoods(); // 加载商品
        // Mode 0 opens with both price editors visible; other modes keep the text rows and start
        // with the active button drawable.
        if (shopMode == 0) {
            priceEditLayout.setVisibility(View.VISIBLE);
            priceTextLayout.setVisibility(View.GONE);
            originalPriceEditLayout.setVisibility(View.VISIBLE);
            originalPriceTextLayout.setVisibility(View.GONE);
        } else {
            changeButton.setBackground(getResources().getDrawable(R.drawable.green_button_style4));
        }
    }

    /**
     * Puts the spec rows and price rows into edit state and recolours the change button from the
     * records. SpecAdapter.getView calls it after each row bind in mode 0, so that mode stays in
     * edit state; it ends by setting editing and the submit text.
     */
    private void updateViewState() {
        // Sale status labels are hidden and choose buttons shown for every collected row.
        for (int i = 0; i < specSaleStatusViews.size(); i++) {
            specSaleStatusViews.get(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < specChooseViews.size(); i++) {
            specChooseViews.get(i).setVisibility(View.VISIBLE);
        }
        // editMode decides whether each spec price shows as text or as an editor.
        for (int i = 0; i < specPriceTexts.size(); i++) {
            if (editMode) {
                specPriceTexts.get(i).setVisibility(View.GONE);
            } else {
                specPriceTexts.get(i).setVisibility(View.VISIBLE);
            }
        }
        for (int i = 0; i < specPriceEdits.size(); i++) {
            if (editMode) {
                specPriceEdits.get(i).setVisibility(View.VISIBLE);
            } else {
                specPriceEdits.get(i).setVisibility(View.GONE);
            }
        }

        // Empty fields count as 0 here, as they do in the watchers.
        Object priceObj = goodsPriceEdit.getText().toString();
        String originalPriceStr = originalPriceEdit.getText().toString();
        Money price = new Money(ObjectUtils.isEmpty(priceObj) ? 0 : priceObj);
        Money originalPrice = new Money(ObjectUtils.isEmpty(originalPriceStr) ? 0 : originalPriceStr);

        boolean notSuccessOriginalPrice = false;
        boolean enableSpecNull = false;
        boolean successRetailPrice = false;
        boolean showOriginalPriceSet = false;
        // One pass over all records. Spec style 2 means the original-price editor is needed. A
        // selected spec-style-1 record priced at 0 blocks the button. At least one enabled record is
        // required.
        for (int i = 0; i < goodsItems.size(); i++) {
            OrderRecord orderRecord = goodsItems.get(i);
            if (orderRecord.getSpecStyle() == 2) {
                showOriginalPriceSet = true;
            }
            if (orderRecord.getPrice1().isEqualTo(0) && orderRecord.isSelected()
                    && orderRecord.getSpecStyle() == 1) {
                enableSpecNull = true;
            }
            if (orderRecord.isSelected() && orderRecord.getSpecStyle() == 1 && orderRecord.getPrice1().notLessThan(0)
                    && price.notLessThan(0)) {
                successRetailPrice = true;
            }
            if (orderRecord.isEnabled()) {
                notSuccessOriginalPrice = true;
            }
        }
        // The original-price row always switches to its editor row here; only the layout inside it
        // depends on spec style.
        originalPriceTextRow.setVisibility(View.GONE);
        originalPriceEditRow.setVisibility(View.VISIBLE);
        // The original-price editor appears only with a spec-style-2 record present and editMode
        // off; otherwise the read-only text is shown.
        if (showOriginalPriceSet && !editMode) {
            originalPriceTextLayout.setVisibility(View.GONE);
            originalPriceEditLayout.setVisibility(View.VISIBLE);
        } else {
            originalPriceTextLayout.setVisibility(View.VISIBLE);
            originalPriceEditLayout.setVisibility(View.GONE);
        }

        // Active only when all of these hold: an enabled record exists, a selected spec-style-1
        // record has a price of at least 0, no selected spec-style-1 record is priced at 0, and the
        // retail price is at least the original price.
        if (notSuccessOriginalPrice && successRetailPrice&&!enableSpecNull&&price.notLessThan(originalPrice)) {
            // Example: retail 10, original 8, and one enabled, selected spec-style-1 record with
            // price1 10 give the active drawable; lowering retail to 7 turns it inactive, since 7
            // is below 8.
            changeButton.setBackground(getResources().getDrawable(R.drawable.green_button_style4));
        } else {
            changeButton.setBackground(getResources().getDrawable(R.drawable.shape_corners_btn_inactive1));
        }
        // With editing set and this text, the next button tap goes to checkAndSubmit.
        changeButton.setText(getString(R.string.main_goods_store_on));
        editing = true;
    }

    // 全部下架事件处理函数
    View.OnClickListener outOfShopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while the presenter is submitting.
            if (!presenter.isSubmitting()) {
                for (int i = 0; i < goodsItems.size(); i++) {
                    OrderRecord orderRecord = goodsItems.get(i);
                    // With every record deselected, submitGoods sends state_tag 0 for each one,
                    // because both state_tag 1 cases need isSelected.
                    orderRecord.setStateTag(0);
                    orderRecord.setSelected(false);
                }
                // false is passed as chainFlag here; the change-button path passes true.
                submitGoods(false);
            }

        }
    };

    // 变更按钮事件处理函数
    View.OnClickListener changeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button text is the state: while editing, main_enter or main_goods_store_on
            // submits and any other text, such as main_cancel, leaves edit state; outside editing,
            // a tap enters it. Taps are dropped while a submit is running.
            if (!presenter.isSubmitting()) {
                if (editing) {
                    if (changeButton.getText().toString().equals(getString(R.string.main_enter))
                            || changeButton.getText().toString().equals(getString(R.string.main_goods_store_on))) {
                        checkAndSubmit();
                    } else {
                        // Leaving edit state restores the read-only look: sale status labels and
                        // price texts shown, choose buttons and price editors hidden.
                        changeButton.setText(getString(R.string.change_goods_info));
                        for (int i = 0; i < specChooseViews.size(); i++) {
                            specChooseViews.get(i).setVisibility(View.GONE);
                            specPriceEdits.get(i).setVisibility(View.GONE);
                        }
                        for (int i = 0; i < specSaleStatusViews.size(); i++) {
                            specSaleStatusViews.get(i).setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < specPriceTexts.size(); i++) {
                            specPriceTexts.get(i).setVisibility(View.VISIBLE);
                        }
                        priceTextLayout.setVisibility(View.VISIBLE);
                        originalPriceTextLayout.setVisibility(View.VISIBLE);
                        priceEditLayout.setVisibility(View.GONE);
                        originalPriceEditLayout.setVisibility(View.GONE);
                        originalPriceTextRow.setVisibility(View.VISIBLE);
                        originalPriceEditRow.setVisibility(View.GONE);
                        // With editing false, spec row and attribute taps stop changing the model.
                        editing = false;
                    }
                } else {
                    // Entering edit state: editMode decides whether spec prices turn into editors
                    // or stay as text; choose buttons are shown either way.
                    if (editMode) {
                        for (int i = 0; i < specSaleStatusViews.size(); i++) {
                            specSaleStatusViews.get(i).setVisibility(View.GONE);
                        }
                        for (int i = 0; i < specPriceTexts.size(); i++) {
                            specPriceTexts.get(i).setVisibility(View.GONE);
                        }
                        for (int i = 0; i < specChooseViews.size(); i++) {
                            specChooseViews.get(i).setVisibility(View.VISIBLE);
                            specPriceEdits.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {	
                        for (int i = 0; i < specSaleStatusViews.size(); i++) {
                            specSaleStatusViews.get(i).setVisibility(View.GONE);
                        }
                        for (EditText item : specPriceEdits) {
                            item.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < specChooseViews.size(); i++) {
                            specChooseViews.get(i).setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < specPriceTexts.size(); i++) {
                            specPriceTexts.get(i).setVisibility(View.VISIBLE);
                        }
                    }

                    // The retail price always becomes editable, and the original-price row
                    // switches to its editor row.
                    originalPriceTextRow.setVisibility(View.GONE);
                    originalPriceEditRow.setVisibility(View.VISIBLE);
                    priceTextLayout.setVisibility(View.GONE);
                    priceEditLayout.setVisibility(View.VISIBLE);
                    editing = true;
                    // main_cancel means a second tap with nothing changed leaves edit state; the
                    // watchers and row taps replace it with main_enter as soon as something
                    // changes.
                    changeButton.setText(getString(R.string.main_cancel));
                    boolean showOriginalPriceSet = false;
                    for (int i = 0; i < goodsItems.size(); i++) {
                        OrderRecord orderRecord = goodsItems.get(i);
                        if (orderRecord.getSpecStyle() == 2) {
                            showOriginalPriceSet = true;
                        }
                    }
                    // The original-price editor appears only when some record has spec style 2.
                    if (showOriginalPriceSet) {
                        originalPriceTextLayout.setVisibility(View.GONE);
                        originalPriceEditLayout.setVisibility(View.VISIBLE);
                    } else {
                        originalPriceTextLayout.setVisibility(View.VISIBLE);
                        originalPriceEditLayout.setVisibility(View.GONE);
                        // With no spec-style-2 record, an original price other than "0.00" is reset
                        // to "0.00". The button then shows main_enter, so the next tap submits
                        // that reset instead of cancelling. This setText also runs priceWatcher,
                        // which reprices spec-style-2 specs from 0.
                        if (!originalPriceValueView.getText().equals("0.00")) {
                            originalPriceEdit.setText("0.00");
                            originalPriceValueView.setText("0.00");
                            changeButton.setText(getString(R.string.main_enter));
                        }

                    }
                }
            }
        }
    };

    // 规格
    public class SpecAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows while specItems is empty.
            return ObjectUtils.isEmpty(specItems) ? 0 : specItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Binds one spec row and ties it into the activity: it syncs the matching records'
            // selection from the spec, adds the row's views to the shared lists, and attaches
            // handlers through bindSpecItem. setListViewHeight also calls it, so the same side
            // effects happen while measuring.
            final SpecViewHolder viewHolder;
            // A new row inflates item_goods_spec and caches its child views in a holder stored
            // with setTag; a recycled row reads the holder back.
            if (convertView == null) {
                viewHolder = new SpecViewHolder(); // 获取一个组件布局的控件
                convertView = View.inflate(ShopApplication.getContext(), R.layout.item_goods_spec, null);
                viewHolder.chooseLayout = (RelativeLayout) convertView.findViewById(R.id.rl_choose_spec);
                viewHolder.saleButton = (Button) convertView.findViewById(R.id.btn_sale_select);
                viewHolder.saleStatus = (TextView) convertView.findViewById(R.id.tv_is_sale);
                viewHolder.specName = (TextView) convertView.findViewById(R.id.tv_goods_spec);
                viewHolder.specPrice = (TextView) convertView.findViewById(R.id.tv_spec_price);
                viewHolder.specPriceEdit = (EditText) convertView.findViewById(R.id.et_spec_price);
                viewHolder.specStyle = (TextView) convertView.findViewById(R.id.tv_goods_spec_style);
                viewHolder.rmbLabel = (TextView) convertView.findViewById(R.id.tv_rmb);
                viewHolder.saleStatus.setTextSize(AppSettings.labelTextSize);
                viewHolder.specName.setTextSize(AppSettings.labelTextSize);
                viewHolder.specPrice.setTextSize(AppSettings.contentTextSize);
                viewHolder.specPriceEdit.setTextSize(AppSettings.contentTextSize);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SpecViewHolder) convertView.getTag();

            }
            final PageState specItem = specItems.get(position);
            viewHolder.specName.setText(specItem.getLabel());
            String specPrice = specItem.getPrice().toString();
            viewHolder.specPrice.setText(specPrice);
            // The previous bind's watcher is removed before setText, so writing this spec's price
            // does not run that watcher and store the value into the spec the row showed before.
            viewHolder.specPriceEdit.removeTextChangedListener(viewHolder.priceWatcher);
            // Editor and text both start from the spec's current price.
            viewHolder.specPriceEdit.setText(specPrice);
            // In shopMode 0 a spec-style-1 spec priced below 0 greys the button as soon as its row
            // is bound.
            if (shopMode == 0 && new Money(specPrice).isLessThan(0) && specItem.getSpecStyle() == 1) {
                changeButton.setBackground(getResources().getDrawable(R.drawable.shape_corners_btn_inactive1));
            }

            // Records follow the spec's checked state: each record whose spec name equals the
            // label takes isChecked(), on every bind.
            for (int i = 0; i < goodsItems.size(); i++) {
                OrderRecord orderRecord = goodsItems.get(i);
                if (orderRecord.getSpecName().equals(specItem.getLabel())) {
                    orderRecord.setSelected(specItem.isChecked());
                }
            }

            // A required spec (getRequired() == 1) always looks on sale and its row is disabled,
            // so its click listener does not fire; records still follow isChecked().
            if (specItem.getRequired() == 1) {
                viewHolder.chooseLayout.setEnabled(false);
                viewHolder.saleStatus.setTextColor(getResources().getColor(R.color.color_common1));
                viewHolder.specName.setTextColor(getResources().getColor(R.color.color_importance3));
                viewHolder.specPriceEdit.setTextColor(getResources().getColor(R.color.color_common5));
                viewHolder.rmbLabel.setTextColor(getResources().getColor(R.color.color_importance3));
                viewHolder.specStyle.setTextColor(getResources().getColor(R.color.color_common5));
                viewHolder.saleButton.setSelected(true);
                viewHolder.chooseLayout.setSelected(true);
                viewHolder.saleStatus.setText(getString(R.string.already_add_shop));
            } else {
                viewHolder.chooseLayout.setEnabled(true);
                // Checked rows use the strong colours and the already_add_shop label; unchecked
                // rows are greyed with no_add_shop.
                if (specItem.isChecked()) {
                    viewHolder.saleStatus.setTextColor(getResources().getColor(R.color.color_common1));
                    viewHolder.specName.setTextColor(getResources().getColor(R.color.color_importance3));
                    viewHolder.specPrice.setTextColor(getResources().getColor(R.color.color_common5));
                    viewHolder.rmbLabel.setTextColor(getResources().getColor(R.color.color_importance3));
                    viewHolder.specStyle.setTextColor(getResources().getColor(R.color.color_common5));
                    viewHolder.saleButton.setSelected(true);
                    viewHolder.chooseLayout.setSelected(true);
                    viewHolder.saleStatus.setText(getString(R.string.already_add_shop));
                } else {
                    viewHolder.saleStatus.setTextColor(getResources().getColor(R.color.color_weaker1));
                    viewHolder.specName.setTextColor(getResources().getColor(R.color.color_weaker1));
                    viewHolder.specPrice.setTextColor(getResources().getColor(R.color.color_weaker1));
                    viewHolder.rmbLabel.setTextColor(getResources().getColor(R.color.color_weaker1));
                    viewHolder.specStyle.setTextColor(getResources().getColor(R.color.color_weaker1));
                    viewHolder.saleButton.setSelected(false);
                    viewHolder.chooseLayout.setSelected(false);
                    viewHolder.saleStatus.setText(getString(R.string.no_add_shop));
                }
            }
            // The spec style tag is shown for style 2 and hidden for style 1.
            if (specItem.getSpecStyle() == 1) {
                viewHolder.specStyle.setVisibility(View.GONE);
            } else if (specItem.getSpecStyle() == 2) {
                viewHolder.specStyle.setVisibility(View.VISIBLE);
            }
            // Added on every bind, so these lists grow each time a row is bound again.
            selectableViews.add(viewHolder.saleButton);
            selectableViews.add(viewHolder.chooseLayout);
            specSaleStatusViews.add(viewHolder.saleStatus);
            specChooseViews.add(viewHolder.saleButton);
            specPriceEdits.add(viewHolder.specPriceEdit);
            specPriceTexts.add(viewHolder.specPrice);

            // Handlers are attached after the row's look is set, so a tap always starts from the
            // state just drawn.
            bindSpecItem(viewHolder, specItem);

            // In mode 0 each bind puts the page back into edit state through updateViewState.
            if (shopMode == 0) {
                updateViewState();
            }
            return convertView;

        }

        /**
         * Per-row view cache; bindSpecItem reaches its fields directly.
         */
        class SpecViewHolder {
            private TextView specName; // 规格名称
            private TextView specPrice,rmbLabel; // 规格价格
            private RelativeLayout chooseLayout;
            private TextView saleStatus; // 挂/不挂售
            private Button saleButton; // 挂/不挂售按钮
            private TextView specStyle; // 款式
            private EditText specPriceEdit;
            private TextWatcher priceWatcher; // the watcher of the spec bound last, removed on rebind

        }

        @SuppressWarnings("deprecation")
        public void updateSpecs(List<OrderRecord> records, List<PageState> pageStates) {
            // The button restarts at change_goods_info, which outside editing enters edit state on
            // the next tap.
            changeButton.setText(getString(R.string.change_goods_info));
            goodsItems = records;
            specItems = pageStates;
            // Mode 0 checks every spec before binding, so all records start selected through
            // getView.
            if (shopMode == 0) {
                for (int i = 0; i < pageStates.size(); i++) {
                    specItems.get(i).setChecked(true);
                }
            }
            notifyDataSetChanged();
            // Only the sale buttons and row layouts already collected are marked selected; the
            // model is not touched.
            selectAllItems();
            // Sizing the list binds each row once more through getView.
            setListViewHeight(specAdapter, specListView);
        }
    }

    /**
     * Builds one JSON object per record and passes them with the three price fields to the
     * presenter. In editMode the prices typed into spec rows are first copied onto each record
     * whose spec name equals the spec label.
     */
    private void submitGoods(boolean chainFlag) {
        submitList = new JsonArray();
        if (editMode) {
            for (int i = 0; i < specItems.size(); i++) {
                PageState pageState = specItems.get(i);
                String specName = pageState.getLabel();
                Money price = pageState.getPrice();
                for (int j = 0; j < goodsItems.size(); j++) {
                    OrderRecord orderRecord = goodsItems.get(j);
                    if (specName.equals(orderRecord.getSpecName())) {
                        orderRecord.setPrice1(price);
                    }
                }
            }
        }
        // Example: a selected record with an empty attribute name gets state_tag 1 even when not
        // enabled; an enabled record that is not selected gets 0.
        for (int i = 0; i < goodsItems.size(); i++) {
            OrderRecord orderRecord = goodsItems.get(i);
            JsonObject goodsObj = new JsonObject();
            goodsObj.put("goods_iid", orderRecord.getGoodsId());
            goodsObj.put("price1", orderRecord.getPrice1());
            goodsObj.put("price2", orderRecord.getPrice2());
            // goods_amount is always sent as 0.
            goodsObj.put("goods_amount", 0);
            if ((orderRecord.isEnabled() && orderRecord.isSelected())
                    || (ObjectUtils.isEmpty(orderRecord.getAttrName()) && orderRecord.isSelected())) {
                goodsObj.put("state_tag", 1);
            } else {
                goodsObj.put("state_tag", 0);
            }
            submitList.add(goodsObj);
        }
        // originalPriceInput falls back to "0.00" when empty; the retail and original price fields
        // are passed exactly as typed, even when empty.
        String originalPriceStr = originalPriceInput.getText().toString();
        String originalPrice = ObjectUtils.isEmpty(originalPriceStr) ? "0.00" : originalPriceStr;
        presenter.submitGoods(originalPrice, goodsPriceEdit.getText().toString(), originalPriceEdit.getText()
                .toString(), submitList, chainFlag);
    }

    // 一键全选
    private void selectAllItems() {
        // Only view selection changes here; specItems' checked flags and the records stay as they
        // are.
        for (int i = 0; i < selectableViews.size(); i++) {
            selectableViews.get(i).setSelected(true);
        }
    }

    // 编辑
    View.OnTouchListener goodsPriceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touching the retail field clears a negative value so typing starts from empty;
            // returning false lets the EditText still take focus and place the cursor.
            String priceStr = goodsPriceEdit.getText().toString();
            if (!ObjectUtils.isEmpty(priceStr) && new Money(priceStr).isLessThan(0)) {
                goodsPriceEdit.setText("");
            }
            return false;
        }
    };
    // 编辑
    View.OnTouchListener originalPriceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Clearing this field runs priceWatcher with an empty string, which reprices the
            // spec-style-2 items from 0.
            String priceOriginalStr = originalPriceEdit.getText().toString();
            if (!ObjectUtils.isEmpty(priceOriginalStr) && new Money(priceOriginalStr).isLessThan(0)) {
                originalPriceEdit.setText("");
            }
            return false;
        }
    };

    // 编辑
    TextWatcher priceWatcher = new TextWatcher() {
        // text and previousText let afterTextChanged tell a real change from a no-op.
        String text, previousText;
        String textObj;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke in the original-price field and reprices everything derived
            // from it: records and specs with spec style 2. An empty field counts
            // as 0. A lone "." is cleared first, and that setText re-enters this watcher with "".
            Object priceStr = s.toString();
            textObj = s.toString();
            if (textObj.equals(".")) {
                originalPriceEdit.setText("");
            } else {
                Money priceObj = new Money(ObjectUtils.isEmpty(priceStr) ? 0 : priceStr);
                for (int i = 0; i < goodsItems.size(); i++) {
                    OrderRecord orderRecord = goodsItems.get(i);
                    Money sellerUserPrice = null;
                    // A zero owner-user value falls back to the entered price. With 10 entered and
                    // an owner-user value of 4, the record gets 10 * 4 = 40 before divide(1, 2).
                    if (new Money(orderRecord.getConvertValue()).isEqualTo(0)) {
                        sellerUserPrice = priceObj.multiply(1, 2);
                    } else {
                        sellerUserPrice = priceObj.multiply(orderRecord.getConvertValue()).divide(1, 2);
                    }
                    if (orderRecord.getSpecStyle() == 2) {
                        // Only spec-style-2 records take the price derived here; spec-style-1
                        // records keep theirs, which retailPriceWatcher sets.
                        orderRecord.setPrice1(sellerUserPrice);
                    }
                }

                for (int i = 0; i < specItems.size(); i++) {
                    PageState pageState = specItems.get(i);
                    Money specMainPrice = null;
                    // Same split per spec: a zero convert value keeps the entered price, otherwise
                    // it is price * convert value.
                    if (new Money(pageState.getConvertValue()).isEqualTo(0)) {
                        specMainPrice = priceObj;
                    } else {
                        specMainPrice = priceObj.multiply(pageState.getConvertValue()).divide(1, 2);
                    }
                    if (pageState.getSpecStyle() == 2) {
                        // Only spec-style-2 specs are repriced; spec-style-1 specs follow the
                        // retail field.
                        pageState.setPrice(specMainPrice);
                    }
                }

                // Asks the list to rebind its rows so the texts and editors show the new prices;
                // in mode 0 each rebind also runs updateViewState.
                specAdapter.notifyDataSetChanged();
                Object retailPriceObj = goodsPriceEdit.getText().toString();
                Money retailPriceMoney = new Money(ObjectUtils.isEmpty(retailPriceObj) ? 0 : retailPriceObj);
                // Example: original 12 and retail 10 give the inactive drawable, since 12 is above
                // 10; original 10 and retail 10 give the active one.
                if (priceObj.isGreaterThan(retailPriceMoney)) {
                    changeButton.setBackground(getResources().getDrawable(R.drawable.shape_corners_btn_inactive1));
                } else {
                    changeButton.setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                }

                // Outside shopMode 0 the colour is recomputed. With any checked spec-style-2 spec,
                // a checked spec-style-1 spec is also required. The retail price must be at least 0
                // and at least the original price.
                if (shopMode != 0) {
                    boolean oneSpec = false;
                    boolean hasSpec = false;
                    for (int i = 0; i < specItems.size(); i++) {
                        PageState specItem = specItems.get(i);
                        if (specItem.getSpecStyle() == 1 && specItem.isChecked()) {
                            oneSpec = true;
                        }
                        if (specItem.getSpecStyle() == 2 && specItem.isChecked()) {
                            hasSpec = true;
                        }
                    }
                    if (hasSpec) {
                        if (oneSpec && retailPriceMoney.notLessThan(0) && retailPriceMoney.notLessThan(priceObj)) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    } else {
                        if (retailPriceMoney.notLessThan(0) && retailPriceMoney.notLessThan(priceObj)) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saved so afterTextChanged can compare the final text with what was there before.
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps at most two decimals: in "12.345" the point is at 2 and three digits follow,
            // so the character at 5 is removed, giving "12.34". Changing s here calls the watchers
            // again, so a longer tail is cut one character per call. A leading point returns
            // early, leaving the button text unchanged.
            String input = s.toString();
            if (input.contains(".")) {
                int index = input.indexOf(".");
                if (index <= 0) {
                    return;
                } else if (input.length() - index - 1 > 2) {
                    s.delete(index + 3, index + 4);
                }
            }
            text = s.toString();
            if (!text.equals(previousText)) {
                // Emptying this field does not switch the button to main_enter, unlike the other
                // two watchers.
                if (text.length() > 0) {
                    changeButton.setText(getString(R.string.main_enter));
                }
            }

        }
    };
    // 编辑
    TextWatcher originalPriceWatcher = new TextWatcher() {
        // Watches originalPriceInput, which only submitGoods reads: no repricing or recolouring,
        // just input cleanup and switching the button to main_enter.
        String text, previousText;
        String textObj;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textObj = s.toString();

            if (textObj.equals(".")) {
                // setText("") enters onTextChanged again with an empty string, which passes
                // through.
                originalPriceInput.setText("");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            if (input.contains(".")) {
                int index = input.indexOf(".");
                if (index <= 0) {
                    return;
                } else if (input.length() - index - 1 > 2) {
                    s.delete(index + 3, index + 4);
                }
            }
            text = s.toString();
            if (!text.equals(previousText)) {
                // Any change, clearing included, makes the next button tap submit.
                changeButton.setText(getString(R.string.main_enter));
            }
        }
    };
    /**
     * Watches goodsPriceEdit, the retail price; same structure as priceWatcher, aimed at spec
     * style 1.
     */
    TextWatcher retailPriceWatcher = new TextWatcher() {
        String text, previousText;
        String textObj;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the original-price watcher for the retail field. It reprices records
            // and specs with spec style 1.
            Object priceStr = s.toString();
            textObj = s.toString();
            if (textObj.equals(".")) {
                goodsPriceEdit.setText("");
            } else {
                // Empty text counts as 0, so clearing the field reprices every spec-style-1 item
                // to 0.
                Money priceObj = new Money(ObjectUtils.isEmpty(priceStr) ? 0 : priceStr);
                for (int i = 0; i < goodsItems.size(); i++) {
                    OrderRecord orderRecord = goodsItems.get(i);
                    Money sellerUserPrice = null;
                    if (new Money(orderRecord.getConvertValue()).isEqualTo(0)) {
                        sellerUserPrice = priceObj.multiply(1, 2);
                    } else {
                        sellerUserPrice = priceObj.multiply(orderRecord.getConvertValue()).divide(1, 2);
                    }
                    // Only spec-style-1 records take the retail-derived price.
                    if (orderRecord.getSpecStyle() == 1) {
                        orderRecord.setPrice1(sellerUserPrice);
                    }
                }

                for (int i = 0; i < specItems.size(); i++) {
                    PageState pageState = specItems.get(i);
                    Money specMainPrice = null;
                    if (new Money(pageState.getConvertValue()).isEqualTo(0)) {
                        specMainPrice = priceObj;
                    } else {
                        specMainPrice = priceObj.multiply(pageState.getConvertValue()).divide(1, 2);
                    }
                    if (pageState.getSpecStyle() == 1) {
                        pageState.setPrice(specMainPrice);
                    }
                }

                specAdapter.notifyDataSetChanged();
                // Despite its name, retailPriceMoney below is read from originalPriceEdit, the
                // original-price field.
                Object originalPriceObj = originalPriceEdit.getText().toString();

                Money retailPriceMoney = new Money(ObjectUtils.isEmpty(originalPriceObj) ? 0 : originalPriceObj);
                // Inactive when the original price is above retail or retail is 0. Example: retail
                // "0" with the original field empty gives inactive, because the retail price
                // equals 0.
                if (retailPriceMoney.isGreaterThan(priceObj) || priceObj.isEqualTo(0)) {
                    changeButton.setBackground(getResources().getDrawable(R.drawable.shape_corners_btn_inactive1));
                } else {
                    changeButton.setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                }

                // Outside mode 0 the colour is worked out again with priceWatcher's rule: retail
                // at least 0 and at least the original price, plus a checked spec-style-1 spec
                // once a spec-style-2 spec is checked.
                if (shopMode != 0) {
                    boolean oneSpec = false;
                    boolean hasSpec = false;
                    for (int i = 0; i < specItems.size(); i++) {
                        PageState specItem = specItems.get(i);
                        if (specItem.getSpecStyle() == 1 && specItem.isChecked()) {
                            oneSpec = true;
                        }
                        if (specItem.getSpecStyle() == 2 && specItem.isChecked()) {
                            hasSpec = true;
                        }
                    }
                    if (hasSpec) {
                        // Example: only a spec-style-2 spec checked, retail 10, original 5:
                        // oneSpec is false, so the button is inactive.
                        if (oneSpec && priceObj.notLessThan(retailPriceMoney) && priceObj.notLessThan(0)) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    } else {
                        if (priceObj.notLessThan(retailPriceMoney) && priceObj.notLessThan(0)) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same two-decimal trim as priceWatcher; here every change sets main_enter, clearing
            // included.
            String input = s.toString();
            if (input.contains(".")) {
                int index = input.indexOf(".");
                if (index <= 0) {
                    return;
                } else if (input.length() - index - 1 > 2) {
                    s.delete(index + 3, index + 4);
                }
            }
            text = s.toString();
            if (!text.equals(previousText)) {
                changeButton.setText(getString(R.string.main_enter));
            }
        }
    };

    /**
     * Runs the submit checks in order, showing a toast and stopping at the first one that fails,
     * then submits directly or after the wholesale-price dialog.
     */
    private void checkAndSubmit() {
        // An empty retail price is rejected only when priceMode is non-zero; the same holds for a
        // negative one.
        if (priceMode != 0 && ObjectUtils.isEmpty(goodsPriceEdit.getText().toString())) {
            MessageUtil.showToast(getString(R.string.retail_price_cant_null));
        } else if (priceMode != 0 && new Money(goodsPriceEdit.getText().toString()).isLessThan(0)) {
            MessageUtil.showToast(getString(R.string.retail_price_cant_less_0));
        } else if (!editMode && !ObjectUtils.isEmpty(goodsPriceEdit.getText().toString())
                && !ObjectUtils.isEmpty(originalPriceEdit.getText().toString())
                && new Money(originalPriceEdit.getText().toString()).isGreaterThan(goodsPriceEdit.getText().toString())) {
            // Reached outside editMode when both fields are filled and the original price is above
            // retail. Example: original 12, retail 10 shows price_more_hint.
            MessageUtil.showToast(getString(R.string.price_more_hint));
        } else {
            // shopMode 0 needs at least one checked spec-style-1 spec and at least one enabled
            // attribute.
            if (shopMode == 0) {
                boolean hasSpec = false;
                for (int i = 0; i < specItems.size(); i++) {
                    PageState pageState = specItems.get(i);
                    if (pageState.isChecked() && pageState.getSpecStyle() == 1) {
                        hasSpec = true;
                    }
                }
                if (!hasSpec) {
                    MessageUtil.showToast(getString(R.string.select_goods_spec));
                    return;
                }
                // The same flag is reused for the attribute check: at least one enabled attribute
                // is needed.
                hasSpec = false;
                for (int i = 0; i < attrItems.size(); i++) {
                    ShopItem shopItem = attrItems.get(i);
                    if (shopItem.isEnabled()) {
                        hasSpec = true;
                    }
                }
                if (!hasSpec) {
                    MessageUtil.showToast(getString(R.string.select_goods_attr));
                    return;
                }
            }
            // Otherwise a spec-style-1 spec is required only once some spec-style-2 spec is checked.
            // With nothing checked this passes.
            if (shopMode != 0) {
                boolean oneSpec = false;
                boolean hasSpec = false;
                for (int i = 0; i < specItems.size(); i++) {
                    PageState specItem = specItems.get(i);
                    if (specItem.getSpecStyle() == 1 && specItem.isChecked()) {
                        hasSpec = true;
                    }
                    if (specItem.getSpecStyle() == 2 && specItem.isChecked()) {
                        oneSpec = true;
                    }
                }
                // Example: only a spec-style-2 spec checked shows select_goods_spec; a
                // spec-style-1 spec alone, or nothing checked, passes.
                if (oneSpec && !hasSpec) {
                    MessageUtil.showToast(getString(R.string.select_goods_spec));
                    return;
                }

            }
            // A checked spec-style-2 spec counts as missing its wholesale price when its own price
            // is 0. Outside editMode it also counts when the original-price field is empty or 0.
            // The dialog lets the user go back and set it, or submit anyway.
            boolean hasNoSetWholesalePrice = false;
            for (int i = 0; i < specItems.size(); i++) {
                PageState pageState = specItems.get(i);
                // The field is read again on each pass; its value does not change within the loop.
                Object primaryPriceStr = originalPriceEdit.getText().toString();
                Money primaryMoney = new Money(ObjectUtils.isEmpty(primaryPriceStr) ? 0 : primaryPriceStr);
                if (!editMode && pageState.isChecked() && pageState.getSpecStyle() == 2
                        && primaryMoney.isEqualTo(0)) {
                    hasNoSetWholesalePrice = true;
                }
                if (pageState.isChecked() && pageState.getSpecStyle() == 2 && pageState.getPrice().isEqualTo(0)) {
                    hasNoSetWholesalePrice = true;
                }
            }
            if (hasNoSetWholesalePrice) {
                final InputDialog dialog = new InputDialog(this);
                dialog.setMessage(getString(R.string.sure_no_set_wholesale));
                // to_set clears the original price, which runs priceWatcher and sets spec-style-2
                // prices to 0, then focuses the field and asks for the soft keyboard to stay
                // visible.
                dialog.setCancelButton(getString(R.string.to_set), new InputDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        originalPriceEdit.setText("");
                        originalPriceEdit.requestFocus();
                        originalPriceEdit.setSelection(originalPriceEdit.getText().length());
                        originalPriceEdit.setCursorVisible(true);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        dialog.dismiss();
                    }
                });
                // sure_add_shop submits without a wholesale price; the specs themselves stay
                // checked, only the records are deselected.
                dialog.setConfirmButton(getString(R.string.sure_add_shop), new InputDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Submitting anyway deselects every spec-style-2 record, so submitGoods
                        // sends each of them with state_tag 0.
                        for (int i = 0; i < goodsItems.size(); i++) {
                            OrderRecord orderRecord = goodsItems.get(i);
                            if (orderRecord.getSpecStyle() == 2) {
                                orderRecord.setSelected(false);
                            }
                        }
                        submitGoods(true);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                dialog.show();
            } else {
                // Nothing missing: submit straight away with chainFlag true.
                submitGoods(true);
            }
        }
    }

    /**
     * Binds the attribute grid. Each cell shows a Picasso-loaded image, the attribute name and a
     * choose marker; tapping a non-required cell in edit state toggles the enabled flag of the
     * attribute and of every record with the same attribute name.
     */
    public class AttrAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero cells while attrItems is empty.
            return ObjectUtils.isEmpty(attrItems) ? 0 : attrItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AttrViewHolder viewHolder;
            // Same holder pattern as the spec rows: inflate item_goods_attr once and reuse its
            // views through the tag.
            if (convertView == null) {
                viewHolder = new AttrViewHolder(); // 获取一个组件布局的控件
                convertView = View.inflate(ShopApplication.getContext(), R.layout.item_goods_attr, null);
                viewHolder.attrImage = (ImageView) convertView.findViewById(R.id.iv_attr);
                viewHolder.attrChooseImage = (ImageView) convertView.findViewById(R.id.iv_attr_choose);
                viewHolder.attrName = (TextView) convertView.findViewById(R.id.tv_attr_name);
                viewHolder.attrName.setTextSize(AppSettings.tagTextSize);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AttrViewHolder) convertView.getTag();

            }
            final ShopItem item = attrItems.get(position);
            // The image path is appended to a fixed host and sized to 250 by 250 through
            // AppUtils.buildSizedUrl; Picasso shows default_pic while loading and when loading
            // fails.
            String imageStr = AppUtils.buildSizedUrl("https://img.example" + item.getImagePath(), 250, 250, 1);
            Picasso.with(ShopApplication.getContext()).load(imageStr)
                    .placeholder(R.mipmap.default_pic).error(R.mipmap.default_pic).into(viewHolder.attrImage);
            viewHolder.attrName.setText(item.getName());
            // Records take the attribute's enabled flag by matching attribute name on every bind.
            for (int i = 0; i < goodsItems.size(); i++) {
                OrderRecord orderRecord = goodsItems.get(i);
                if (orderRecord.getAttrName().equals(item.getName())) {
                    orderRecord.setEnabled(item.isEnabled());
                }
            }
            // A required attribute is shown selected with its image disabled, and no click
            // listener is attached in this branch.
            if (item.getRequired() == 1) {
                viewHolder.attrImage.setEnabled(false);
                viewHolder.attrChooseImage.setSelected(true);
                viewHolder.attrImage.setSelected(true);
            } else {
                viewHolder.attrImage.setEnabled(true);
                if (item.isEnabled()) {
                    viewHolder.attrChooseImage.setSelected(true);
                    viewHolder.attrImage.setSelected(true);
                    viewHolder.attrName.setTextColor(getResources().getColor(R.color.color_importance3));
                } else {
                    viewHolder.attrChooseImage.setSelected(false);
                    viewHolder.attrImage.setSelected(false);
                    viewHolder.attrName.setTextColor(getResources().getColor(R.color.color_weaker1));
                }
                // The listener acts only while editing; the cell's current selection decides the
                // toggle direction.
                viewHolder.attrImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editing) {
                            changeButton.setText(getString(R.string.main_enter));
                            if (viewHolder.attrImage.isSelected()) {
                                viewHolder.attrImage.setSelected(false);
                                viewHolder.attrChooseImage.setSelected(false);
                                viewHolder.attrName.setTextColor(getResources().getColor(R.color.color_weaker1));
                                // item.setEnabled is called inside the loop, so the attribute's
                                // own flag changes only when some record carries its name; the
                                // cell's look changes either way.
                                for (int i = 0; i < goodsItems.size(); i++) {
                                    OrderRecord orderRecord = goodsItems.get(i);
                                    if (orderRecord.getAttrName().equals(item.getName())) {
                                        orderRecord.setEnabled(false);
                                        item.setEnabled(false);
                                    }
                                }
                            } else {
                                viewHolder.attrChooseImage.setSelected(true);
                                viewHolder.attrImage.setSelected(true);
                                viewHolder.attrName.setTextColor(getResources().getColor(R.color.color_importance3));
                                for (int i = 0; i < goodsItems.size(); i++) {
                                    OrderRecord orderRecord = goodsItems.get(i);
                                    if (orderRecord.getAttrName().equals(item.getName())) {
                                        orderRecord.setEnabled(true);
                                        item.setEnabled(true);
                                    }
                                }
                            }
                            // In shopMode 0 the button is active only with an enabled attribute, a
                            // checked spec-style-1 spec priced at 0 or more, and a retail price of
                            // 0 or more.
                            if (shopMode == 0) {
                                boolean attr = false;
                                for (int i = 0; i < attrItems.size(); i++) {
                                    ShopItem shopItem = attrItems.get(i);
                                    if (shopItem.isEnabled()) {
                                        attr = true;
                                    }
                                }
                                boolean oneSpec = false;
                                for (int i = 0; i < specItems.size(); i++) {
                                    PageState specItem = specItems.get(i);
                                    if (specItem.isChecked() && specItem.getSpecStyle() == 1
                                            && specItem.getPrice().notLessThan(0)) {
                                        oneSpec = true;
                                    }
                                }
                                // Example: one enabled attribute, a checked spec-style-1 spec
                                // priced 5, and an empty retail field, read as 0, give the active
                                // drawable.
                                Object priceObj = goodsPriceEdit.getText().toString();
                                Money priceMoney = new Money(ObjectUtils.isEmpty(priceObj) ? 0 : priceObj);
                                if (attr && oneSpec && priceMoney.notLessThan(0)) {
                                    changeButton.setBackground(getResources().getDrawable(
                                            R.drawable.green_button_style4));
                                } else {
                                    changeButton.setBackground(getResources().getDrawable(
                                            R.drawable.shape_corners_btn_inactive1));
                                }
                            }
                        }
                    }
                });
            }
            // In mode 0 the cell is shown selected at the end of every bind, overriding the
            // unselected look set above.
            if (shopMode == 0) {
                viewHolder.attrChooseImage.setSelected(true);
                viewHolder.attrImage.setSelected(true);
            }
            return convertView;

        }

        @SuppressWarnings("unused")
        class AttrViewHolder {

            /**
             * Per-cell view cache; the click listener reaches these fields through the captured
             * holder.
             */
            private ImageView attrImage, attrChooseImage;
            private TextView attrName;
        }

        @SuppressWarnings("deprecation")
        public void updateAttrs(List<OrderRecord> records, List<ShopItem> shopItems) {
            // goodsItems is replaced here as well as in updateSpecs; whichever runs last decides
            // the list that every handler uses.
            goodsItems = records;
            attrItems = shopItems;
            if (shopMode == 0) {
                for (int i = 0; i < attrItems.size(); i++) {
                    attrItems.get(i).setEnabled(true);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Attaches a spec row's tap toggle and, in editMode, its price editor handlers. The listeners
     * capture holder and specItem, so each acts on the spec bound when it was set; the next bind
     * replaces the click listener, and getView removes the watcher.
     */
    public void bindSpecItem(final SpecAdapter.SpecViewHolder holder, final PageState specItem) {
        holder.chooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps change nothing unless the page is in edit state.
                if (editing) {
                    changeButton.setText(getString(R.string.main_enter));
                    // The row's selection decides the direction; the spec's checked flag and every
                    // record with its spec name follow.
                    if (holder.chooseLayout.isSelected()) {
                        holder.saleButton.setSelected(false);
                        holder.chooseLayout.setSelected(false);
                        specItem.setChecked(false);
                        for (int i = 0; i < goodsItems.size(); i++) {
                            OrderRecord orderRecord = goodsItems.get(i);
                            if (orderRecord.getSpecName().equals(specItem.getLabel())) {
                                orderRecord.setSelected(false);
                            }
                        }
                        holder.saleStatus.setTextColor(getResources().getColor(R.color.color_weaker1));
                        holder.specName.setTextColor(getResources().getColor(R.color.color_weaker1));
                        holder.specPrice.setTextColor(getResources().getColor(R.color.color_weaker1));
                        holder.rmbLabel.setTextColor(getResources().getColor(R.color.color_weaker1));
                        holder.specStyle.setTextColor(getResources().getColor(R.color.color_weaker1));

                    } else {
                        holder.saleStatus.setTextColor(getResources().getColor(R.color.color_common1));
                        holder.specName.setTextColor(getResources().getColor(R.color.color_importance3));
                        holder.specPrice.setTextColor(getResources().getColor(R.color.color_common5));
                        holder.rmbLabel.setTextColor(getResources().getColor(R.color.color_importance3));
                        holder.specStyle.setTextColor(getResources().getColor(R.color.color_common5));
                        holder.saleButton.setSelected(true);
                        holder.chooseLayout.setSelected(true);
                        specItem.setChecked(true);
                        for (int i = 0; i < goodsItems.size(); i++) {
                            OrderRecord orderRecord = goodsItems.get(i);
                            if (orderRecord.getSpecName().equals(specItem.getLabel())) {
                                orderRecord.setSelected(true);
                            }
                        }
                    }
                    // After the toggle the button colour is worked out again from all specs, the
                    // attributes and both price fields.
                    boolean oneSpec = false;
                    boolean hasSpec = false;
                    // Turns false when a checked spec-style-1 spec has a negative price.
                    boolean hasNotSellSpec = true;
                    for (int i = 0; i < specItems.size(); i++) {
                        PageState pageState = specItems.get(i);
                        if (pageState.isChecked() && pageState.getPrice().isLessThan(0)
                                && pageState.getSpecStyle() == 1) {
                            hasNotSellSpec = false;
                        }
                        if (pageState.isChecked() && pageState.getSpecStyle() == 1
                                && pageState.getPrice().notLessThan(0)) {
                            oneSpec = true;
                        }
                        if (pageState.isChecked() && pageState.getSpecStyle() == 2) {
                            hasSpec = true;
                        }
                    }
                    boolean attr = false;
                    // With no attributes at all, the attribute condition counts as met.
                    if (!ObjectUtils.isEmpty(attrItems)) {
                        for (int i = 0; i < attrItems.size(); i++) {
                            ShopItem shopItem = attrItems.get(i);
                            if (shopItem.isEnabled()) {
                                attr = true;
                            }
                        }
                    } else {
                        attr = true;
                    }

                    Object priceStr = goodsPriceEdit.getText().toString();
                    String originalStr = originalPriceEdit.getText().toString();
                    Money priceMoney = new Money(ObjectUtils.isEmpty(priceStr) ? 0 : priceStr);
                    Money originalPriceMoney = new Money(ObjectUtils.isEmpty(originalStr) ? 0 : originalStr);
                    if (shopMode == 0) {
                        // Example in mode 0: a checked spec-style-1 spec at 5, one enabled
                        // attribute, retail 10 and original 8 give the active drawable; retail 7
                        // gives inactive, since 7 is below 8.
                        boolean flag = (hasNotSellSpec
                                && oneSpec
                                && priceMoney.notLessThan(0) && attr && priceMoney.notLessThan(originalPriceMoney));
                        if (flag) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    } else {
                        // Outside shopMode 0 attributes are ignored. A checked spec-style-2 spec
                        // then also needs a checked spec-style-1 spec priced at 0 or more.
                        boolean residentFlag = (hasNotSellSpec && priceMoney.notLessThan(0) && priceMoney
                                .notLessThan(originalPriceMoney));
                        if (residentFlag) {
                            // Example: a spec-style-2 spec checked together with a spec-style-1
                            // spec at 5, retail 10, original 8 give the active drawable;
                            // unchecking the spec-style-1 spec turns it inactive.
                            if (hasSpec) {
                                if (oneSpec) {
                                    changeButton.setBackground(getResources().getDrawable(
                                            R.drawable.green_button_style4));
                                } else {
                                    changeButton.setBackground(getResources().getDrawable(
                                            R.drawable.shape_corners_btn_inactive1));
                                }
                            } else {
                                changeButton.setBackground(getResources()
                                        .getDrawable(R.drawable.green_button_style4));
                            }
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    }
                }
            }
        });
        // Price editor handlers are attached only in editMode; otherwise the row's editor has no
        // watcher after getView removed the previous one.
        if (editMode) {
            holder.specPriceEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching a field that holds "0.00" clears it; returning false leaves normal
                    // touch handling, such as focus and cursor, in place.
                    if (holder.specPriceEdit.getText().toString().equals("0.00")) {
                        holder.specPriceEdit.setText("");
                    }
                    return false;
                }
            });
            // The watcher is kept in holder.priceWatcher so the next getView on this row can
            // remove it before writing a new price.
            holder.specPriceEdit.addTextChangedListener(holder.priceWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A lone point is cleared; the call that follows with "" sets the price to 0.
                    if (s.toString().equals(".")) {
                        holder.specPriceEdit.setText("");
                    } else {
                        if (ObjectUtils.isEmpty(s.toString())) {
                            specItem.setPrice(new Money(0));
                        } else {
                            // Each keystroke writes the parsed text straight into specItem; in
                            // editMode submitGoods later copies it onto the records with this spec
                            // name.
                            specItem.setPrice(new Money(s.toString()));
                        }

                        // hasFocus limits the button text switch to edits made in the focused
                        // field; mode 0 leaves the text as it is.
                        if (holder.specPriceEdit.hasFocus() && shopMode != 0) {
                            changeButton.setText(getString(R.string.main_enter));
                        }
                        boolean hasNotSellSpec = true;
                        for (int i = 0; i < specItems.size(); i++) {
                            PageState pageState = specItems.get(i);
                            // Here a checked spec of either spec style with a negative price greys
                            // the button.
                            if (pageState.isChecked() && pageState.getPrice().isLessThan(0)) {
                                hasNotSellSpec = false;
                            }
                        }
                        if (hasNotSellSpec) {
                            changeButton
                                    .setBackground(getResources().getDrawable(R.drawable.green_button_style4));
                        } else {
                            changeButton.setBackground(getResources().getDrawable(
                                    R.drawable.shape_corners_btn_inactive1));
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * 动态给ListView设置高度
     *
     * @param adapter
     * @param listView
     */
    private void setListViewHeight(SpecAdapter adapter, ListView listView) {

        // Sizes the list so every row shows at once, by measuring each row and adding the divider
        // heights. Example: three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184. Every
        // getView call here binds a real row, with all its side effects.
        if (adapter != null) {

            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                // Width is capped at the list's current width; a height spec of 0 is UNSPECIFIED
                // mode, so each row takes its natural height.
                listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            listLayoutParams = listView.getLayoutParams();
            // With no rows no divider is added, and the height ends up 0.
            if (adapter.getCount() != 0) {
                totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
            }
            // The params object is changed in place; the new height takes effect when the list is
            // next laid out.
            listLayoutParams.height = totalHeight;
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
        }
    }
}
