/*
 * Loads one goods SPU from the server and fills the screen's name, unit and price views. It also
 * turns the returned goods rows into three lists: the rows themselves, spec groups deduplicated by
 * name and attribute groups deduplicated by name. These lists go to the activity's two adapters.
 * restoreState must run before loadGoods, because it supplies the SPU key and the add/modify tag
 * and loadGoods does nothing while the key is 0. submitGoods checks the edited row prices, uploads
 * them and keeps the submitting flag set while the request is open.
 */
package com.talverix.b7shop.presenter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.Money;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.model.PageState;
import com.talverix.b7shop.model.ShopItem;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.GoodsInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品信息业务处理类
 */
public class GoodsInfoPresenter extends BasePresenter {
    //商品列表、规格列表和属性列表
    private List<OrderRecord> goodsItems;
    /**
     * specGroups holds one PageState per distinct spec name and priceGroups one ShopItem per
     * distinct attribute name. When no row has an attribute, priceGroups holds a single unnamed
     * item. Both lists are cleared and rebuilt on each load that returns goods rows.
     */
    private List<PageState> specGroups;
    private List<ShopItem> priceGroups;

    private GoodsInfoActivity goodsInfoActivity;
    //提交中
    private boolean submitting = false;

    //可转换标记
    private int isConvert;
    //上一界面传来的商品主键
    private int goodsSpuId;
    //上一界面传来的商品状态标记(0-添加; 1-修改)
    private int stateTag;

    /**
     * All of these views are looked up once in findViews. Several of them show the same three
     * prices from onGoodsLoaded, once as text and once as editable input.
     */
    private TextView goodsNameView;
    private TextView originalPriceView;
    private TextView priceView;
    private TextView specFlagView;
    private TextView specFlagOriginalView;
    private EditText originalPriceEdit;
    private EditText priceEdit;
    private TextView originalPriceLabel;
    private TextView rSymbolView;
    private EditText originalPriceInput;
    private RelativeLayout originalPriceEditLayout;
    private TextView rSymbolView2;
    private TextView goodsOriginalPriceView;
    private RelativeLayout originalPriceTextLayout;
    private LinearLayout originalPriceSetLayout;
    private TextView unitNameView;
    private TextView salePriceOriginalView;

    private LinearLayout priceSetLayout;
    private RelativeLayout noWifiLayout;
    private RelativeLayout noGoodsLayout;

    public GoodsInfoPresenter(GoodsInfoActivity goodsInfoActivity) {
        this.goodsInfoActivity = goodsInfoActivity;
        // The lists are created before any load can run, so onGoodsLoaded can clear them without a
        // null check.
        initLists();
        findViews();
    }

    /**
     * 保存当前状态
     */
    public void saveState(Bundle outState) {
        // These keys match the intent extras read in restoreState, so a recreated activity gets
        // back the same SPU and mode.
        outState.putInt("goods_spu_iid", goodsSpuId);
        outState.putInt("state_tag", stateTag);
    }

    /**
     * 恢复保存的状态
     */
    public void restoreState(Bundle savedInstanceState) {
        // With no saved state, the values come from the launching intent. If there is no intent,
        // both stay 0, which makes loadGoods skip the request.
        if (ObjectUtils.isEmpty(savedInstanceState)) {
            if (!ObjectUtils.isEmpty(goodsInfoActivity.getIntent())) {
                this.goodsSpuId = goodsInfoActivity.getIntent().getIntExtra("goods_spu_iid", 0);
                this.stateTag = goodsInfoActivity.getIntent().getIntExtra("state_tag", 0);
            }
        } else {
            // Bundle.getInt yields 0 for a missing key, which again means nothing will be loaded.
            this.goodsSpuId = savedInstanceState.getInt("goods_spu_iid");
            this.stateTag = savedInstanceState.getInt("state_tag");
        }

        // The activity's shop mode follows stateTag on every restore, whichever source supplied
        // the value.
        goodsInfoActivity.setShopMode(this.stateTag);
    }

