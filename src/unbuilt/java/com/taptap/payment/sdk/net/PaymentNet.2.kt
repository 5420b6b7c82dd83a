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
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {
    companion object {

        @kotlin.ExperimentalStdlibApi
        suspend inline fun <reified PT : Any, reified T : Any> post(
            path: CONFIG.URLPath,
            body: PT,
            noinline function: HttpRequestBuilder.() -> Unit = {},
        ): T {
            val unknownException = "Unknown Exception"
            val method = path.encodedPath

            // Every path that ends in a return or a PaymentException sends exactly one result for
            // this start.
            TapPaymentTechnologyTrack.startNetWorkPerformance(method)

            val defaultStatusCode = -1
            // Stays -1 when the request itself throws, so network failures are reported with
            // status -1 and 0 bytes.
            var statusCode = defaultStatusCode
            val httpResponse = try {
                client.submitForm(
                    url = path.encodedPath,
                    // Nested property keys are joined with '.', the form expects '_'
                    formParameters = Properties.encodeToStringMap(body)
                        .let { map ->
                            map.map {
                                // For example, key "a.b" with value "1" becomes form field "a_b"
                                // with the single value "1".
                                it.key.replace(".", "_") to listOf(it.value)
                            }.toMap().let {
                                parametersOf(it)
                            }
                        },
                    encodeInQuery = false
                ) {
                    function()
                }
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    method,
                    0,
                    statusCode
                )
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: unknownException
                )
            }

            // A body that fails to decode as the success shape is read a second time as the
            // failure envelope, so server errors arrive here rather than as exceptions from the
            // request.
            val success = try {
                statusCode = httpResponse.status.value
                httpResponse.body<RESPONSE.SUCCESS<T>>().also {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        method,
                        httpResponse.readBytes().size.toLong(),
                        statusCode
                    )
                }
            } catch (e: JsonConvertException) {
                e.report()
                val errorResponse = try {
                    (httpResponse.body<RESPONSE.FAILED>().data)
                } catch (e: JsonConvertException) {
                    // A body matching neither shape gets a fixed error instead of failing a second
                    // time.
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: unknownException
                    }
                }
                val errorCode = try {
                    when (errorResponse.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(errorResponse.code)
                            ?: ErrorCode.NETWORK_ERROR

                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    e.report()
                    when (errorResponse.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                errorResponse.error = errorResponse.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    method,
                    httpResponse.readBytes().size.toLong(),
                    statusCode
                )
                // Thrown from inside a catch clause, so the Throwable handler below does not catch
                // it and the mapped error code reaches the caller.
                throw PaymentException(errorCode, errorResponse.message)
            } catch (e: Throwable) {
                // Any other failure while reading the status or body, such as I/O, is reported as
                // NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    method,
                    httpResponse.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: unknownException
                )
            }
            // A success envelope with null data throws NullPointerException here, outside the
            // handlers above, after success was already reported.
            return success.data!!
        }
    }
}
