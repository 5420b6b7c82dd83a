// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
package com.stripe.android.core.exception;

public class RateLimitException extends APIException {
    public RateLimitException(String message) {
        super(message);
    }
}
