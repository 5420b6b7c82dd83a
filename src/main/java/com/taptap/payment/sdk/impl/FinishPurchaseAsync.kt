/*
 * Sends the finish-purchase request for a paid order and reports the outcome through a listener
 * callback. The three tokens are checked first, then encoded into a form POST against the orders
 * finish path, with a network performance measurement opened before sending and closed with a
 * success or failure result. A response is decoded first as a success envelope and, failing that,
 * as an error envelope whose error string is mapped to an ErrorCode. Failures become
 * PaymentException or are caught at the outer level, so the listener gets either an OK result with
 * the converted purchase or an error result with null.
 */
package com.taptap.payment.sdk.impl

import com.taptap.payment.api.FinishPurchaseParams
import com.taptap.payment.api.FinishPurchaseResponseListener
import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

/**
 * Runs as a suspend function, so the calling coroutine waits on the HTTP call; with a null
 * listener the outcome is computed but delivered nowhere.
 */
internal suspend fun finishPurchaseAsync(
    params: FinishPurchaseParams?,
    listener: FinishPurchaseResponseListener?
) {
    val id = params?.id
    val orderToken = params?.orderToken
    val purchaseToken = params?.purchaseToken

    // A null params makes all three values null, so it fails here with an ERROR result; an empty
    // string fails the same way.
    if (id.isNullOrEmpty() || orderToken.isNullOrEmpty() || purchaseToken.isNullOrEmpty()) {
        listener?.onFinishPurchaseResponse(
            TapPaymentResult(TapPaymentResponseCode.ERROR, "id orderToken purchaseToken, someone is null or empty"),
            null
        )
        return
    }

    try {
        val apiPath: PaymentNet.CONFIG.URLPath = PaymentNet.CONFIG.ORDERSV2.FINISH
        val requestBody = ORDERS.FINISH.REQUEST().apply {
            this.id = id
            this.orderToken = orderToken
            this.purchaseToken = purchaseToken
        }

        val requestPath = apiPath.encodedPath
        // Starts the performance measurement keyed by the request path; the branches below close
        // it with sendNetWorkPerformanceResult.
        TapPaymentTechnologyTrack.startNetWorkPerformance(requestPath)
        // Stays -1 when no response was received, and that is the code sent in the network-failure
        // report.
        var responseCode = -1

        // Any throwable from building or sending the request is reported, tracked with a zero body
        // size, and rethrown as a NETWORK_ERROR PaymentException for the outer catch.
        val response: HttpResponse = try {
            val client = PaymentNet.client
            // The request is sent as form fields; nested property keys use '_' instead of '.'
            val fields = Properties.encodeToStringMap(requestBody)
            client.submitForm(
                requestPath,
                parametersOf(fields.map { (key, value) -> key.replace(".", "_") to listOf(value) }.toMap()),
                false
            ) {}
        } catch (e: Throwable) {
            e.report()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", requestPath, 0L, responseCode)
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        val success: RESPONSE.SUCCESS<ORDERS.FINISH.RESPONSE> = try {
            responseCode = response.status.value
            // Decoding into the success envelope throws JsonConvertException when the body has
            // another shape, which leads to the error-body parsing below.
            val body = response.body<RESPONSE.SUCCESS<ORDERS.FINISH.RESPONSE>>()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                true,
                "",
                requestPath,
                response.readBytes().size.toLong(),
                responseCode
            )
            body
        } catch (e: JsonConvertException) {
            e.report()
            // Not a success body: read it as an error body instead
            val error: ERROR = try {
                response.body<RESPONSE.FAILED>().data
            } catch (je: JsonConvertException) {
                ERROR().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (t: Throwable) {
                t.report()
                ERROR().apply {
                    message = "UNKNOWN"
                    description = t.message ?: "Unknown Exception"
                }
            }

            val code = try {
                // Maps the server error string to an ErrorCode; for example "invalid_time" gives
                // TIME_NOT_SYNC, and a business_code_error whose numeric code matches no ErrorCode
                // falls back to NETWORK_ERROR.
                when (error.error) {
                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (iae: IllegalArgumentException) {
                iae.report()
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
                false,
                code.name,
                requestPath,
                response.readBytes().size.toLong(),
                responseCode
            )
            throw PaymentException(code, error.message)
        } catch (e: Throwable) {
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false,
                "NETWORK_ERROR",
                requestPath,
                response.readBytes().size.toLong(),
                responseCode
            )
            throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        // The !! throws when the success envelope has no data; that exception lands in the last
        // catch and becomes an ERROR result.
        val purchase = success.data!!.to()
        listener?.onFinishPurchaseResponse(TapPaymentResult(TapPaymentResponseCode.OK), purchase)
    } catch (pe: PaymentException) {
        pe.report()
        listener?.onFinishPurchaseResponse(pe.to(), null)
    } catch (e: Throwable) {
        e.report()
        listener?.onFinishPurchaseResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, e.message), null)
    }
}
