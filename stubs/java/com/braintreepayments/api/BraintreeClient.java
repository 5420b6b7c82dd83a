// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

import android.content.Context;

public class BraintreeClient {
    private final Context context;
    private final String authorization;

    public BraintreeClient(Context context, String authorization) {
        this.context = context;
        this.authorization = authorization;
    }

    public String getAuthorization() {
        return authorization;
    }

    /** A call whose result the pay code does not use; it does nothing here. */
    public void t() {
    }
}
