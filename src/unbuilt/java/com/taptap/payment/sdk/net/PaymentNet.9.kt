package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class PaymentNet {

    // //////////////////////////////////////////////////////////////////////////////////////////
    // COMPANION
    // //////////////////////////////////////////////////////////////////////////////////////////

    companion object {

        /**
         * Replaceable at runtime. It must stay public because the public inline functions below
         * reference it directly.
         */
        var client: HttpClient = HttpClient(OkHttp) {

            // Non-2xx responses do not throw here. The body alone decides success or failure, so
            // server error payloads still reach the FAILED parsing below.
            expectSuccess = false

            // JSON Serialization
            install(ContentNegotiation) {
                json(Json {
                    // Fields the server adds later are skipped instead of failing the SUCCESS
                    // parse and being reported as a server error.
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                })
            }

            // Request Headers
            install(DefaultRequest) {
                header("Accept", "application/json")
            }
        }

        /**
         * Reified because body() needs the concrete RESPONSE.SUCCESS<T> type at runtime. The block
         * is noinline because it is passed on to client.put.
         */
        suspend inline fun <reified T> put(
            path: CONFIG.URLPath,
            noinline block: HttpRequestBuilder.() -> Unit
        ): T {
            val url = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(url)
            // Stays -1 when the request itself fails, so those results are tracked with status -1
            // and size 0.
            var statusCode = -1
            val response: HttpResponse = try {
                client.put(path.encodedPath, block)
            } catch (e: Throwable) {
                e.report()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // Each path below sends exactly one performance result before returning or throwing,
            // pairing it with startNetWorkPerformance.
            val data: RESPONSE.SUCCESS<T> = try {
                statusCode = response.status.value
                val result: RESPONSE.SUCCESS<T> = response.body()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    url,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                result
            } catch (serializationException: JsonConvertException) {
                serializationException.report()
                val error = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (serializationException: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
                val errorCodeInner =
                    try {
                        // "business_code_error" uses the numeric code, falling back to
                        // NETWORK_ERROR when fromInt finds no match. A missing or unrecognised
                        // error string maps to INTERNAL_SERVER_ERROR.
                        when (error.error) {
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "business_code_error" -> ErrorCode.fromInt(error.code)
                                ?: ErrorCode.NETWORK_ERROR
                            null -> ErrorCode.INTERNAL_SERVER_ERROR
                            else -> {
                                ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        e.report()
                        // Same mapping without the numeric lookup. A "business_code_error" that
                        // reaches here becomes INTERNAL_SERVER_ERROR.
                        when (error.error) {
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                // The error code has already been mapped from the raw string, so the ": " suffix
                // cannot affect the when above.
                error.error = error.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCodeInner.name,
                    url,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                // Catch clauses are siblings, so this PaymentException reaches the caller. The
                // Throwable clause below does not rewrap it as NETWORK_ERROR.
                throw PaymentException(errorCodeInner, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // Outside the try, so a success envelope with null data fails with a
            // NullPointerException rather than a PaymentException.
            return data.data!!
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // CLASS
    // //////////////////////////////////////////////////////////////////////////////////////////

    class products {
        @Suppress("unused")
        companion object {
            @OptIn(ExperimentalSerializationApi::class)
            suspend inline fun query(
                ids: Array<String>,
                clientId: String?
            ): PRODUCT_DETAIL.QUERY.RESPONSE {
                val path = CONFIG.PRODUCTS.QUERY

                val request = PRODUCT_DETAIL.QUERY.REQUEST().apply {
                    this.ids = ids.toList()

                    // A null or empty clientId leaves the request's own default in place.
                    if (!clientId.isNullOrEmpty()) {
                        this.clientId = clientId
                    }

                    // The open user id is only sent for a logged-in user with a non-empty openId.
                    TapSDKManager.loginUser?.openId?.let {
                        if (it.isNotEmpty()) {
                            this.openUserId = it
                        }
                    }
                }

                val url = path.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(url)
                var statusCode = -1
                val response: HttpResponse = try {
                    // The request is sent as query parameters; nested property keys use "_" instead of "."
                    val parameters = Properties.encodeToStringMap(request)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()
                    // With encodeInQuery set to true, submitForm issues a GET with the parameters
                    // in the URL rather than a form body.
                    PaymentNet.client.submitForm(path.encodedPath, parametersOf(parameters), true) {}
                } catch (e: Throwable) {
                    e.report()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        url,
                        0L,
                        statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                // Same envelope handling as put: the SUCCESS parse first, then FAILED, then
                // error-code mapping. One tracking result is sent on every path.
                val data: RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE> = try {
                    statusCode = response.status.value
                    val result: RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE> = response.body()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        url,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    result
                } catch (serializationException: JsonConvertException) {
                    serializationException.report()
                    val error = try {
                        response.body<RESPONSE.FAILED>().data
                    } catch (serializationException: JsonConvertException) {
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (e: Throwable) {
                        e.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = e.message ?: "Unknown Exception"
                        }
                    }
                    val errorCodeInner =
                        try {
                            when (error.error) {
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "business_code_error" -> ErrorCode.fromInt(error.code)
                                    ?: ErrorCode.NETWORK_ERROR
                                null -> ErrorCode.INTERNAL_SERVER_ERROR
                                else -> {
                                    ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            }
                        } catch (e: IllegalArgumentException) {
                            e.report()
                            when (error.error) {
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    error.error = error.error?.let { "$it: " } ?: ""
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        errorCodeInner.name,
                        url,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    // Thrown from a catch clause, so the sibling Throwable clause does not convert
                    // it to NETWORK_ERROR.
                    throw PaymentException(errorCodeInner, error.message)
                } catch (e: Throwable) {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        url,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                // A null data field in a successful envelope throws a NullPointerException here,
                // outside the wrapped section.
                return data.data!!
            }
        }
    }
}
