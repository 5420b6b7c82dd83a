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
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

internal open class PaymentNet {
    class CONFIG {
        companion object {
            const val SITE_URL = "https://pay.tapapis.com"
        }

        open class URLPath(vararg pathSegments: String) {
            private var parent: URLPath? = null
            /**
             * Slashes are trimmed so that joining never doubles them: "/api/pay/order/v2" is
             * stored as "api/pay/order/v2" and gets one leading slash back in encodedPath.
             */
            private val segment: String = pathSegments.joinToString("/").trim('/')

            /**
             * The parent is assigned only after the primary constructor runs. This works because
             * encodedPath is lazy and reads parent on first access.
             */
            constructor(parent: URLPath, vararg path: String) : this(path.joinToString("/")) {
                this.parent = parent
            }

            // Parent path followed by this segment; an empty segment adds nothing
            val encodedPath by lazy {
                "${parent?.encodedPath ?: ""}${if (segment.isEmpty()) "" else "/$segment"}"
            }
        }

        object PAYMENTV2: URLPath("/api/pay/order/v2")
        object GET_PARAMS : URLPath(PAYMENTV2, "get-params")
        object CHECKOUT : URLPath(PAYMENTV2, "checkout")

        /**
         * This object adds no segment, so its path equals PAYMENTV2's and CREATE resolves to
         * "/api/pay/order/v2/create-order".
         */
        object ORDERSV2 : URLPath(PAYMENTV2) {
            object CREATE : URLPath(ORDERSV2, "create-order")
            object PAY : URLPath(ORDERSV2, "pay-order")
            object AUTHORIZE : URLPath(ORDERSV2, "authorize")
            object FINISH : URLPath(ORDERSV2, "finish-order")
            object GET : URLPath(ORDERSV2, "get-order")
            object QUERY_UNFINISHED : URLPath(ORDERSV2, "get-unfinished-order")
            object CLOSE : URLPath(ORDERSV2, "close-order")
        }

        object PRODUCTS : URLPath(PAYMENTV2) {
            object QUERY : URLPath(PRODUCTS, "get-products")
        }

        object REGIONS : URLPath(PAYMENTV2) {
            object UPDATE : URLPath(REGIONS, "update-region")
            object LIST : URLPath(REGIONS, "list-regions")
        }
    }

    companion object {
        const val TAG = "PaymentNet"
        @OptIn(ExperimentalSerializationApi::class)
        var client: HttpClient = HttpClient(OkHttp) {
            // Non-2xx statuses do not throw here. Every response goes through body parsing, which
            // tells success from failure by JSON shape.
            expectSuccess = false

            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    isLenient = true
                    allowSpecialFloatingPointValues = true
                })
            }

            defaultRequest {
                url(CONFIG.SITE_URL)
            }
        }

        @OptIn(ExperimentalSerializationApi::class)
        private suspend inline fun <reified PT, reified T> get(
            path: CONFIG.URLPath,
            o: PT,
            block: HttpRequestBuilder.() -> Unit = { },
        ): T {
            var code: Int = -1
            val internalServerError = "Unknown Exception"

            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            val response: HttpResponse = try {
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(
                        Properties.encodeToStringMap(o).map {
                            // Nested properties arrive as dotted keys and are sent with
                            // underscores, so "a.b" becomes "a_b", each with a single value.
                            it.key.replace(
                                ".",
                                "_"
                            ) to listOf(it.value)
                        }.toMap()
                    ),
                    encodeInQuery = true,
                    block = block
                )
            } catch (e: Throwable) {
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    0L,
                    code
                )
                // No response exists at this point, so the track gets size 0 and status code -1.
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: internalServerError)
            }
            val res = try {
                code = response.status.value
                // A body that does not fit the success shape raises JsonConvertException and is
                // then parsed as a failure.
                val success = response.body<RESPONSE.SUCCESS<T>>()
                val bytes = response.readBytes()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    path.encodedPath,
                    bytes.size.toLong(),
                    code
                )
                success
            } catch (e: JsonConvertException) {
                report(e)
                var error: ERROR
                try {
                    error = response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    error = ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    error = ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: internalServerError
                    }
                }
                val errorCode = try {
                    // A business code that ErrorCode.fromInt does not know falls back to
                    // NETWORK_ERROR.
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code)
                            ?: ErrorCode.NETWORK_ERROR

                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // If the mapping throws IllegalArgumentException, it is redone without the
                    // business-code branch.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    code
                )
                // This is thrown from a catch clause, so the Throwable handler below never
                // intercepts it.
                throw PaymentException(errorCode, error.message)
            } catch (e: Throwable) {
                // Any other failure while reading the response is tracked as a network error with
                // the status code already received.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    code
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: internalServerError)
            }
            // A success body whose data is null throws NullPointerException here.
            return res.data!!
        }
    }
}
