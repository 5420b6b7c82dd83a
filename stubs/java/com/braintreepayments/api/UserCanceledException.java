// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here).
package com.braintreepayments.api;

public class UserCanceledException extends Exception {
    public UserCanceledException(String message) {
        super(message);
    }
}
