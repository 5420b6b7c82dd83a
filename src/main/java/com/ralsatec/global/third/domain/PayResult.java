/*
 * Holds the outcome of a verified channel payment in plain fields with getters and setters and no
 * checks. Each setter returns the same object, so a result can be built in one chained expression.
 */
package com.ralsatec.global.third.domain;

/**
 * What a channel reports after a verified payment: the store's status, order id, signature and
 * purchase data, with the SDK order's number, amount and currency. Setters return this for
 * chaining.
 */
public class PayResult {
    /**
     * Fields never set keep Java defaults: status and amount read 0, and the strings read null.
     */
    private int status;
    private String orderId;
    private String signature;
    private String data;
    /**
     * Amount is a double, so a value such as 0.1 is stored only approximately.
     */
    private double amount;
    private String hgOrderNum;
    private String currency;

    public int getStatus() {
        return status;
    }

    public PayResult setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getOrderId() {
        return orderId;
    }

    public PayResult setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public PayResult setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getData() {
        return data;
    }

    public PayResult setData(String data) {
        this.data = data;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    public PayResult setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public String getHgOrderNum() {
        return hgOrderNum;
    }

    public PayResult setHgOrderNum(String hgOrderNum) {
        this.hgOrderNum = hgOrderNum;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The currency is stored exactly as given; no code is checked or normalized.
     */
    public PayResult setCurrency(String currency) {
        this.currency = currency;
        return this;
    }
}
