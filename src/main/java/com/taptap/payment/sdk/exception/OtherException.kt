package com.taptap.payment.sdk.exception

/** A failure that is neither a parse nor a payment error, carrying the code it is shown with. */
class OtherException(
    val code: ErrorCode,
    message: String,
) : Exception(message)
