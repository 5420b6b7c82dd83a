package com.taptap.payment.sdk.third

import android.content.Context
import com.stripe.android.core.exception.APIException
import com.stripe.android.exception.CardException

/**
 * Texts for the errors that the pay providers send back. The providers' own code lists are not
 * at hand, so a code is shown as it came, and a Stripe error with its message.
 */
object Alipay {
    fun explain(code: String): String = code
}

object Braintree {
    fun explain(context: Context?, code: String): String = code
}

object Generic {
    fun explain(context: Context?, code: String): String = code
}

fun explain(exception: CardException, context: Context): String = exception.message ?: exception.code ?: ""

fun explain(exception: APIException, context: Context): String = exception.message ?: ""
