/*
 * An exception carrying an ErrorCode, which to() converts into a TapPaymentResult with the mapped
 * response code and the message.
 */
package com.taptap.payment.sdk.exception

import com.taptap.payment.api.bean.TapPaymentResult

class PaymentException(
    val code: ErrorCode,
    message: String,
) : Exception(message) {
    /**
     * A throwable with no message gives an empty one.
     */
    constructor(code: ErrorCode, error: Throwable) : this(code, error.message ?: "")

    fun to(): TapPaymentResult = TapPaymentResult(code.to(), message)

    override fun toString(): String = "PaymentException(code=$code, message=$message)"
}
