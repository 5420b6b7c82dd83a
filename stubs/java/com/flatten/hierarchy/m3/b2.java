// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: b2 = PayPalListener.
package com.flatten.hierarchy.m3;

import com.braintreepayments.api.PayPalAccountNonce;

public interface b2 {
    void onPayPalSuccess(PayPalAccountNonce nonce);

    void onPayPalFailure(Exception error);
}
