/*
 * Unregisters the payment's launcher, if there is one, then clears the reference.
 */
package com.taptap.payment.sdk.payments

internal class PaymentLauncherRelease(
    private val payment: GenericPayment
) {
    fun release() {
        payment.launcher?.unregister()
        payment.launcher = null
    }
}
