/*
 * Holds one payment order read from a JSON response: goods, amount and currency, order number,
 * signature, callback and help URLs, expiry and a subscription code. parseJson first passes the
 * object to Result.parseJson. It then fills the order fields, using an empty string, 0 or "USD"
 * for each missing key. gameUserId and promotionApplicable are never read from JSON, so they keep
 * whatever their setters last stored. The other members are plain getters and setters.
 */
package com.ralsatec.global.domain;

import org.json.JSONObject;

public class OrderResult extends Result {

    /**
     * Pay-type codes 0 and 1. When "subscribe" is absent, parseJson stores 0, the value of
     * PAY_TYPE_IN_APP.
     */
    public static final int PAY_TYPE_IN_APP = 0;
    public static final int PAY_TYPE_SUBS = 1;
    /**
     * Read with optDouble, so a missing "amount" gives 0.0 instead of an error.
     */
    private double amount;
    private String appId;
    private String currency;
    private String customMsg;
    /**
     * Kept as the raw string from the response; no date parsing happens in this class.
     */
    private String expireTime;
    /**
     * parseJson reads no key for this field, so it keeps its previous value (null on a new
     * instance) unless setGameUserId is called.
     */
    private String gameUserId;
    private String goodsDesc;
    private String goodsId;
    private String goodsName;
    private String hgOrderNum;
    private String notifyUrl;
    private String orderUrl;
    private String payFailHelpUrl;
    /**
     * Defaults to false and changes only through setPromotionApplicable.
     */
    private boolean promotionApplicable;
    /**
     * Filled from the key "_p_" and returned by getP.
     */
    private String _p_;
    private String sign;
    private int subscribe;
    private String suid;

    public OrderResult() {
    }

    public double getAmount() {
        return this.amount;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getCustomMsg() {
        return this.customMsg;
    }

    public String getExpireTime() {
        return this.expireTime;
    }

    public String getGameUserId() {
        return this.gameUserId;
    }

    public String getGoodsDesc() {
        return this.goodsDesc;
    }

    public String getGoodsId() {
        return this.goodsId;
    }

    public String getGoodsName() {
        return this.goodsName;
    }

    public String getHgOrderNum() {
        return this.hgOrderNum;
    }

    public String getNotifyUrl() {
        return this.notifyUrl;
    }

    public String getOrderUrl() {
        return this.orderUrl;
    }

    public String getP() {
        return this._p_;
    }

    public String getPayFailHelpUrl() {
        return this.payFailHelpUrl;
    }

    public String getSign() {
        return this.sign;
    }

    public int getSubscribe() {
        return this.subscribe;
    }

    public String getSuid() {
        return this.suid;
    }

    public boolean isPromotionApplicable() {
        return this.promotionApplicable;
    }

    /**
     * Each call overwrites every order field except gameUserId and promotionApplicable. Reusing an
     * instance therefore replaces old values with the new ones or with their defaults.
     */
    public void parseJson(JSONObject object) {
        // Result's own parsing runs before any order field is read.
        super.parseJson(object);
        this.goodsId = object.optString("goodsId", "");
        this.amount = object.optDouble("amount", 0.0D);
        this.hgOrderNum = object.optString("hgOrderNum", "");
        this.goodsName = object.optString("goodsName", "");
        this.goodsDesc = object.optString("goodsDesc", "");
        this._p_ = object.optString("_p_", "");
        this.customMsg = object.optString("customMsg", "");
        this.sign = object.optString("sign", "");
        this.appId = object.optString("appId", "");
        this.notifyUrl = object.optString("notifyUrl", "");
        this.suid = object.optString("suid", "");
        this.expireTime = object.optString("expireTime", "");
        // Currency is the only string with a non-empty fallback: a response without "currency"
        // yields "USD".
        this.currency = object.optString("currency", "USD");
        // optInt falls back to 0, so an order without "subscribe" reads as PAY_TYPE_IN_APP.
        this.subscribe = object.optInt("subscribe", 0);
        this.orderUrl = object.optString("orderUrl", "");
        this.payFailHelpUrl = object.optString("payFailHelpUrl", "");
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Unlike the other setters, this one returns this, so calls can be chained, e.g.
     * result.setCustomMsg(msg).getCustomMsg().
     */
    public OrderResult setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
        return this;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setHgOrderNum(String hgOrderNum) {
        this.hgOrderNum = hgOrderNum;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public void setPayFailHelpUrl(String payFailHelpUrl) {
        this.payFailHelpUrl = payFailHelpUrl;
    }

    public void setPromotionApplicable(boolean promotionApplicable) {
        this.promotionApplicable = promotionApplicable;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSubscribe(int subscribe) {
        this.subscribe = subscribe;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }
}
