package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {

    /**
     * Order v2 endpoints: sends the finish and get requests and maps their
     * responses and failures to results or [PaymentException]s.
     */
    object ordersV2 {

        /**
         * Finish sends its fields in a form-encoded body, because encodeInQuery is false.
         */
        private val postFormBlock: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.FormUrlEncoded)
        }

        /**
         * Get also asks for a JSON reply, and its fields go in the URL query, because
         * encodeInQuery is true.
         */
        private val postFormBlockGet: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.FormUrlEncoded)
            headers["Accept"] = "application/json"
        }

        suspend inline fun finish(
            id: String, orderToken: String, purchaseToken: String,
        ): ORDERS.FINISH.RESPONSE = finishForInline(id, orderToken, purchaseToken)

        @PublishedApi
        internal suspend fun finishForInline(
            id: String, orderToken: String, purchaseToken: String,
        ): ORDERS.FINISH.RESPONSE {
            val url: CONFIG.URLPath = CONFIG.ORDERSV2.FINISH
            val req = ORDERS.FINISH.REQUEST().also {
                it.id = id
                it.orderToken = orderToken
                it.purchaseToken = purchaseToken
            }
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
            // Stays -1 if submitForm throws, because no status was read before the failure.
            var statusCode = -1
            val response = try {
                // Form keys use "_" where the serialized property path has "."
                val parameters = parametersOf(
                    Properties.encodeToStringMap(req).map { (key, value) ->
                        key.replace(".", "_") to listOf(value)
                    }.toMap()
                )
                getClient().submitForm(url.encodedPath, parameters,
                    encodeInQuery = false, block = postFormBlock)
            } catch (e: Throwable) {
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // The body is decoded as the success envelope first. Only a JsonConvertException moves
            // on to decoding it as RESPONSE.FAILED.
            val result = try {
                statusCode = response.status.value
                val success = response.body<RESPONSE.SUCCESS<ORDERS.FINISH.RESPONSE>>()

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )

                success
            } catch (e: JsonConvertException) {
                report(e)

                // A failure body that cannot be decoded still yields an ERROR, so the caller
                // always gets a PaymentException rather than a raw serialization error.
                val error = try {
                    response.body<RESPONSE.FAILED>().data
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

                val errCode = try {
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "business_code_error" -> ErrorCode.fromInt(error.code)
                            ?: ErrorCode.NETWORK_ERROR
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
                error.error = if (error.error == null) "" else error.error.plus(": ")

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errCode.name,
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )

                throw PaymentException(errCode, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // A success envelope with null data throws NullPointerException here, outside the
            // mapping to PaymentException.
            return result.data!!
        }

        suspend inline fun get(
            id: String,
        ): ORDERS.GET.RESPONSE = getForInline(id)

        /**
         * Same delegation as finishForInline, so that the inline get() can call it.
         */
        @PublishedApi
        internal suspend fun getForInline(
            id: String,
        ): ORDERS.GET.RESPONSE {
            val url: CONFIG.URLPath = CONFIG.ORDERSV2.GET
            val req = ORDERS.GET.REQUEST().also {
                it.id = id
            }
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
            // Remains -1 when the request itself fails.
            var statusCode = -1
            val response = try {
                // Form keys use "_" where the serialized property path has "."
                val parameters = parametersOf(
                    Properties.encodeToStringMap(req).map { (key, value) ->
                        key.replace(".", "_") to listOf(value)
                    }.toMap()
                )
                getClient().submitForm(url.encodedPath, parameters,
                    encodeInQuery = true, block = postFormBlockGet)
            } catch (e: Throwable) {
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    type = "NETWORK_ERROR",
                    url = url.encodedPath,
                    sizeKB = 0L,
                    statusCode = statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val result = try {
                statusCode = response.status.value
                val success = response.body<RESPONSE.SUCCESS<ORDERS.GET.RESPONSE>>()

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )

                success
            } catch (e: JsonConvertException) {
                report(e)

                // Same fallback as in finish: an undecodable failure body still becomes an ERROR
                // value.
                val error = try {
                    response.body<RESPONSE.FAILED>().data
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

                val errCode = try {
                    when (error.error) {
                        "access_denied" -> {
                            ErrorCode.NOT_LOGIN
                        }
                        "invalid_time" -> {
                            ErrorCode.TIME_NOT_SYNC
                        }
                        "business_code_error" -> {
                            ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        }
                        else -> {
                            ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    report(e)
                    when (error.error) {
                        "access_denied" -> {
                            ErrorCode.NOT_LOGIN
                        }
                        "invalid_time" -> {
                            ErrorCode.TIME_NOT_SYNC
                        }
                        else -> {
                            ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                }
                error.error = if (error.error == null) "" else error.error.plus(": ")

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errCode.name,
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )

                throw PaymentException(errCode, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // Null data on success throws NullPointerException instead of a PaymentException.
            return result.data!!
        }
    }
}
