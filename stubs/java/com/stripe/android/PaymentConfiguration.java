// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
    private static String publishableKey;

    public static void init(Context context, String key) {
        publishableKey = key;
    }

    public static String getPublishableKey() {
        return publishableKey;
    }
}
