/*
 * Finishes the auto-debit add flow by recording the purchase-confirmation response time, then
 * passing any authorization error back through the activity.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class AutoDebitAddCompletion(
    private val activity: GenericActivity,
    private val authorizeError: Throwable?
) {
    fun complete() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        activity.returnResult(authorizeError)
    }
}
