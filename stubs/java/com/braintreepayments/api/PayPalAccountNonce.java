// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: a() = getString().
package com.braintreepayments.api;

public class PayPalAccountNonce {
    private final String nonce;

    public PayPalAccountNonce(String nonce) {
        this.nonce = nonce;
    }

    public String a() {
        return nonce;
    }
}
