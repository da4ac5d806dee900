/*
 * Carries one goods line as mutable fields. Screens set different subsets, so every member a
 * caller leaves unset keeps its Java default: null for text, Money and JsonArray, 0 for int, and
 * false for boolean. attrName is the exception and starts as "". Prices appear both as text
 * (price, shopPrice) and as Money (price0, price1, price2, backPrice, convertValue), and the class
 * holds no logic linking them.
 */
package com.talverix.b7shop.model;

import com.talverix.b7core.Money;
import com.talverix.b7core.json.JsonArray;

/**
 * One goods line, shared by goods lists (SPU), the goods info screen (SKU), order lines and
 * comments; each caller fills the members its screen shows.
 */
public class OrderRecord {

    private String goodsName;
    /**
     * spuId is an int that stays 0 until set, while goodsId is text that stays null, and setting
     * one does not touch the other.
     */
    private int spuId;
    private String imageUrl;
    private int stateTag;
    private String classId;
    private int recommend;
    /**
     * Text exactly as set, with no parsing. It is not tied to the Money price fields.
     */
    private String price;
    private int requiredAttr;
    /**
     * Money is immutable, so a record and its caller can share one instance without either
     * changing it under the other.
     */
    private Money price0;
    private Money price2;
    /**
     * getSpecs returns the same JsonArray that was set, so edits made through it change the
     * caller's array as well.
     */
    private JsonArray specs;
    private String unitName;
    private boolean editing;
    private String goodsId;
    /**
     * Kept as text, so arithmetic on it needs conversion, for example new Money(getGoodsAmount()).
     */
    private String goodsAmount;
    /**
     * shopPrice has a setter only, and nothing in this class reads it.
     */
    private String shopPrice;
    private String specName;
    /**
     * Starts as "" so it can be displayed or appended before any setter runs. A caller can still
     * set it to null.
     */
    private String attrName = "";
    /**
     * backAmount is an int count, while backPrice is a Money that stays null until set.
     */
    private int backAmount;
    private Money backPrice;
    /**
     * The score is kept as text, not a number.
     */
    private String goodsScore;
    private String buyerName;
    private String content;
    private Money price1;
    /**
     * specStyle and requiredSpec are ints that stay 0 until a caller sets them.
     */
    private int specStyle;
    private int requiredSpec;
    /**
     * Stays null until set, so callers must set it before using it in arithmetic.
     */
    private Money convertValue;
    /**
     * selected and editing start false.
     */
    private boolean selected;
    /**
     * Starts false, so a record is disabled unless a caller enables it.
     */
    private boolean enabled;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public int getSpuId() {
        return spuId;
    }

    public void setSpuId(int spuId) {
        this.spuId = spuId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getStateTag() {
        return stateTag;
    }

    public void setStateTag(int stateTag) {
        this.stateTag = stateTag;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getRequiredAttr() {
        return requiredAttr;
    }

    public void setRequiredAttr(int requiredAttr) {
        this.requiredAttr = requiredAttr;
    }

    public Money getPrice0() {
        return price0;
    }

    public void setPrice0(Money price0) {
        this.price0 = price0;
    }

    public Money getPrice2() {
        return price2;
    }

    public void setPrice2(Money price2) {
        this.price2 = price2;
    }

    public JsonArray getSpecs() {
        return specs;
    }

    public void setSpecs(JsonArray specs) {
        this.specs = specs;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public void setShopPrice(String shopPrice) {
        this.shopPrice = shopPrice;
    }

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public int getBackAmount() {
        return backAmount;
    }

    public void setBackAmount(int backAmount) {
        this.backAmount = backAmount;
    }

    public Money getBackPrice() {
        return backPrice;
    }

    public void setBackPrice(Money backPrice) {
        this.backPrice = backPrice;
    }

    public String getGoodsScore() {
        return goodsScore;
    }

    public void setGoodsScore(String goodsScore) {
        this.goodsScore = goodsScore;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Money getPrice1() {
        return price1;
    }

    public void setPrice1(Money price1) {
        this.price1 = price1;
    }

    public int getSpecStyle() {
        return specStyle;
    }

    public void setSpecStyle(int specStyle) {
        this.specStyle = specStyle;
    }

    public int getRequiredSpec() {
        return requiredSpec;
    }

    public void setRequiredSpec(int requiredSpec) {
        this.requiredSpec = requiredSpec;
    }

    public Money getConvertValue() {
        return convertValue;
    }

    public void setConvertValue(Money convertValue) {
        this.convertValue = convertValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
