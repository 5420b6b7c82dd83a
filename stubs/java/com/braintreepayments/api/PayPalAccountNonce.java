// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

public class PayPalAccountNonce {
    private final String nonce;

    public PayPalAccountNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }
}
