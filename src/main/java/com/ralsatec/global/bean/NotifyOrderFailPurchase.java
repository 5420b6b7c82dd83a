/*
 * Holds the fields of one purchase as mutable strings plus an int state, with a plain getter and
 * setter for each; nothing here validates them.
 */
package com.ralsatec.global.bean;

/** A store purchase whose notify to the backend failed, kept in the purchase table to resend. */
public class NotifyOrderFailPurchase {
    private String orderId;
    private String signature;
    /**
     * Stored as given; nothing here parses it, so it and signature stay exactly as set.
     */
    private String originalJson;
    /**
     * An int that is 0 until setPurchaseState is called.
     */
    private int purchaseState;
    private String purchaseToken;
    private String obfuscatedAccountId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public void setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }
}
