package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

internal open class PaymentNet {

    object regions {
        // Fetches the region list; every failure is reported to the performance
        // tracker and surfaced as a PaymentException.
        suspend fun list(): com.taptap.payment.sdk.net.bean.REGIONS.LIST.RESPONSE {
            val path = CONFIG.REGIONS.LIST
            val encodedPath = path.encodedPath

            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)

            // Stays -1 when the request itself throws, so a transport failure is reported with
            // status code -1.
            var statusCode = -1

            val response = kotlin.runCatching {
                client.request {
                    url(path.encodedPath)
                    method = HttpMethod.Get
                }
            }.getOrElse { throwable ->
                report(throwable)

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    errorCode = "NETWORK_ERROR",
                    url = encodedPath,
                    responseSize = 0,
                    statusCode = statusCode,
                )

                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = throwable.message
                        ?: "Unknown Exception",
                )
            }

            // A PaymentException thrown from the JsonConvertException branch is not caught by the
            // Throwable branch below; only failures raised in this try body reach it.
            val success = try {
                statusCode = response.status.value

                val self = response.body<RESPONSE.SUCCESS<com.taptap.payment.sdk.net.bean.REGIONS.LIST.RESPONSE>>()
                val size = response.readBytes().size.toLong()

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = true,
                    errorCode = "",
                    url = encodedPath,
                    responseSize = size,
                    statusCode = statusCode,
                )

                self
            } catch (th: JsonConvertException) {
                report(th)

                // The body is not a success payload, so read it as a failure payload instead.
                val error = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // A fresh ERROR leaves the error field unset, so the mapping below falls
                    // through to INTERNAL_SERVER_ERROR.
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

                // Map the server's error identifier onto an SDK error code.
                val code = try {
                    // For "business_code_error" the numeric code selects the SDK code, and an
                    // unknown number falls back to NETWORK_ERROR.
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Same mapping without the numeric lookup, so "business_code_error" here ends
                    // as INTERNAL_SERVER_ERROR.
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

                // The failure is reported with the mapped code's name and the actual HTTP status.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    errorCode = code.name,
                    url = encodedPath,
                    responseSize = response.readBytes().size.toLong(),
                    statusCode = statusCode,
                )

                throw PaymentException(
                    code = code,
                    message = error.message,
                )
            } catch (th: Throwable) {
                // Any other failure after a response arrived is reported as NETWORK_ERROR but
                // keeps the real status code.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    success = false,
                    errorCode = "NETWORK_ERROR",
                    url = encodedPath,
                    responseSize = response.readBytes().size.toLong(),
                    statusCode = statusCode,
                )

                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = th.message
                        ?: "Unknown Exception",
                )
            }

            // A success payload with null data throws NullPointerException here rather than
            // PaymentException.
            return success.data!!
        }
    }
}
