package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.readBytes
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json

open class PaymentNet {

    companion object {

        var client: HttpClient = HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json()
            }
        }
            private set

        // Sends a GET request, reads the response body and maps failures to PaymentException.
        suspend inline fun <reified T> get(
            path: CONFIG.URLPath,
            crossinline block: HttpRequestBuilder.() -> Unit = {}
        ): T {
            // The function is inline with reified T so body() can read RESPONSE.SUCCESS<T> at each
            // call site.
            val encodedPath = path.encodedPath
            val tapPaymentTrack = TapPaymentTechnologyTrack
            tapPaymentTrack.startNetWorkPerformance(encodedPath)
            var httpCode = -1
            val response = try {
                // --------- make request
                client.prepareGet {
                    url(path.encodedPath)
                    block()
                }.execute()
            } catch (e: Throwable) {
                report(e)
                // No response exists yet, so the size is 0 and httpCode is still -1.
                tapPaymentTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, httpCode)
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val ok: RESPONSE.SUCCESS<T> = try {
                // --------- make judge
                // -------------- 反序列化成功，说明一定成功了
                httpCode = response.status.value
                // Only a body that parses as RESPONSE.SUCCESS counts as success; a
                // JsonConvertException moves on to parsing it as RESPONSE.FAILED.
                response.call.body<RESPONSE.SUCCESS<T>>().also {
                    tapPaymentTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), httpCode)
                }
            } catch (e: JsonConvertException) {
                report(e)

                val errorMsg: ERROR = try {
                    // -------------- 失败了，要看一下到底为什么失败
                    response.call.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
                // If the mapping throws IllegalArgumentException, it runs again without the
                // business code lookup, so business_code_error then maps to INTERNAL_SERVER_ERROR.
                val errorCode: ErrorCode = try {
                    when (errorMsg.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(errorMsg.code)
                            ?: ErrorCode.NETWORK_ERROR

                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    report(e)
                    when (errorMsg.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Turns the error into a prefix, e.g. "access_denied" becomes "access_denied: "
                // and null becomes "".
                errorMsg.error = if (errorMsg.error == null) "" else "${errorMsg.error}: "
                tapPaymentTrack.sendNetWorkPerformanceResult(false, errorCode.name, encodedPath, response.readBytes().size.toLong(), httpCode)
                throw PaymentException(errorCode, message = errorMsg.message)
            } catch (e: Throwable) {
                tapPaymentTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), httpCode)
                throw PaymentException(ErrorCode.NETWORK_ERROR, message = e.message ?: "Unknown Exception")
            }

            // A success body with null data throws NullPointerException here, outside the try, so
            // it is not mapped to PaymentException.
            return ok.data!!
        }
    }
}
