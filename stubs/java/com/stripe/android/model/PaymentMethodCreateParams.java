// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
package com.stripe.android.model;

public final class PaymentMethodCreateParams {
    public final CardParams card;

    private PaymentMethodCreateParams(CardParams card) {
        this.card = card;
    }

    public static PaymentMethodCreateParams createCard(CardParams card) {
        return new PaymentMethodCreateParams(card);
    }
}
