// Stand-in for the Braintree Android SDK v4 (not served on Maven Central here), under the names the pay code calls it by.
package com.braintreepayments.api;

public abstract class PayPalRequest {
}
