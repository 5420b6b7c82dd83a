package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class PaymentNet {
    companion object {
        /**
         * Runs the request built by block and decodes its envelope; T must be reified for the
         * generic body decode. Request and decoding failures surface as PaymentException, each
         * with one tracked result for path.
         */
        suspend inline fun <reified T> doRequest(path: String, block: () -> HttpResponse): T {
            TapPaymentTechnologyTrack.startNetWorkPerformance(path)
            var responseCode = -1
            val response = try {
                block()
            } catch (e: Throwable) {
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path,
                    0L,
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val rP = try {
                // Set before decoding so every failure result below carries the HTTP status. It
                // stays -1 when the request itself fails.
                responseCode = response.status.value
                val success: RESPONSE.SUCCESS<T> = response.body()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    path,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                success
            } catch (e: JsonConvertException) {
                report(e)
                val error = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // When neither envelope decodes, the error is built locally and not reported.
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
                val code = try {
                    when (error.error) {
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "business_code_error" -> {
                            // A business code with no matching ErrorCode maps to NETWORK_ERROR.
                            ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        }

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
                // This runs after the code mapping because the when above matches the raw value.
                // From here on, null becomes "" and, for example, "access_denied" becomes
                // "access_denied: ".
                error.error = error.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    path,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(code, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A success envelope must carry data. Null throws NullPointerException here, outside
            // the handling above, so it is not turned into a PaymentException.
            return rP.data!!
        }

        /**
         * Uses the same response handling as doRequest, with path.encodedPath as the tracking key.
         * params must be serializable for Properties and is sent as query parameters of a form
         * request.
         */
        suspend inline fun <reified PT, reified T> get(
            path: CONFIG.URLPath,
            params: PT,
            noinline block: HttpRequestBuilder.() -> Unit
        ): T {
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            var responseCode = -1
            val response = try {
                // Form keys use "_" in place of the nested-property "." separator; parameters go into the query.
                client.submitForm(
                    path.encodedPath,
                    parametersOf(Properties.encodeToStringMap(params)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()),
                    encodeInQuery = true,
                    block = block
                )
            } catch (e: Throwable) {
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path.encodedPath,
                    0L,
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val rP = try {
                responseCode = response.status.value
                val success: RESPONSE.SUCCESS<T> = response.body()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                success
            } catch (e: JsonConvertException) {
                report(e)
                val error = try {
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
                val code = try {
                    when (error.error) {
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "business_code_error" -> {
                            ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        }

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
                // Same ordering rule as in doRequest: the code is mapped from the raw value before
                // it is rewritten.
                error.error = error.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(code, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            return rP.data!!
        }

    }

}
