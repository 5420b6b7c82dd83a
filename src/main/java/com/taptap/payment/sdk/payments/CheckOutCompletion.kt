/*
 * Finishes checkout by recording the purchase-confirmation response time, then returning a result
 * with no error through the activity.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class CheckOutCompletion(
    private val activity: GenericActivity
) {
    fun complete() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        activity.returnResult(null)
    }
}
