package com.talverix.b7shop.model;

import com.talverix.b7core.Money;
import com.talverix.b7core.json.JsonArray;

/**
 * One goods line under generic names, shared by goods lists (SPU), the goods info screen (SKU),
 * order lines and comments; each caller's comments say which key sits in which member.
 */
public class OrderRecord {

    private String phone;
    private int pageNo;
    private String email;
    private int totalCount;
    private String url;
    private int score;
    private String imageUrl;
    private int price;
    private Money buyerUser;
    private Money mainOrder;
    private JsonArray result;
    private String token;
    private boolean loaded;
    private String productName;
    private String address;
    private String title;
    private String city;
    private String province = "";
    private int orderType;
    private Money giftOrder;
    private String code;
    private String status;
    private String note;
    private Money sellerUser;
    private int quantity;
    private int stock;
    private Money ownerUser;
    private boolean selected;
    private boolean enabled;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public Money getBuyerUser() {
        return buyerUser;
    }

    public void setBuyerUser(Money buyerUser) {
        this.buyerUser = buyerUser;
    }

    public Money getMainOrder() {
        return mainOrder;
    }

    public void setMainOrder(Money mainOrder) {
        this.mainOrder = mainOrder;
    }

    public JsonArray getResult() {
        return result;
    }

    public void setResult(JsonArray result) {
        this.result = result;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public Money getGiftOrder() {
        return giftOrder;
    }

    public void setGiftOrder(Money giftOrder) {
        this.giftOrder = giftOrder;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Money getSellerUser() {
        return sellerUser;
    }

    public void setSellerUser(Money sellerUser) {
        this.sellerUser = sellerUser;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public Money getOwnerUser() {
        return ownerUser;
    }

    public void setOwnerUser(Money ownerUser) {
        this.ownerUser = ownerUser;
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
