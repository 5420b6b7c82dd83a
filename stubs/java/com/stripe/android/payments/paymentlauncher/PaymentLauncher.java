// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
// No Stripe service can be reached: every confirm answers "cancelled", so nothing is ever paid.
package com.stripe.android.payments.paymentlauncher;

import androidx.activity.ComponentActivity;

import com.stripe.android.model.ConfirmPaymentIntentParams;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PaymentLauncher {
    private final Function1<PaymentResult, Unit> callback;

    private PaymentLauncher(Function1<PaymentResult, Unit> callback) {
        this.callback = callback;
    }

    public static PaymentLauncher create(ComponentActivity activity, String publishableKey, String stripeAccountId,
                                         Function1<PaymentResult, Unit> callback) {
        return new PaymentLauncher(callback);
    }

    public void confirm(ConfirmPaymentIntentParams params) {
        callback.invoke(PaymentResult.Canceled.INSTANCE);
    }
}
