// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by: y2 = UserCanceledException.
package com.flatten.hierarchy.m3;

public class y2 extends Exception {
    public y2(String message) {
        super(message);
    }
}
