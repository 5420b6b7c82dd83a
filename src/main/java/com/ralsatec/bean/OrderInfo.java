/*
 * One order as plain fields with getters and setters and no checks; RalsaTec.pay passes it on
 * through PayCompat, and OrderAnalytics logs its cpOrderId, goodsId and amount.
 */
package com.ralsatec.bean;

/**
 * An order that the game passes to pay; amount is in cents, set from the backend's price table.
 */
public class OrderInfo {
    /**
     * Each string field stays null until set, and log lines print it as "null".
     */
    private String sdkOrderId;
    private String cpOrderId;
    private String goodsId;
    private String goodsName;
    private String extraParams;
    private String callbackUrl;
    /**
     * Whole cents as an int, 0 until set; 600 means 6.00, and the int limit allows up to
     * 21474836.47 in whole units.
     */
    private int amount;

    public String getSdkOrderId() {
        return sdkOrderId;
    }

    public void setSdkOrderId(String sdkOrderId) {
        this.sdkOrderId = sdkOrderId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
