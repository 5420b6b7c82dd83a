// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: o = setCurrencyCode.
package com.braintreepayments.api;

public class PayPalCheckoutRequest extends PayPalRequest {
    private final String amount;
    private String currencyCode;

    public PayPalCheckoutRequest(String amount) {
        this.amount = amount;
    }

    public void o(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
