// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
// No Stripe service can be reached: every confirm answers "cancelled", so nothing is ever paid.
package com.stripe.android.payments.paymentlauncher

import androidx.activity.ComponentActivity
import com.stripe.android.model.ConfirmPaymentIntentParams

class PaymentLauncher private constructor(private val callback: (PaymentResult) -> Unit) {
    fun confirm(params: ConfirmPaymentIntentParams) {
        callback(PaymentResult.Canceled)
    }

    companion object {
        fun create(
            activity: ComponentActivity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: (PaymentResult) -> Unit,
        ): PaymentLauncher = PaymentLauncher(callback)
    }
}
