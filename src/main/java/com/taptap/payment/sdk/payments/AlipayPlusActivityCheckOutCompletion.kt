/*
 * Ends checkout by recording request and response timing, then reports success by passing a null
 * error to returnResult.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
suspend fun AlipayPlusActivity.completeCheckOut() {
    TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
    // The response timing and result delivery run on the main dispatcher, whatever thread the
    // caller is on.
    withContext(Dispatchers.Main) {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
        returnResult(null)
    }
}
