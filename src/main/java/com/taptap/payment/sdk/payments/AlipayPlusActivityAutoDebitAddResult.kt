/*
 * Records the purchase response time, then passes the authorization error, or null, to
 * returnResult.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.track.TapPaymentTechnologyTrack

@JvmSynthetic
suspend fun AlipayPlusActivity.reportAutoDebitAddResult(
    authorizeError : Throwable?
){
    TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseResponseTime()
    returnResult(authorizeError)
}
