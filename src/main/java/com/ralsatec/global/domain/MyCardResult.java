/*
 * Reads a web order answer field by field after the envelope, with no merge: a second parseJson
 * overwrites every field.
 */
package com.ralsatec.global.domain;

import org.json.JSONObject;

/**
 * A MyCard-style web order: the page to pay on and the URLs that the page is sent to when the
 * payment succeeds or fails.
 */
public class MyCardResult extends Result {
    private String orderUrl;
    private String callbackUrl;
    private String failedCallbackUrl;
    private String hgOrderNum;
    private double amount;
    private String currency;
    private String goodsId;
    private String goodsName;
    private String goodsDesc;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        orderUrl = json.optString("orderUrl");
        callbackUrl = json.optString("callbackUrl");
        failedCallbackUrl = json.optString("failedCallbackUrl");
        hgOrderNum = json.optString("hgOrderNum");
        // A missing or non-numeric amount becomes 0.0.
        amount = json.optDouble("amount", 0);
        // Falls back to "USD" only when the key is missing; a present empty string stays "".
        currency = json.optString("currency", "USD");
        goodsId = json.optString("goodsId");
        goodsName = json.optString("goodsName");
        goodsDesc = json.optString("goodsDesc");
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getFailedCallbackUrl() {
        return failedCallbackUrl;
    }

    public String getHgOrderNum() {
        return hgOrderNum;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }
}
