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
import io.ktor.client.request.post
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {

    /**
     * Both helpers are inline with reified types so body<RESPONSE.SUCCESS<T>> can resolve T at
     * runtime for deserialization.
     */
    companion object {

        /**
         * Posts [params] as a form; nested property keys use '_' instead of '.'.
         */
        suspend inline fun <reified PT : Any, reified T : Any> post(
            path: CONFIG.URLPath,
            params: PT,
            crossinline block: HttpRequestBuilder.() -> Unit = {}
        ): T {
            val trackKey = path.getEncodedPath()
            // Each path below sends one performance result for this key before it returns or
            // throws.
            TapPaymentTechnologyTrack.startNetWorkPerformance(trackKey)
            // Stays -1 when the request itself fails, so that result carries no HTTP status.
            var resultCode = -1
            val response = try {
                client.submitForm(
                    url = path.getEncodedPath(),
                    formParameters = parametersOf(
                        Properties.Default.encodeToStringMap(params).map { (k, v) -> k.replace(".", "_") to listOf(v) }.toMap()
                    ),
                    block = block
                )
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    0,
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val res = try {
                // Read before parsing so that every later failure report carries the HTTP status.
                resultCode = response.status.value
                response.body<RESPONSE.SUCCESS<T>>().let {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        trackKey,
                        response.readBytes().size.toLong(),
                        resultCode
                    )
                    it
                }
            } catch (e: JsonConvertException) {
                e.report()
                val err = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
                // The raw error string picks the code, and business errors use the server's
                // numeric code. Codes that fromInt does not know become NETWORK_ERROR.
                val errCode = try {
                    when (err.error) {
                        "business_code_error" -> ErrorCode.fromInt(err.code) ?: ErrorCode.NETWORK_ERROR
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    e.report()
                    when (err.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Rewritten only after errCode is chosen, because the when above compares the raw
                // value. Null becomes "" and "x" becomes "x: ".
                err.error = if (err.error == null) "" else "${err.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errCode.name,
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                // A sibling catch does not intercept this, so the mapped code reaches the caller
                // instead of NETWORK_ERROR.
                throw PaymentException(errCode, err.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // This sits outside the try, so a success envelope with null data throws
            // NullPointerException rather than PaymentException.
            return res.data!!
        }

        /**
         * This is the same flow without form parameters, sent with client.post. Only the headers
         * or body set by block are sent.
         */
        suspend inline fun <reified T : Any> post(
            path: CONFIG.URLPath,
            crossinline block: HttpRequestBuilder.() -> Unit = {}
        ): T {
            val trackKey = path.getEncodedPath()
            TapPaymentTechnologyTrack.startNetWorkPerformance(trackKey)
            var resultCode = -1
            val response = try {
                client.post(
                    urlString = path.getEncodedPath(),
                    block = block
                )
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    0,
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val res = try {
                resultCode = response.status.value
                response.body<RESPONSE.SUCCESS<T>>().let {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        trackKey,
                        response.readBytes().size.toLong(),
                        resultCode
                    )
                    it
                }
            } catch (e: JsonConvertException) {
                e.report()
                val err = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
                val errCode = try {
                    when (err.error) {
                        "business_code_error" -> ErrorCode.fromInt(err.code) ?: ErrorCode.NETWORK_ERROR
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    e.report()
                    when (err.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Rewritten only after errCode is chosen, because the when above compares the raw
                // value.
                err.error = if (err.error == null) "" else "${err.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errCode.name,
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                throw PaymentException(errCode, err.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null data field here throws NullPointerException rather than PaymentException.
            return res.data!!
        }
    }
}