    /**
     * 初始化集合
     */
    private void initLists() {
        this.goodsItems = new ArrayList<>();
        this.specGroups = new ArrayList<>();
        this.priceGroups = new ArrayList<>();
    }

    /**
     * 绑定视图组件
     */
    private void findViews() {
        // The loading dialog belongs to the activity; this presenter only ever dismisses it, in
        // hideLoading.
        this.loadingDialog = goodsInfoActivity.getLoadingDialog();

        this.goodsNameView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_name);
        this.priceView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_price);
        this.priceEdit = (EditText) this.goodsInfoActivity.findViewById(R.id.et_goods_price);
        this.originalPriceView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_price_original);
        this.originalPriceEdit = (EditText) this.goodsInfoActivity.findViewById(R.id.et_goods_price_original);
        this.priceSetLayout = (LinearLayout) this.goodsInfoActivity.findViewById(R.id.ll_goods_price_set);
        this.noWifiLayout = (RelativeLayout) this.goodsInfoActivity.findViewById(R.id.rl_no_wifi);
        this.noGoodsLayout = (RelativeLayout) this.goodsInfoActivity.findViewById(R.id.rl_no_goods);
        this.specFlagView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_spec_flag);
        this.specFlagOriginalView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_spec_flag_original);
        this.originalPriceLabel = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_original_price);
        this.rSymbolView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_r);
        this.originalPriceInput = (EditText) this.goodsInfoActivity.findViewById(R.id.et_original_price);
        this.originalPriceEditLayout = (RelativeLayout) this.goodsInfoActivity.findViewById(R.id.rl_original_price_edit);
        this.rSymbolView2 = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_r2);
        this.goodsOriginalPriceView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_original_price);
        this.originalPriceTextLayout = (RelativeLayout) this.goodsInfoActivity.findViewById(R.id.rl_original_price_text);
        this.originalPriceSetLayout = (LinearLayout) this.goodsInfoActivity.findViewById(R.id.ll_original_price_set);
        this.unitNameView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_goods_unit_name);
        this.salePriceOriginalView = (TextView) this.goodsInfoActivity.findViewById(R.id.tv_sale_price_original);
    }

    /**
     * 从服务器加载商品信息
     */
    public void loadGoods() {
        // With key 0 no request is made and the loading dialog is left as it is.
        if (this.goodsSpuId == 0) return;

        this.apiClient.getGoodsSpuInfo(this.goodsSpuId, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onGoodsLoaded(response);
            }

            @Override
            public void onFailure(JsonObject response) {
                // Any failure replaces the content with the no-network layout and also dismisses
                // the loading dialog.
                showNoWifi();
            }
        });
    }

    /**
     * 商品信息加载成功
     */
    private void onGoodsLoaded(JsonObject response) {
        hideLoading();

        //读取商品信息
        JsonObject apiData = response.getJsonObject("data");
        String goodsName = apiData.getString("goods_name");
        // A missing price becomes Money(0), so the toString and multiply calls below always have a
        // value to work on.
        Money price0 = ObjectUtils.isEmpty(apiData.getMoney("price0")) ? new Money(0) : apiData.getMoney("price0");
        Money price1 = ObjectUtils.isEmpty(apiData.getMoney("price1")) ? new Money(0) : apiData.getMoney("price1");
        Money price2 = ObjectUtils.isEmpty(apiData.getMoney("price2")) ? new Money(0) : apiData.getMoney("price2");
        String imageUrl = apiData.getString("image_url");
        String goodsUnit = apiData.getString("goods_unit_name");
        // isConvert drives both the activity's price mode and the visibility of the price-setting
        // layout below.
        this.isConvert = apiData.getInt("is_convert");

        //更新价格编辑模式
        this.goodsInfoActivity.setPriceMode(this.isConvert);

        //显示商品信息
        this.goodsNameView.setText(goodsName);
        //显示计价单位
        this.specFlagView.setText("/" + goodsUnit);
        this.unitNameView.setText("/" + goodsUnit);
        this.specFlagOriginalView.setText("/" + goodsUnit);

        // editMode is a static field on GoodsInfoActivity, so this setting is shared by every
        // instance of that screen, not just this one.
        if (this.isConvert == 0) {
            //隐藏布局
            this.priceSetLayout.setVisibility(View.GONE);

            //标记为编辑模式
            GoodsInfoActivity.editMode = true;
        } else {

            //显示布局
            this.priceSetLayout.setVisibility(View.VISIBLE);

            //标记为查看模式
            GoodsInfoActivity.editMode = false;
        }

        //显示商品价格(price0/price1/price2)
        this.goodsOriginalPriceView.setText(price0.toString());
        // price0 fills the original-price text, price1 the sale price and price2 the other
        // original-price view.
        this.priceView.setText(price1.toString());
        this.originalPriceView.setText(price2.toString());

        //设置最新的商品信息
        this.originalPriceInput.setText(this.goodsOriginalPriceView.getText().toString());
        // The edit fields are copied from the views just filled, so they start with the same
        // strings that are shown.
        this.originalPriceEdit.setText(this.originalPriceView.getText());
        this.priceEdit.setText(this.priceView.getText());

        //设置光标放最后
        this.priceEdit.setSelection(this.priceEdit.getText().length());

        //初始化规格列表和属性列表
        JsonArray goodsArray = apiData.getJsonArray("goods");

        // An empty or missing goods array only shows the no-goods layout. The lists and adapters
        // keep whatever they held from an earlier load.
        if (ObjectUtils.isEmpty(goodsArray)) {
            this.noGoodsLayout.setVisibility(View.VISIBLE);
        } else {
            //清空商品、规格和属性数据
            this.goodsItems.clear();
            // Clearing first keeps a repeated load from adding the same rows and groups again.
            this.specGroups.clear();
            this.priceGroups.clear();

            OrderRecord record;
            PageState specItem;
            ShopItem priceItem;

            //解析商品信息并加载列表项
            for (int i = 0; i < goodsArray.size(); i++) {
                // Each element is cast to JsonObject and then turned into a row by
                // AppSettings.parseGoods.
                JsonObject goodsItem = (JsonObject) goodsArray.get(i);
                //获取单个商品
                record = AppSettings.parseGoods(goodsItem);
                //按规格款式选择price1或price2
                if (record.getSpecStyle() == 1) {
                    //系数为0时直接使用该价格, 否则按系数换算
                    if (record.getConvertValue().isEqualTo(0)) {
                        // Rows of spec style 1 are priced from price1 and all other rows from
                        // price2. A convert rate of 0 means the price is used as is. Otherwise it
                        // is price times rate, e.g. 10 × 0.5 = 5, passed through divide(1, 2).
                        record.setPrice1(price1);
                    } else {
                        record.setPrice1(price1.multiply(record.getConvertValue()).divide(1, 2));
                    }
                } else {
                    //系数为0时直接使用该价格, 否则按系数换算
                    if (record.getConvertValue().isEqualTo(0)) {
                        record.setPrice1(price2);
                    } else {
                        // Same rule as the price1 branch, but based on price2: rate 0 keeps price2
                        // unchanged, and any other rate scales it.
                        record.setPrice1(price2.multiply(record.getConvertValue()).divide(1, 2));
                    }
                }
                //添加商品到list
                this.goodsItems.add(record);

                //初始化该商品的规格
                specItem = new PageState();
                specItem.setLabel(record.getSpecName());
                // The group price is the row's already converted price1, so it matches the first
                // row with that spec name.
                specItem.setPrice(record.getPrice1());
                specItem.setConvertValue(record.getConvertValue());
                specItem.setSpecStyle(record.getSpecStyle());
                specItem.setRequired(record.getRequiredSpec());

                //添加规格到list(勿重复添加)
                if (this.specGroups.size() != 0) {
                    // Specs are deduplicated by name. The first row with a name supplies the price,
                    // convert rate, style and state tag for that group; later rows with the same
                    // name only appear in goodsItems.
                    boolean hasItem = false;
                    for (int s = 0; s < this.specGroups.size(); s++) {
                        if (this.specGroups.get(s).getLabel().equals(specItem.getLabel())) {
                            hasItem = true;
                            break;
                        }
                    }
                    if (!hasItem) {
                        this.specGroups.add(specItem);
                    }
                } else {
                    this.specGroups.add(specItem);
                }


                //初始化该商品的属性
                if (!ObjectUtils.isEmpty(record.getAttrName())) {
                    priceItem = new ShopItem();
                    priceItem.setName(ObjectUtils.isEmpty(record.getAttrName()) ? "" : record.getAttrName());
                    // The attribute's image comes from the row, unlike the fallback group below,
                    // which uses the SPU's image_url.
                    priceItem.setImagePath(record.getImageUrl());
                    priceItem.setRequired(record.getRequiredAttr());

                    //添加属性到list(勿重复添加)
                    if (this.priceGroups.size() == 0) {
                        this.priceGroups.add(priceItem);
                    } else {
                        // Attributes are deduplicated by name in the same way, keeping the first
                        // row's image and lock flag. Rows without an attribute name add no group.
                        boolean hasItem = false;
                        for (int s = 0; s < this.priceGroups.size(); s++) {
                            if (this.priceGroups.get(s).getName().equals(priceItem.getName())) {
                                hasItem = true;
                            }
                        }
                        if (!hasItem) {
                            this.priceGroups.add(priceItem);
                        }
                    }
                }
            }

            //更新规格是否选择的状态
            for (int i = 0; i < this.specGroups.size(); i++) {
                // A spec group is marked chosen when at least one row with that spec name has
                // state tag 1. Nothing here sets chosen back to false, but each load creates
                // new group objects.
                specItem = this.specGroups.get(i);
                boolean hasChosen = false;
                for (int j = 0; j < this.goodsItems.size(); j++) {
                    record = this.goodsItems.get(j);
                    if (record.getSpecName().equals(specItem.getLabel()) && record.getStateTag() == 1) {
                        hasChosen = true;
                        break;
                    }
                }
                if (hasChosen) {
                    specItem.setChecked(true);
                }
            }

            //更新属性是否选择的状态
            if (this.priceGroups.size() == 0) {
                //没有属性则创建并默认选中
                priceItem = new ShopItem();
                // When no row has an attribute name, one unnamed group is created with the SPU
                // image, already enabled. This way the attribute adapter gets at least one entry
                // whenever rows exist.
                priceItem.setName("");
                priceItem.setImagePath(imageUrl);
                priceItem.setEnabled(true);
                priceItem.setRequired(1);
                this.priceGroups.add(priceItem);
            } else {
                // An attribute group is enabled when any row with the same attribute name has
                // state tag 1; groups without such a row keep their default.
                for (int i = 0; i < this.priceGroups.size(); i++) {
                    priceItem = this.priceGroups.get(i);
                    boolean hasChosen = false;
                    for (int j = 0; j < this.goodsItems.size(); j++) {
                        record = this.goodsItems.get(j);
                        if (record.getAttrName().equals(priceItem.getName()) && record.getStateTag() == 1) {
                            hasChosen = true;
                            break;
                        }
                    }
                    if (hasChosen) {
                        priceItem.setEnabled(true);
                    }
                }
            }

            //加载数据
            this.goodsInfoActivity.getAttrAdapter().updateAttrs(this.goodsItems, this.priceGroups);
            this.goodsInfoActivity.getSpecAdapter().updateSpecs(this.goodsItems, this.specGroups);
        }
    }

    /**
     * 显示联网提示
     */
    private void showNoWifi() {
        // The no-network layout is shown before loading is hidden, so the failure message is
        // already visible when the dialog goes away.
        this.noWifiLayout.setVisibility(View.VISIBLE);

        hideLoading();
    }

    /**
     * 隐藏加载
     */
    private void hideLoading() {
        // Guarding on null and isShowing makes repeated calls harmless.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * 提交商品信息
     *
     * @param goodsName          商品名称
     * @param goodsPrice         商品售价
     * @param goodsOriginalPrice 商品原价
     * @param goodsDetailArray   商品细节(可能有规格，属性，通货 和 售价)
     * @param inShop             在店铺里
     */
    public void submitGoods(String goodsName, String goodsPrice, String goodsOriginalPrice, final JsonArray goodsDetailArray, final boolean inShop) {
        //是否通过校验
        boolean validated = true;

        //是否有上架的商品
        boolean hasEnabledGoods = false;

        //检验售价合法性
        for (int i = 0; i < goodsDetailArray.size(); i++) {
            // Every row is checked even after one fails, so one submit can show several toasts.
            // Only rows with state_tag 1 must have a non-empty price1 that is not below 0; other
            // rows pass without checks.
            JsonObject goodsDetail = (JsonObject) goodsDetailArray.get(i);
            String goodsItemPrice = goodsDetail.getString("price1");
            int stateTag = goodsDetail.getInt("state_tag");

            boolean isNull = ObjectUtils.isEmpty(goodsItemPrice);

            //检验售价合法性
            if (stateTag == 1 && isNull) {
                MessageUtil.showToast(this.goodsInfoActivity.getString(R.string.price_cant_null));
                validated = false;
            }
            if (stateTag == 1 && new Money(goodsItemPrice).isLessThan(0)) {
                MessageUtil.showToast(this.goodsInfoActivity.getString(R.string.price_cant_less_0));
                validated = false;
            }

            // If at least one row has state_tag 1, the success toast below reports adding rather
            // than changing.
            if (stateTag == 1) {
                hasEnabledGoods = true;
            }
        }

        //验证通过
        if (validated) {
            // The flag is set before the request and cleared in both callbacks, so isSubmitting
            // reports true exactly while an upload is open.
            this.submitting = true;

            //上传商品细节信息(可能有规格，属性，通货 和 售价)
            final boolean finalHasEnabledGoods = hasEnabledGoods;
            this.apiClient.addGoods2(this.goodsSpuId, goodsName, goodsPrice, goodsOriginalPrice, goodsDetailArray, new ResultListener() {
                @Override
                public void onSuccess(JsonObject response) {
                    //提交成功
                    submitting = false;
                    if (inShop) {
                        // This stateTag is the presenter field from restoreState, not the per-row
                        // value from the loop. With mode 0 and at least one row with state_tag 1,
                        // the add-success toast is shown; every other combination shows
                        // change-success.
                        if (stateTag == 0) {
                            //有上架的商品则提示上架成功
                            if (finalHasEnabledGoods) {
                                MessageUtil.showToast(goodsInfoActivity.getString(R.string.add_shop_success));
                            } else {
                                MessageUtil.showToast(goodsInfoActivity.getString(R.string.change_shop_success));
                            }
                        } else {
                            //其他状态下上架，都是修改操作
                            MessageUtil.showToast(goodsInfoActivity.getString(R.string.change_shop_success));
                        }
                    } else {
                        //下架成功
                        MessageUtil.showToast(goodsInfoActivity.getString(R.string.all_out_shop));

                        //设置标记为0-添加商品
                        goodsInfoActivity.setShopMode(0);
                    }

                    goodsInfoActivity.finish();

                    // The shared goods-changed flag is set only after a successful upload, never
                    // on failure.
                    AppSettings.setGoodsChanged(true);
                }

                @Override
                public void onFailure(JsonObject response) {
                    //提交失败
                    submitting = false;
                }
            });
        }
    }

    /**
     * 是否忙碌中
     */
    public boolean isSubmitting() {
        // Reads the flag set around the addGoods2 request in submitGoods.
        return this.submitting;
    }
}
