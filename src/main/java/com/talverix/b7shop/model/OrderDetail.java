/*
 * Holds one order or bill as plain mutable fields. There is no parsing or validation here, so each
 * value is exactly what a presenter set, and unset text stays null. The orders list is created
 * empty and handed out by reference, so callers add lines to it directly, as there is no setter.
 */
package com.talverix.b7shop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One order (or bill); the list, detail and bill presenters fill it and their screens read it back.
 */
public class OrderDetail {

    private String orderSid;
    private String stateText;
    private String createTime;
    private String issueTimeRange;
    /**
     * Defaults to 0 until it is set.
     */
    private int printLabel;
    /**
     * subStateText and the three buyer fields have setters only, and nothing in this class reads
     * them back.
     */
    private String subStateText;
    /**
     * The amount and both prices are kept as text exactly as set, so no rounding or parsing
     * happens in this class.
     */
    private String goodsAmount;
    private String goodsPrice;
    private String shopPrice;
    /**
     * Never null, because it is initialised here and no setter replaces it.
     */
    private List<OrderRecord> orders = new ArrayList<>();
    /**
     * false until set, so a new order starts unselected.
     */
    private boolean selected;
    private String buyerName;
    private String buyerMobile;
    private String buyerAddress;
    private String memo;
    /**
     * issueTimeRangeName is separate from issueTimeRange, and each has its own setter, so setting
     * one never updates the other.
     */
    private String issueTimeRangeName;
    private String issueDate;
    private String issueModeText;
    private String finishTime;
    /**
     * styleTag and remark are plain text, with no defaults beyond null.
     */
    private String styleTag;
    private String remark;

    public String getOrderSid() {
        return orderSid;
    }

    public void setOrderSid(String orderSid) {
        this.orderSid = orderSid;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getIssueTimeRange() {
        return issueTimeRange;
    }

    public void setIssueTimeRange(String issueTimeRange) {
        this.issueTimeRange = issueTimeRange;
    }

    public int getPrintLabel() {
        return printLabel;
    }

    public void setPrintLabel(int printLabel) {
        this.printLabel = printLabel;
    }

    public void setSubStateText(String subStateText) {
        this.subStateText = subStateText;
    }

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(String shopPrice) {
        this.shopPrice = shopPrice;
    }

    /**
     * Returns the live list, so adding or removing lines through it changes this order.
     */
    public List<OrderRecord> getOrders() {
        return orders;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setBuyerMobile(String buyerMobile) {
        this.buyerMobile = buyerMobile;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getIssueTimeRangeName() {
        return issueTimeRangeName;
    }

    public void setIssueTimeRangeName(String issueTimeRangeName) {
        this.issueTimeRangeName = issueTimeRangeName;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueModeText() {
        return issueModeText;
    }

    public void setIssueModeText(String issueModeText) {
        this.issueModeText = issueModeText;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getStyleTag() {
        return styleTag;
    }

    public void setStyleTag(String styleTag) {
        this.styleTag = styleTag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
