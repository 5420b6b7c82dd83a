/*
 * Confirms that a payment order has been paid by querying the order endpoint, retrying while the
 * order is unpaid or the network fails. confirmPaidBlock calls requestPaidOrder up to four times.
 * It waits between attempts only after a PaymentException with NETWORK_ERROR or
 * ORDER_NOT_APPROVED. requestPaidOrder sends the order id as query parameters and reports timing
 * and status to TapPaymentTechnologyTrack. It then maps a server error body to an ErrorCode, or
 * turns the order state into a returned order or a PaymentException.
 */
package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

suspend fun confirmPaidBlock(orderId: String): ORDERS.GET.RESPONSE {
    // Waits are 1000, 2000 and 4000 ms; the next doubling is capped at 5000 ms but is computed
    // after the last retry.
    var currentDelayMs = 1000L // 初始 1s
    val maxDelayMs = 5000L
    val retryErrorCode: ErrorCode? = ErrorCode.ORDER_NOT_APPROVED
    // Three attempts that may be retried, then a last attempt whose failure is thrown as is
    repeat(3) {
        try {
            return requestPaidOrder(orderId)
        } catch (e: Throwable) {
            // Any other exception, such as ORDER_VERIFY_ERROR, ends the retries at once.
            if (e is PaymentException &&
                (e.code == ErrorCode.NETWORK_ERROR || retryErrorCode != null && e.code == retryErrorCode)
            ) {
                delay(currentDelayMs)
            } else {
                throw e
            }
        }
        currentDelayMs = (currentDelayMs * 2.0).toLong().coerceAtMost(maxDelayMs)
    }
    // Fourth attempt, whose exception reaches the caller unchanged.
    return requestPaidOrder(orderId)
}

private suspend fun requestPaidOrder(orderId: String): ORDERS.GET.RESPONSE {
    val path = PaymentNet.CONFIG.ORDERSV2.GET
    val request = ORDERS.GET.REQUEST()
    request.id = orderId
    val encodedPath = path.encodedPath
    TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
    // Stays -1 in the tracking event when no response arrives.
    var statusCode = -1
    val response = try {
        val client = PaymentNet.client
        val parameters = parametersOf(
            Properties.Default.encodeToStringMap(request)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                .toMap()
        )
        client.submitForm(path.encodedPath, parameters, encodeInQuery = true)
    } catch (e: Throwable) {
        report(e)
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false, "NETWORK_ERROR", encodedPath, 0L, statusCode
        )
        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
    }
    val success = try {
        statusCode = response.status.value
        // A body that doesn't parse as the success envelope raises JsonConvertException and is
        // read again as a failure envelope below.
        val result = response.body<RESPONSE.SUCCESS<ORDERS.GET.RESPONSE>>()
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            true, "", encodedPath, response.readBytes().size.toLong(), statusCode
        )
        result
    } catch (e: JsonConvertException) {
        report(e)
        val error: ERROR = try {
            response.body<RESPONSE.FAILED>().data
        } catch (e: JsonConvertException) {
            ERROR().apply {
                message = "INTERNAL_SERVER_ERROR"
                description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            }
        } catch (e: Throwable) {
            report(e)
            ERROR().apply {
                message = "UNKNOWN"
                description = e.message ?: "Unknown Exception"
            }
        }
        // business_code_error uses the server's numeric code, or NETWORK_ERROR when fromInt finds
        // no match; if this throws IllegalArgumentException, the fallback maps the same names
        // without the business code.
        val code = try {
            when (error.error) {
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                "access_denied" -> ErrorCode.NOT_LOGIN
                "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
        } catch (e: IllegalArgumentException) {
            report(e)
            when (error.error) {
                "access_denied" -> ErrorCode.NOT_LOGIN
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        if (error.error == null) {
            error.error = ""
        } else {
            error.error = error.error + ": "
        }
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false, code.name, encodedPath, response.readBytes().size.toLong(), statusCode
        )
        throw PaymentException(code, error.message)
    } catch (e: Throwable) {
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
        )
        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
    }
    val purchase = success.data!!
    when (purchase.state) {
        PURCHASE.State.COMPLETED, PURCHASE.State.PAID -> {
            return purchase
        }

        else -> {
            // States ranked below PAID mean the order is not yet paid and give the retryable
            // ORDER_NOT_APPROVED; other states give ORDER_VERIFY_ERROR, which is not retried.
            if (purchase.state.code < PURCHASE.State.PAID.code) {
                throw PaymentException(
                    ErrorCode.ORDER_NOT_APPROVED,
                    "Confirm Purchase didn't Pay "
                )
            } else {
                throw PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Purchase status error, status:${purchase.state.code} "
                )
            }
        }
    }
}
