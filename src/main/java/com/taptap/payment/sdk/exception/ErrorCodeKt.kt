/*
 * Turns an error code into text for the user. Some codes use a fixed localized string from the
 * resources, and the rest fall back to the message passed in.
 */
@file:JvmName("ErrorCodeKt")

package com.taptap.payment.sdk.exception

import android.content.Context
import com.taptap.payment.sdk.R

fun ErrorCode.toErrorText(msg: String?, context: Context): String {
    return when (this) {
        ErrorCode.NETWORK_ERROR -> context.getString(R.string.page_purchase_on_network_error)
        // INTERNAL_SERVER_ERROR and PAYMENT_PARAMS_ERROR share one string, as do PAYMENT_FAILED
        // and ORDER_NOT_APPROVED.
        ErrorCode.INTERNAL_SERVER_ERROR, ErrorCode.PAYMENT_PARAMS_ERROR -> context.getString(R.string.page_purchase_on_internal_server_error)
        ErrorCode.PAYMENT_TOO_MANY_REQUEST -> context.getString(R.string.page_purchase_on_too_many_request)
        ErrorCode.TIME_NOT_SYNC -> context.getString(R.string.page_purchase_on_time_not_sync)
        ErrorCode.SANDBOX_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_sandbox_not_support)
        ErrorCode.PAYMENT_FAILED, ErrorCode.ORDER_NOT_APPROVED -> context.getString(R.string.page_purchase_on_payment_failed)
        ErrorCode.PAYMENT_CURRENCY_CODE_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_payment_currency_code_not_support)
        ErrorCode.PAYMENT_CANCEL -> context.getString(R.string.page_purchase_on_payment_canceled)
        ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR -> context.getString(R.string.double_confirm_payment_error)
        else -> msg ?: ""
    }
}
