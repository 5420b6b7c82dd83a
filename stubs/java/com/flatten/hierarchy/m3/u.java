// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: u = BraintreeClient.
package com.flatten.hierarchy.m3;

import android.content.Context;

public class u {
    private final Context context;
    private final String authorization;

    public u(Context context, String authorization) {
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
