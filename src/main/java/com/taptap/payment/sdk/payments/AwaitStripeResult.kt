/*
 * Starts StripeActivity through the payment's launcher with the confirm params, publishable key,
 * launch flag and order id, then suspends on asyncResult until its Throwable-or-null value
 * arrives. A non-null value is rethrown, and coroutine cancellation is turned into a
 * PAYMENT_CANCEL PaymentException.
 */
package com.taptap.payment.sdk.payments

import com.stripe.android.model.ConfirmPaymentIntentParams
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.PURCHASE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal suspend fun StripePayment.awaitStripeResult(intentParams:ConfirmPaymentIntentParams,key:String,purchase: PURCHASE) {
    try {
        // todo - 下面的异常要预留处理出来
        launcher?.let {
            val stripeIntent = stripeIntent
            stripeIntent.putExtra(StripeActivity.ARG_PARAMS_KEY, intentParams)
            stripeIntent.putExtra(StripeActivity.ARG_TOKEN_KEY, key)
            stripeIntent.putExtra(StripeActivity.ARG_LAUNCH_KEY, true)
            stripeIntent.putExtra(StripeActivity.ARG_ORDER_ID_KEY,purchase.id)
            it.launch(stripeIntent)
        }
        // Cleanup is posted to the main thread and runs for both success and error; if launcher
        // was already null, no activity was started but the await still happens.
        asyncResult.await().also { throwable ->
            MainScope().launch {
                launcher?.unregister()
                launcher = null
            }
            if (throwable != null)
                throw throwable
        }
    } catch (cancel: CancellationException) {
        throw PaymentException(ErrorCode.PAYMENT_CANCEL, "StripePayment CancellationException")
    }
}
