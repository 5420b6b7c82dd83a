/*
 * Asks the payment server for the logged-in user's unfinished purchases and hands either the
 * converted list or an error result to the listener. The flow checks the user's openId, sends the
 * request as form parameters, and parses the body as a success envelope. If that parse fails, it
 * reparses the body as a failure envelope and maps the server's error string to an ErrorCode.
 * Every failure is rethrown as PaymentException and turned by the outer catch blocks into a result
 * with a null list. With a null listener, outcomes are only logged and reported.
 */
package com.taptap.payment.sdk.impl

import android.util.Log

import com.taptap.payment.api.PurchasesResponseListener
import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack

import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException

import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

private const val TAG = "TapPaymentImpl"

internal suspend fun queryUnfinishedPurchaseAsync(
    listener: PurchasesResponseListener?,
    clientId: String
) {
    // openId is null when no user is logged in, and an empty value is rejected the same way.
    val openId = TapSDKManager.loginUser?.openId
    if (openId.isNullOrEmpty()) {
        Log.e(TAG, "openId is null or empty")
        listener?.onQueryPurchasesResponse(
            TapPaymentResult(
                TapPaymentResponseCode.ERROR,
                "openId is null or empty"
            ),
            null
        )
        // Returning here happens before any performance tracking starts, so no network event is
        // sent for a missing login.
        return
    }
    try {
        val url = PaymentNet.CONFIG.ORDERSV2.QUERY_UNFINISHED
        val request = ORDERS.QUERY_UNFINISHED.REQUEST().apply {
            this.clientId = clientId
            this.openId = openId
        }

        // Each outcome below closes this measurement with its own sendNetWorkPerformanceResult
        // call.
        TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
        // Stays -1 until the server has answered with a status
        var httpCode = -1

        val response =
            runCatching {
                PaymentNet.client.submitForm(
                    url = url.encodedPath,
                    formParameters = parametersOf(
                        Properties.encodeToStringMap(request).map { (key, value) ->
                            key.replace(".", "_") to listOf(value)
                        }.toMap()
                    ),
                    encodeInQuery = true,
                    block = {}
                )
            }.onFailure { e ->
                e.report()
                // No response exists on this path, so httpCode is still -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    resultCode = ErrorCode.NETWORK_ERROR.name,
                    urlPath = url.encodedPath,
                    resultSize = 0L,
                    httpCode = httpCode
                )
                // Throwing inside onFailure means getOrThrow is reached only on success; the outer
                // PaymentException catch receives this error.
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: "Unknown Exception"
                )
            }.getOrThrow()

        val jsonData = runCatching {
            // The status is captured before parsing so the failure tracking below reports the real
            // HTTP code.
            httpCode = response.status.value
            // If the body does not match the success shape, for example when it holds an error
            // payload, this throws JsonConvertException.
            response.body<RESPONSE.SUCCESS<ORDERS.QUERY_UNFINISHED.RESPONSE>>().also {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = true,
                    resultCode = "",
                    urlPath = url.encodedPath,
                    resultSize = response.readBytes().size.toLong(),
                    httpCode = httpCode
                )
            }
        }.onFailure { e ->
            if (e is JsonConvertException) {
                // Only a JSON mismatch leads to a second attempt at reading the body as a server
                // error; any other failure takes the else branch.
                e.report()
                // If the failure shape also does not fit, a synthetic ERROR is built, so error is
                // never null below.
                val error = runCatching {
                    response.body<RESPONSE.FAILED>().data
                }.getOrElse { e ->
                    if (e is JsonConvertException) {
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } else {
                        e.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = e.message ?: "Unknown Exception"
                        }
                    }
                }

                // For "business_code_error", the numeric code chooses the ErrorCode, and
                // NETWORK_ERROR is used when fromInt returns null.
                val errorCode = try {
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (illegalArgument: IllegalArgumentException) {
                    // When the code lookup throws, the string is mapped again without the business
                    // branch, so "business_code_error" becomes INTERNAL_SERVER_ERROR.
                    illegalArgument.report()
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }

                // For example, "access_denied" becomes "access_denied: ", and a null error becomes
                // an empty string.
                error.error = error.error?.plus(": ") ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    resultCode = errorCode.name,
                    urlPath = url.encodedPath,
                    resultSize = response.readBytes().size.toLong(),
                    httpCode = httpCode
                )
                // The server's human-readable message, not its error string, becomes the exception
                // text.
                throw PaymentException(
                    errorCode,
                    error.message
                )
            } else {
                // Failures other than a JSON mismatch, such as reading the body, are classed as
                // NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    resultCode = ErrorCode.NETWORK_ERROR.name,
                    urlPath = url.encodedPath,
                    resultSize = response.readBytes().size.toLong(),
                    httpCode = httpCode
                )
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: "Unknown Exception"
                )
            }
        }.getOrThrow()

        // A success envelope with null data throws here and ends in the Throwable catch as a
        // generic ERROR; otherwise each server item is converted with to().
        jsonData.data!!.unfinisedPURCHASEList.map {
            it.to()
        }.let {
            Log.d(TAG, "code==ok, queryUnfinishedPurchaseAsync result: $it")
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK
                ),
                it
            )
        }
    } catch (e: PaymentException) {
        Log.e(TAG, "PaymentException ${e.code} ${e.message}")
        e.report()
        // The exception's code and message become the result, and no purchase list is passed.
        listener?.onQueryPurchasesResponse(e.to(), null)
    } catch (e: Throwable) {
        Log.e(TAG, "Throwable ${e.message}")
        e.report()
        // Failures not wrapped as PaymentException reach the listener as plain ERROR results
        // carrying the raw message.
        listener?.onQueryPurchasesResponse(
            TapPaymentResult(
                TapPaymentResponseCode.ERROR,
                e.message
            ),
            null
        )
    }
}
