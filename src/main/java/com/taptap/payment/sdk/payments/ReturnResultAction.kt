/*
 * Records the confirm-purchase response time, then hands the confirmation error, or null, back to
 * the activity's returnResult.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

internal class ReturnResultAction(private val activity: BraintreeWebActivity, private val confirmError: Throwable?) {
    fun invoke() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        activity.returnResult(confirmError)
    }
}
