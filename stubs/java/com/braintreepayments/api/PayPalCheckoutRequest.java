// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

public class PayPalCheckoutRequest extends PayPalRequest {
    private final String amount;
    private String currencyCode;

    public PayPalCheckoutRequest(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
