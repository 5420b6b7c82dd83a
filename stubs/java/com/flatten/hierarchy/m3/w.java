// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: w = BraintreeException.
package com.flatten.hierarchy.m3;

public class w extends Exception {
    public w(String message) {
        super(message);
    }
}
