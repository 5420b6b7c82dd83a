// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

import com.braintreepayments.api.PayPalAccountNonce;

public interface PayPalListener {
    void onPayPalSuccess(PayPalAccountNonce nonce);

    void onPayPalFailure(Exception error);
}
