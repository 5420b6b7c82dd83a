// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

public class BraintreeException extends Exception {
    public BraintreeException(String message) {
        super(message);
    }
}
