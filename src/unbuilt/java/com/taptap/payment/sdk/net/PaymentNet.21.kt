package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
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

internal class PaymentNet {

    object ordersV2 {

        // Posts the order finish request, reads the reply and maps any failure to a payment exception.
        suspend fun finish(
            id: String,
            orderToken: String,
            purchaseToken: String,
        ): ORDERS.FINISH.RESPONSE {
            val path = CONFIG.ORDERSV2.FINISH
            val REQUEST = ORDERS.FINISH.REQUEST().apply {
                this.id = id
                this.orderToken = orderToken
                this.purchaseToken = purchaseToken
            }

            val urlStr = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(urlStr)
            // Stays -1 when the request throws before any response, so the failure report carries
            // -1.
            var statusCode = -1
            val resp: HttpResponse = try {
                // The false argument keeps the parameters in a form-encoded body instead of the
                // query string.
                client.submitForm(path.encodedPath, parametersOf(Properties.encodeToStringMap(REQUEST).map {
                    // Nested properties flatten to dotted keys, which are turned into underscores
                    // for form field names, so "a.b" is sent as "a_b".
                    it.key.replace(".", "_") to listOf(it.value)
                }.toMap()), false) {
                }
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    isTrue = false,
                    errorReason = "NETWORK_ERROR",
                    urlPath = urlStr,
                    bodySize = 0,
                    statusCode = statusCode,
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")            }

            try {
                statusCode = resp.status.value
                val SUCCESS =
                    resp.call.body<RESPONSE.SUCCESS<ORDERS.FINISH.RESPONSE>>()
                val bodySize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    isTrue = true,
                    errorReason = "",
                    urlPath = urlStr,
                    bodySize = bodySize,
                    statusCode = statusCode,
                )
                return SUCCESS.data!!
            } catch (e: JsonConvertException) {
                // A body that fails to decode as a success is not rethrown here: it falls through
                // to the chain below, which tries to read it as a failure reply.
                e
            } catch (e: Throwable) {
                val bodySize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    isTrue = false,
                    errorReason = "NETWORK_ERROR",
                    urlPath = urlStr,
                    bodySize = bodySize,
                    statusCode = statusCode,
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }.also {
                it.report()
            }.also {
                try {
                    val FAILED = resp.call.body<RESPONSE.FAILED>()
                    FAILED.data!!
                } catch (e: JsonConvertException) {
                    // If the failure reply cannot be decoded either, error stays null, which maps
                    // to INTERNAL_SERVER_ERROR below.
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.description = e.message ?: "Unknown Exception"
                    }
                }.also {
                    @Suppress("USELESS_CAST")
                    val ERROR_CODE: ErrorCode =
                        try {
                            // For business_code_error the server's code is used, with
                            // NETWORK_ERROR when it matches no known ErrorCode.
                            when (it.error) {
                                null -> ErrorCode.INTERNAL_SERVER_ERROR

                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                                "business_code_error" -> ErrorCode.fromInt(it.code) ?: ErrorCode.NETWORK_ERROR
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        } catch (e: IllegalArgumentException) {
                            // When this mapping throws, the server's code is ignored and only the
                            // two known error strings are mapped.
                            e.report()
                            when (it.error) {
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    // After this error is never null, and "invalid_time" becomes "invalid_time: ".
                    if (it.error == null) {
                        it.error = ""
                    } else {
                        it.error += ": "
                    }

                    val errorReason = ERROR_CODE.name
                    val bodySize = resp.readBytes().size.toLong()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        isTrue = false,
                        errorReason = errorReason,
                        urlPath = urlStr,
                        bodySize = bodySize,
                        statusCode = statusCode,
                    )
                    // Every path through this chain throws, so the function only returns normally
                    // on success.
                    throw PaymentException(
                        errorCode = ERROR_CODE,
                        message = it.message
                    )
                }
            }
        }

    }

}
