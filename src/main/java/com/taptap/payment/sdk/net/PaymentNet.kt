/*
 * Sends the payment API's requests through Ktor and returns the decoded result of each. Most
 * functions build a request bean, flatten it with kotlinx Properties into form fields whose dotted
 * keys become underscored, and send it as a GET query string or as a POST form body. Each reply is
 * first decoded as RESPONSE.SUCCESS of the expected type. When that decoding fails, the same reply
 * is decoded as RESPONSE.FAILED, its error identifier is mapped onto an ErrorCode and a
 * PaymentException is thrown; transport failures and other throwables become NETWORK_ERROR. Apart
 * from confirmPaidByPost, each function that sends a request itself opens a
 * TapPaymentTechnologyTrack timing record keyed by the endpoint path and closes it with the
 * outcome. Endpoints come from CONFIG.URLPath objects resolved against the shared client's base
 * URL, and the order-creation and authorize calls retry with doubling waits.
 */
package com.taptap.payment.sdk.net

import android.text.TextUtils
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.CHECKOUT
import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.GET_PARAMS
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.net.bean.REGIONS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import kotlinx.serialization.serializer

/**
 * Has no instance state. The request functions live in its companion and in the nested products,
 * productsInline, regions and ordersV2 holders, and all of them send through the companion's
 * client, so any change to that client's configuration affects every endpoint below.
 */
@OptIn(ExperimentalSerializationApi::class)
@Suppress("BlockingMethodInNonBlockingContext")
internal open class PaymentNet {
    /**
     * Groups the base URL and the tree of endpoint paths. Each nested object names one endpoint by
     * chaining its own segment onto a parent, so changing a parent's segment moves every child
     * beneath it.
     */
    class CONFIG {
        companion object {
            const val SITE_URL = "https://pay.tapapis.com"

            /** SITE_URL, or the TapTap base URL setting (TapTapKit.baseUrl) when it is set. */
            val siteUrl: String
                get() = com.taptap.sdk.kit.internal.TapTapKit.baseUrl ?: SITE_URL
        }

        /**
         * Joins the vararg parts with '/' and strips '/' from both ends, so
         * URLPath("/api/pay/order/v2") keeps the segment "api/pay/order/v2" and gets the
         * encodedPath "/api/pay/order/v2". The class is open so that each endpoint object below
         * can subclass it.
         */
        open class URLPath(vararg pathSegments: String) {
            /**
             * Set only by the secondary constructor, after the primary constructor has finished;
             * it stays null for a root path such as PAYMENTV2.
             */
            private var parent: URLPath? = null
            /**
             * Example: the parts ("x", "y") give "x/y", while passing no parts gives "", which
             * makes encodedPath identical to the parent's encodedPath.
             */
            private val segment: String = pathSegments.joinToString("/").trim('/')

            /**
             * Hands the joined path to the primary constructor and only afterwards stores parent.
             * encodedPath is lazy, so it reads parent on first use, after this assignment; an
             * eager initializer would run inside the primary constructor and would see parent as
             * null.
             */
            constructor(parent: URLPath, vararg path: String) : this(path.joinToString("/")) {
                this.parent = parent
            }

            // Parent path followed by this segment; an empty segment adds nothing
            val encodedPath: String by lazy {
                "${parent?.encodedPath ?: ""}${if (segment.isEmpty()) "" else "/$segment"}"
            }
        }

        /**
         * Root of every endpoint below; all children inherit the prefix "/api/pay/order/v2".
         */
        object PAYMENTV2: URLPath("/api/pay/order/v2")
        /**
         * Resolves to "/api/pay/order/v2/get-params".
         */
        object GET_PARAMS : URLPath(PAYMENTV2, "get-params")
        /**
         * Resolves to "/api/pay/order/v2/checkout"; both checkout overloads send to it.
         */
        object CHECKOUT : URLPath(PAYMENTV2, "checkout")

        /**
         * Built with no segment, so it adds nothing to the path: its encodedPath equals
         * PAYMENTV2's, and CREATE below resolves to "/api/pay/order/v2/create-order".
         */
        object ORDERSV2 : URLPath(PAYMENTV2) {
            object CREATE : URLPath(ORDERSV2, "create-order")
            object PAY : URLPath(ORDERSV2, "pay-order")
            object AUTHORIZE : URLPath(ORDERSV2, "authorize")
            object FINISH : URLPath(ORDERSV2, "finish-order")
            /**
             * Resolves to "/api/pay/order/v2/get-order"; getForInline and getOrder both send to
             * it.
             */
            object GET : URLPath(ORDERSV2, "get-order") {
                /**
                 * Adds no segment of its own, so PAID resolves to
                 * "/api/pay/order/v2/get-order/paid", the path used by confirmPaidByPost.
                 */
                object V2 : URLPath(GET) {
                    object PAID : URLPath(V2, "paid")
                }
            }
            object QUERY_UNFINISHED : URLPath(ORDERSV2, "get-unfinished-order")
            object CLOSE : URLPath(ORDERSV2, "close-order")
        }

        /**
         * Adds no segment, so QUERY resolves to "/api/pay/order/v2/get-products".
         */
        object PRODUCTS : URLPath(PAYMENTV2) {
            object QUERY : URLPath(PRODUCTS, "get-products")
        }

        /**
         * Adds no segment, so UPDATE and LIST resolve directly under "/api/pay/order/v2".
         */
        object REGIONS : URLPath(PAYMENTV2) {
            object UPDATE : URLPath(REGIONS, "update-region")
            object LIST : URLPath(REGIONS, "list-regions")
        }
    }

    /**
     * Holds the shared clients and the generic request helpers. The inline helpers have reified
     * type parameters so that the concrete success type reaches Ktor's body call, which needs that
     * type to choose a serializer.
     */
    companion object {
        const val TAG = "PaymentNet"
        @OptIn(ExperimentalSerializationApi::class)
        var client: HttpClient = HttpClient(OkHttp) {
            PaymentNetClientConfig(this)
            // With expectSuccess = false Ktor does not throw on non-2xx statuses and returns the
            // reply, so error bodies reach the RESPONSE.FAILED decoding below instead of surfacing
            // from the send call, where they would be reported as NETWORK_ERROR.
            expectSuccess = false

            install(ContentNegotiation) {
                // ignoreUnknownKeys lets replies carry fields the bean classes do not declare,
                // isLenient accepts loosely quoted JSON, allowSpecialFloatingPointValues accepts
                // NaN and Infinity, and encodeDefaults writes default-valued properties when a
                // body is encoded as JSON.
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    isLenient = true
                    allowSpecialFloatingPointValues = true
                })
            }

            // Each relative encodedPath passed to this client is resolved against CONFIG.siteUrl,
            // so the endpoint objects carry only paths and never a host.
            defaultRequest {
                url(CONFIG.siteUrl)
            }
        }

        /** The User-Agent of the pay API requests. */
        fun getUserAgentForNet(): String =
            "TapPayment/4.0.18 (Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL})"

        /**
         * Sends o as the query string of a GET and returns the data of the success envelope.
         * Steps: open timing, send, then decode the reply as RESPONSE.SUCCESS<T>; a
         * JsonConvertException there means the body has another shape, so it is decoded again as
         * RESPONSE.FAILED and mapped to an ErrorCode. The other request functions repeat this
         * sequence with different request shapes.
         */
        @OptIn(ExperimentalSerializationApi::class)
        private suspend inline fun <reified PT, reified T> get(
            path: CONFIG.URLPath,
            o: PT,
            noinline block: HttpRequestBuilder.() -> Unit = { },
        ): T {
            // Stays -1 when no response arrived, which is the status the transport-failure report
            // sends.
            var code: Int = -1
            // Fallback text for throwables whose message is null.
            val internalServerError = "Unknown Exception"

            // Opens the timing record keyed by the path; every exit below closes it with
            // sendNetWorkPerformanceResult under the same key.
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            val response: HttpResponse = try {
                // With encodeInQuery = true, Ktor's submitForm issues a GET and appends the
                // parameters to the URL instead of writing a form body. The Properties encoding
                // runs inside this try, so a failure to serialize o is also reported as
                // NETWORK_ERROR.
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(
                        Properties.encodeToStringMap(o).map {
                            // Properties flattens nested values into dotted keys, for example a
                            // field price with a member amount becomes "price.amount" and list
                            // elements get index keys such as "ids.0"; these are sent as
                            // "price_amount" and "ids_0". Each value is wrapped in a one-element
                            // list, the shape parametersOf takes.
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
                // No response exists at this point, so the outcome is recorded with size 0 and the
                // initial code -1 before the throwable is rethrown as a NETWORK_ERROR
                // PaymentException.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    0L,
                    code
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: internalServerError)
            }
            val res = try {
                // Read before decoding so that every later report, success or failure, carries the
                // real HTTP status.
                code = response.status.value
                // Succeeds only if the body has the success-envelope shape for T; any mismatch
                // throws JsonConvertException and switches to the failure handling below.
                val success = response.body<RESPONSE.SUCCESS<T>>()
                // The reported size is the byte length of the body read from the response after
                // decoding.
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
                    // Second decode of the same response, this time as the failure envelope; its
                    // data holds the server's error fields.
                    error = response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // The body matches neither envelope, so a synthetic ERROR is built; the caller
                    // still receives a PaymentException rather than a parse exception. Its error
                    // field is not set here and keeps the ERROR default.
                    error = ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    // Any other failure while reading the failure body yields message "UNKNOWN"
                    // with the throwable's message, or the fallback text, as description.
                    report(e)
                    error = ERROR().apply {
                        message = "UNKNOWN"
                        description = e.message ?: internalServerError
                    }
                }
                val errorCode = try {
                    // Maps the server's error identifier: "business_code_error" takes
                    // ErrorCode.fromInt of the numeric code, falling back to NETWORK_ERROR when
                    // that returns null; "invalid_time" gives TIME_NOT_SYNC; "access_denied" gives
                    // NOT_LOGIN; anything else, null included, gives INTERNAL_SERVER_ERROR.
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code)
                            ?: ErrorCode.NETWORK_ERROR

                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Taken when the mapping throws IllegalArgumentException. The fallback repeats
                    // the mapping without the business-code case, so such a "business_code_error"
                    // reply ends as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Applied after the mapping, so the when above still sees the raw identifier:
                // "invalid_time" becomes "invalid_time: " and null becomes "".
                error.error = if (error.error == null) "" else "${error.error}: "
                // The failure report carries the ErrorCode name as its reason, for example
                // "NOT_LOGIN", together with the status and body size.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    code
                )
                // The caller receives the mapped code together with the server's message text.
                throw PaymentException(errorCode, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    code
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: internalServerError)
            }
            // A success envelope whose data is null makes !! throw NullPointerException here,
            // outside the try, so that exception reaches the caller without being mapped.
            return res.data!!
        }


        /**
         * Same flow as the private get, but submitForm is called with encodeInQuery = false, so
         * the fields travel as a URL-encoded POST body. function runs inside submitForm's request
         * block, where it can add headers or other request settings.
         */
        @kotlin.ExperimentalStdlibApi
        suspend inline fun <reified PT : Any, reified T : Any> postForm(
            path: CONFIG.URLPath,
            body: PT,
            noinline function: HttpRequestBuilder.() -> Unit = {},
        ): T {
            // Fallback text for throwables whose message is null.
            val unknownException = "Unknown Exception"
            // Holds the encoded path and is the key for every timing report in this function.
            val method = path.encodedPath

            TapPaymentTechnologyTrack.startNetWorkPerformance(method)

            val defaultStatusCode = -1
            // Stays -1 until a response arrives, so the transport-failure report sends -1.
            var statusCode = defaultStatusCode
            val httpResponse = try {
                client.submitForm(
                    url = path.encodedPath,
                    // Nested property keys are joined with '.', the form expects '_'
                    formParameters = Properties.encodeToStringMap(body)
                        .let { map ->
                            map.map {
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
                // The request itself failed, so after the zero-size report the throwable becomes a
                // NETWORK_ERROR PaymentException.
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: unknownException
                )
            }

            val success = try {
                // Read before decoding so that every later report carries the real status.
                statusCode = httpResponse.status.value
                // The success report runs in also, only after decoding has succeeded; a mismatch
                // skips it and the JsonConvertException branch reports a failure instead.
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
                // Second decode of the same response as the failure envelope; a mismatch there
                // yields a synthetic ERROR instead.
                val errorResponse = try {
                    (httpResponse.body<RESPONSE.FAILED>().data)
                } catch (e: JsonConvertException) {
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
                    // Same identifier-to-ErrorCode mapping as in the private get; the cases appear
                    // in another order, but each string matches exactly one branch.
                    when (errorResponse.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(errorResponse.code)
                            ?: ErrorCode.NETWORK_ERROR

                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    e.report()
                    // Fallback for an IllegalArgumentException during the mapping; it has no
                    // business-code case, so such replies end as INTERNAL_SERVER_ERROR.
                    when (errorResponse.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "access_denied" becomes "access_denied: " and null becomes "", applied
                // after the mapping so it sees the raw identifier.
                errorResponse.error = errorResponse.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    method,
                    httpResponse.readBytes().size.toLong(),
                    statusCode
                )
                // Not caught by the catch (Throwable) that follows, since that clause belongs to
                // the same try as this branch.
                throw PaymentException(errorCode, errorResponse.message)
            } catch (e: Throwable) {
                // Any other throwable while decoding the success envelope is recorded and rethrown
                // as NETWORK_ERROR.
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
            // A null data field makes !! throw NullPointerException to the caller, outside the
            // mapping above.
            return success.data!!
        }

        /**
         * Sends id as openId together with quantity to the checkout path as query parameters of a
         * GET. Here a decode mismatch does not throw from the catch: it turns data into null, and
         * the failure envelope is parsed and mapped after the try.
         */
        suspend fun checkout(id: String, quantity: Int): CHECKOUTV2.RESPONSE {
            val path = CONFIG.CHECKOUT
            val requestBody = CHECKOUT.REQUEST().apply {
                openId = id
                this.quantity = quantity
            }

            // Opens the timing record; every exit below closes it with the checkout path as key.
            TapPaymentTechnologyTrack.startNetWorkPerformance(
                path.encodedPath
            )

            // Stays -1 when the request fails before a response exists.
            var statusCode = -1
            val response: HttpResponse = try {
                // encodeInQuery = true sends a GET with the flattened fields in the URL; the empty
                // block adds no headers.
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(
                        // Nested property names are sent with '_' in place of '.'
                        Properties.encodeToStringMap(
                            requestBody
                        ).entries.map { entry ->
                            entry.key.replace(".", "_") to listOf(entry.value)
                        }.toMap()
                    ),
                    encodeInQuery = true,
                    block = {}
                )
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the failure is recorded with size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path.encodedPath,
                    0,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val data = try {
                // Read first so that all later reports carry the HTTP status.
                statusCode = response.status.value
                // Decodes the success envelope; the success report runs only once that has worked.
                response.body<RESPONSE.SUCCESS<CHECKOUTV2.RESPONSE>>().also {
                    val byteSize = response.readBytes().size.toLong()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true, "", path.encodedPath, byteSize, statusCode
                    )
                }
            } catch (e: JsonConvertException) {
                // A body that is not a success envelope is only reported here; returning null
                // sends control to the failure parsing after the try.
                report(e)
                null
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                val byteSize = response.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, ErrorCode.NETWORK_ERROR.name, path.encodedPath, byteSize, statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            data?.let {
                // A decoded envelope returns its payload; a null payload makes !! throw
                // NullPointerException.
                return it.data!!
            }

            // runCatching captures any throwable from the failure decode. The when then separates
            // a schema mismatch, which yields the "INTERNAL_SERVER_ERROR" placeholder without
            // reporting, from any other error, which is reported and yields "UNKNOWN".
            val error = runCatching {
                response.body<RESPONSE.FAILED>().data
            }.getOrElse {
                when (it) {
                    is JsonConvertException -> ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }

                    else -> {
                        report(it)
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = it.message ?: "Unknown Exception"
                        }
                    }
                }
            }

            val errorCode = try {
                // Same identifier mapping as the other helpers: NOT_LOGIN, TIME_NOT_SYNC, the
                // fromInt lookup with NETWORK_ERROR as fallback, or INTERNAL_SERVER_ERROR.
                when (error.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR

                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (e: IllegalArgumentException) {
                // Fallback when the mapping throws IllegalArgumentException; without the
                // business-code case such replies end as INTERNAL_SERVER_ERROR.
                report(e)
                when (error.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // Concatenation form of the prefix rule: "invalid_time" becomes "invalid_time: " and
            // null becomes "".
            error.error = if (error.error == null) "" else error.error + ": "

            // The body is read again only to measure its size for the failure report.
            val byteSize = response.readBytes().size.toLong()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, errorCode.name, path.encodedPath, byteSize, statusCode
            )

            // The caller gets the mapped code and the message from the failure body or the
            // placeholder.
            throw PaymentException(
                errorCode,
                error.message
            )
        }


        /**
         * Sends the checkout form for the order [id], reports request timing to the
         * tracker and turns failed replies into a [PaymentException].
         */
        @OptIn(ExperimentalSerializationApi::class)
        suspend fun checkout(
            id: String
        ): CHECKOUTV2.RESPONSE {
            // Sends to the same checkout path as the two-argument overload.
            val path: CONFIG.URLPath = CONFIG.CHECKOUT
            val request = CHECKOUT.REQUEST()
            // Only order is set, so the id goes out as the order field, whereas the two-argument
            // overload sends its id as openId.
            request.order = id
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            var code = -1
            // Properties.Default is the companion instance that the unqualified Properties calls
            // elsewhere in this file use.
            val response = try {
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(Properties.Default.encodeToStringMap(request).map {
                        it.key.replace(".", "_") to listOf(it.value)
                    }.toMap()),
                    encodeInQuery = true
                ) {
                    // Adds explicit headers: a form-urlencoded content type, a JSON Accept header
                    // and the User-Agent built by getUserAgentForNet.
                    contentType(ContentType.Application.FormUrlEncoded)
                    header(HttpHeaders.Accept, "application/json")
                    header(HttpHeaders.UserAgent, getUserAgentForNet())
                }
            } catch (e: Throwable) {
                report(e)
                // The request failed before any response, so the report carries size 0 and code
                // -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", path.encodedPath, 0, code)
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                )
            }

            // Read before decoding so that every later report carries the status.
            code = response.status.value
            val success = try {
                // The success report runs only after this decode has worked.
                val result = response.body<RESPONSE.SUCCESS<CHECKOUTV2.RESPONSE>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", path.encodedPath, response.readBytes().size.toLong(), code)
                result
            } catch (e: JsonConvertException) {
                // A mismatch is only reported; the null result sends control to the failure
                // parsing below.
                report(e)
                null
            } catch (e: Throwable) {
                // Any other throwable is recorded with the body size and rethrown as
                // NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", path.encodedPath, response.readBytes().size.toLong(), code)
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                )
            }
            if (success != null) {
                // A null data field makes !! throw NullPointerException to the caller.
                return success.data!!
            }

            // The success body could not be parsed; read the reply as a failure instead.
            val data = try {
                response.body<RESPONSE.FAILED>().data
            } catch (e: JsonConvertException) {
                // The body matches neither envelope, so a placeholder ERROR stands in for it.
                ERROR().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                report(e)
                // message ends as the throwable's message, or "Unknown Exception" when that is
                // null, because the second assignment replaces the first.
                ERROR().apply {
                    message = "UNKNOWN"
                    message = e.message ?: "Unknown Exception"
                }
            }
            val errorCode = try {
                when (data.error) {
                    // null is matched explicitly but gives the same INTERNAL_SERVER_ERROR as the
                    // else branch.
                    null -> ErrorCode.INTERNAL_SERVER_ERROR

                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                    "access_denied" -> ErrorCode.NOT_LOGIN

                    "business_code_error" -> {
                        // fromInt returning null means the numeric code has no ErrorCode, so
                        // NETWORK_ERROR is used.
                        ErrorCode.fromInt(data.code) ?: ErrorCode.NETWORK_ERROR
                    }

                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (e: IllegalArgumentException) {
                // Fallback when the mapping throws IllegalArgumentException; without the
                // business-code case such replies end as INTERNAL_SERVER_ERROR.
                report(e)
                when (data.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN

                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }

            // Applied after the mapping: "access_denied" becomes "access_denied: " and null
            // becomes "".
            data.error = if (data.error == null) "" else data.error + ": "
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, errorCode.name, path.encodedPath, response.readBytes().size.toLong(), code)
            // The caller gets the mapped code and the failure body's message.
            throw PaymentException(errorCode, data.message)
        }

        /**
         * Wraps a request built by the caller: block performs the call and returns the
         * HttpResponse, while path serves only as the timing key. Because block is an inline
         * lambda of a suspend inline function, it can call suspending Ktor functions directly.
         * Decoding and error mapping then follow the private get.
         */
        suspend inline fun <reified T> doRequest(path: String, block: () -> HttpResponse): T {
            TapPaymentTechnologyTrack.startNetWorkPerformance(path)
            var responseCode = -1
            val response = try {
                // Any throwable from block, including a failure to build the request, is treated
                // as a transport failure.
                block()
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the report carries size 0 and the initial code -1.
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
                // Read before decoding so every later report carries the status.
                responseCode = response.status.value
                // The declared type RESPONSE.SUCCESS<T> tells body() which serializer to use.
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
                // A mismatch with the success envelope; the PaymentException thrown at the end of
                // this branch skips the catch (Throwable) below.
                report(e)
                val error = try {
                    // Second decode of the same response as the failure envelope.
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR is used.
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        message = "UNKNOWN"
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val code = try {
                    // null is matched explicitly with the same INTERNAL_SERVER_ERROR result as the
                    // else branch; the other cases follow the shared mapping.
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
                    // Fallback when the mapping throws IllegalArgumentException; without the
                    // business-code case such replies end as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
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
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return rP.data!!
        }

        /**
         * Public counterpart of the private get: params go into the query string of a GET, and
         * block, which callers must pass, can add headers. The decoding and error mapping are the
         * same as there.
         */
        suspend inline fun <reified PT, reified T> getWithQuery(
            path: CONFIG.URLPath,
            params: PT,
            noinline block: HttpRequestBuilder.() -> Unit
        ): T {
            // Opens the timing record keyed by the encoded path.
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
                // No response exists, so the report carries size 0 and status -1.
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
                // Read before decoding so every later report carries the status.
                responseCode = response.status.value
                // A mismatch with the success envelope throws JsonConvertException and moves to
                // the failure parsing.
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
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val code = try {
                    // Shared mapping with an explicit null case that gives INTERNAL_SERVER_ERROR,
                    // like the else branch.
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
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "access_denied" becomes "access_denied: " and null becomes "".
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
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path.encodedPath,
                    response.readBytes().size.toLong(),
                    responseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return rP.data!!
        }



        /**
         * A second client with only JSON content negotiation at the library defaults. This file
         * gives it no base URL and no expectSuccess setting, so a request through it needs an
         * absolute URL. Its setter is private, so it cannot be reassigned from outside PaymentNet.
         */
        var plainClient: HttpClient = HttpClient(OkHttp) {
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
            // Computed once and used as the timing key for every report below.
            val encodedPath = path.encodedPath
            val tapPaymentTrack = TapPaymentTechnologyTrack
            tapPaymentTrack.startNetWorkPerformance(encodedPath)
            var httpCode = -1
            val response = try {
                // --------- make request
                client.prepareGet {
                    // block runs after the path is set, so it can add query parameters or headers
                    // to this request.
                    url(path.encodedPath)
                    block()
                }.execute()
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the report carries size 0 and code -1.
                tapPaymentTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, httpCode)
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val ok: RESPONSE.SUCCESS<T> = try {
                // --------- make judge
                // -------------- 反序列化成功，说明一定成功了
                httpCode = response.status.value
                // response.call.body decodes the same body as response.body; the success report
                // runs only after decoding has worked.
                response.call.body<RESPONSE.SUCCESS<T>>().also {
                    tapPaymentTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), httpCode)
                }
            } catch (e: JsonConvertException) {
                report(e)

                val errorMsg: ERROR = try {
                    // -------------- 失败了，要看一下到底为什么失败
                    response.call.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR is used.
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        message = "UNKNOWN"
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val errorCode: ErrorCode = try {
                    // Shared mapping: TIME_NOT_SYNC, NOT_LOGIN, the fromInt lookup with
                    // NETWORK_ERROR as fallback, otherwise INTERNAL_SERVER_ERROR.
                    when (errorMsg.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(errorMsg.code)
                            ?: ErrorCode.NETWORK_ERROR

                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (errorMsg.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Applied after the mapping: "invalid_time" becomes "invalid_time: " and null
                // becomes "".
                errorMsg.error = if (errorMsg.error == null) "" else "${errorMsg.error}: "
                tapPaymentTrack.sendNetWorkPerformanceResult(false, errorCode.name, encodedPath, response.readBytes().size.toLong(), httpCode)
                // Not caught by the catch (Throwable) below, because it is thrown from a sibling
                // catch clause.
                throw PaymentException(errorCode, message = errorMsg.message)
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                tapPaymentTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), httpCode)
                throw PaymentException(ErrorCode.NETWORK_ERROR, message = e.message ?: "Unknown Exception")
            }

            // A null payload makes !! throw NullPointerException to the caller.
            return ok.data!!
        }


        /**
         * Fetches the GET_PARAMS payload with a GET to the get-params path. Decoding and error
         * mapping follow the other helpers.
         */
        @OptIn(ExperimentalSerializationApi::class)
        suspend fun getProviderParams(): GET_PARAMS.RESPONSE {
            val path: CONFIG.URLPath = CONFIG.GET_PARAMS
            // Empty on purpose: encoding an empty map yields no entries, so the GET carries no
            // query parameters.
            val params = hashMapOf<String, String>()
            val encodedPath = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
            var statusCode = -1

            val response = try {
                // encodeInQuery = true with an empty block: a plain GET to the path with no extra
                // headers.
                client.submitForm(
                    url = path.encodedPath,
                    // Form keys use underscores in place of the dots produced by Properties
                    formParameters = parametersOf(
                        Properties.encodeToStringMap(params)
                            .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                            .toMap()
                    ),
                    encodeInQuery = true
                ) {}
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, "NETWORK_ERROR", encodedPath, 0L, statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val success = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value
                // The success report runs only after this decode has worked.
                val body = response.body<RESPONSE.SUCCESS<GET_PARAMS.RESPONSE>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true, "", encodedPath, response.readBytes().size.toLong(), statusCode
                )
                body
            } catch (e: JsonConvertException) {
                report(e)

                // The success body could not be parsed, so read the failure body instead
                val errorResponse: ERROR = try {
                    // Second decode of the same response as the failure envelope.
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR is used.
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (throwable: Throwable) {
                    report(throwable)
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = throwable.message ?: "Unknown Exception"
                    }
                }

                val errorCode = try {
                    // Shared mapping, with null listed separately but giving the same
                    // INTERNAL_SERVER_ERROR as the else branch.
                    when (errorResponse.error) {
                        "business_code_error" -> {
                            ErrorCode.fromInt(errorResponse.code) ?: ErrorCode.NETWORK_ERROR
                        }

                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (errorResponse.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // if/else form of the prefix rule: null becomes "" and "access_denied" becomes
                // "access_denied: ".
                if (errorResponse.error == null) {
                    errorResponse.error = ""
                } else {
                    errorResponse.error = "${errorResponse.error}: "
                }
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, errorCode.name, encodedPath, response.readBytes().size.toLong(), statusCode
                )
                throw PaymentException(errorCode, errorResponse.message)
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // A null payload makes !! throw NullPointerException to the caller.
            return success.data!!
        }


        /**
         * Posts [params] as a form; nested property keys use '_' instead of '.'.
         */
        suspend inline fun <reified PT : Any, reified T : Any> post(
            path: CONFIG.URLPath,
            params: PT,
            noinline block: HttpRequestBuilder.() -> Unit = {}
        ): T {
            // The encoded path is the key for every timing report in this function.
            val trackKey = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(trackKey)
            var resultCode = -1
            val response = try {
                // encodeInQuery is left at submitForm's default of false, so this is a POST with
                // the form in the body; block may add headers.
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(
                        Properties.Default.encodeToStringMap(params).map { (k, v) -> k.replace(".", "_") to listOf(v) }.toMap()
                    ),
                    block = block
                )
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and code -1.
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
                // Read before decoding so every later report carries the status.
                resultCode = response.status.value
                // let runs the success report only after decoding has worked and then passes the
                // envelope through.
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
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val errCode = try {
                    // Shared mapping: the fromInt lookup with NETWORK_ERROR as fallback,
                    // TIME_NOT_SYNC, NOT_LOGIN, otherwise INTERNAL_SERVER_ERROR.
                    when (err.error) {
                        "business_code_error" -> ErrorCode.fromInt(err.code) ?: ErrorCode.NETWORK_ERROR
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    e.report()
                    when (err.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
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
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return res.data!!
        }

        /**
         * POSTs to path without a body of its own: block must set any body and content type. The
         * reply is then decoded and mapped like in the other helpers.
         */
        suspend inline fun <reified T : Any> post(
            path: CONFIG.URLPath,
            noinline block: HttpRequestBuilder.() -> Unit = {}
        ): T {
            val trackKey = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(trackKey)
            var resultCode = -1
            val response = try {
                // client.post applies block to the request builder, so headers and body set there
                // go out with this request.
                client.post(
                    urlString = path.encodedPath,
                    block = block
                )
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and code -1.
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
                // Read before decoding so every later report carries the status.
                resultCode = response.status.value
                // let runs the success report only after decoding has worked.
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
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val errCode = try {
                    // Shared identifier mapping onto ErrorCode.
                    when (err.error) {
                        "business_code_error" -> ErrorCode.fromInt(err.code) ?: ErrorCode.NETWORK_ERROR
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    e.report()
                    when (err.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "access_denied" becomes "access_denied: " and null becomes "".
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
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    trackKey,
                    response.readBytes().size.toLong(),
                    resultCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return res.data!!
        }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // COMPANION
    // //////////////////////////////////////////////////////////////////////////////////////////

        var acceptJsonClient: HttpClient = HttpClient(OkHttp) {

            // As on client, error statuses return a response instead of throwing, so their bodies
            // can be decoded.
            expectSuccess = false

            // JSON Serialization
            install(ContentNegotiation) {
                // Sets only unknown-key tolerance and default encoding; client additionally
                // accepts lenient input and special floating-point values.
                json(Json {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                })
            }

            // Request Headers
            install(DefaultRequest) {
                // Every request through this client carries a JSON Accept header; no base URL is
                // configured here, so its requests need absolute URLs.
                header("Accept", "application/json")
            }
        }

        /**
         * Sends a PUT to path through client; block supplies the body and headers, and the reply
         * goes through the same success and failure decoding as the other helpers.
         */
        suspend inline fun <reified T> put(
            path: CONFIG.URLPath,
            noinline block: HttpRequestBuilder.() -> Unit
        ): T {
            val url = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(url)
            var statusCode = -1
            val response: HttpResponse = try {
                // Positional form of client.put: the encoded path as URL string and block as the
                // request builder.
                client.put(path.encodedPath, block)
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val data: RESPONSE.SUCCESS<T> = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value
                // The declared type RESPONSE.SUCCESS<T> selects the serializer body() uses.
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
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }
                val errorCodeInner =
                    try {
                        // Shared mapping, with null listed explicitly next to the else branch;
                        // both give INTERNAL_SERVER_ERROR.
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
                        // Fallback when the mapping throws IllegalArgumentException; such replies
                        // end as INTERNAL_SERVER_ERROR.
                        e.report()
                        when (error.error) {
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
                error.error = error.error?.let { "$it: " } ?: ""
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCodeInner.name,
                    url,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(errorCodeInner, error.message)
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return data.data!!
        }
    }

    /**
     * Holds the product lookup in a companion, so callers write products.query(...) without
     * creating an instance.
     */
    class products {
        companion object {

            /**
             * Looks up products with a GET whose query string carries the ids, the optional client
             * id and the logged-in user's open id. Example: ids ["a", "b"] are flattened by
             * Properties to "ids.0" = "a" and "ids.1" = "b" and go out as ids_0 and ids_1.
             */
            suspend fun query(ids: Array<String>, clientId: String?): PRODUCT_DETAIL.QUERY.RESPONSE {
                val url = CONFIG.PRODUCTS.QUERY
                val params = PRODUCT_DETAIL.QUERY.REQUEST()
                params.ids = ids.toList()
                // clientId is set only when it is non-null and non-empty; otherwise the REQUEST
                // keeps its default.
                if (!clientId.isNullOrEmpty()) {
                    params.clientId = clientId
                }
                // The open id comes from the SDK's current login user; without a user, or with a
                // null or empty openId, openUserId keeps its default.
                val user = TapSDKManager.loginUser
                val openId = user?.openId
                if (!openId.isNullOrEmpty()) {
                    params.openUserId = openId
                }
                val path = url.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(path)
                var statusCode = -1
                // Declared without a value and assigned inside the try; the catch always throws,
                // so response is definitely assigned wherever it is read afterwards.
                val response: HttpResponse
                try {
                    // Nested property keys use '_' instead of '.'; the parameters go into the query string.
                    response = PaymentNet.client.submitForm(
                        url = url.encodedPath,
                        formParameters = parametersOf(
                            Properties.encodeToStringMap(params).map { entry ->
                                entry.key.replace(".", "_") to listOf(entry.value)
                            }.toMap()
                        ),
                        encodeInQuery = true
                    )
                } catch (e: Throwable) {
                    report(e)
                    // No response exists, so the report carries size 0 and status -1.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        path,
                        0L,
                        statusCode
                    )
                    throw PaymentException(
                        code = ErrorCode.NETWORK_ERROR,
                        message = e.message ?: "Unknown Exception"
                    )
                }
                // Stays null when the body is not a success envelope, which routes control to the
                // failure parsing after the try.
                var success: RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE>? = null
                try {
                    // Read before decoding so every later report carries the status.
                    statusCode = response.status.value
                    val body = response.body<RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE>>()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        path,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    success = body
                } catch (e: JsonConvertException) {
                    // A mismatch is only reported here; success stays null and the failure
                    // envelope is parsed below.
                    report(e)
                } catch (e: Throwable) {
                    // Any other throwable while decoding is recorded and rethrown as
                    // NETWORK_ERROR.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        path,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(
                        code = ErrorCode.NETWORK_ERROR,
                        message = e.message ?: "Unknown Exception"
                    )
                }
                if (success != null) {
                    // A null payload makes !! throw NullPointerException to the caller.
                    return success.data!!
                }
                val error: ERROR = try {
                    // Second decode of the same response as the failure envelope.
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().also {
                        it.message = "INTERNAL_SERVER_ERROR"
                        it.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    // message ends as the throwable's message or "Unknown Exception", because the
                    // second assignment replaces "UNKNOWN".
                    ERROR().also {
                        it.message = "UNKNOWN"
                        it.message = e.message ?: "Unknown Exception"
                    }
                }
                val code = try {
                    // Shared mapping with an explicit null case; null and unknown identifiers both
                    // give INTERNAL_SERVER_ERROR.
                    when (error.error) {
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        "business_code_error" -> {
                            ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        }
                        "access_denied" -> {
                            ErrorCode.NOT_LOGIN
                        }
                        "invalid_time" -> {
                            ErrorCode.TIME_NOT_SYNC
                        }
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: java.lang.IllegalArgumentException) {
                    report(e)
                    when (error.error) {
                        "access_denied" -> {
                            ErrorCode.NOT_LOGIN
                        }
                        "invalid_time" -> {
                            ErrorCode.TIME_NOT_SYNC
                        }
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Applied after the mapping: "access_denied" becomes "access_denied: " and null
                // becomes "".
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    path,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                // The caller gets the mapped code and the failure body's message.
                throw PaymentException(
                    code = code,
                    message = error.message
                )
            }
        }
    }

    /**
     * Offers the same product lookup as products.query, but as a suspend inline function whose
     * body is copied into each caller; here the failure handling sits inside the
     * JsonConvertException clause, as in the companion helpers.
     */
    class productsInline {
    // //////////////////////////////////////////////////////////////////////////////////////////
    // CLASS
    // //////////////////////////////////////////////////////////////////////////////////////////
        @Suppress("unused")
        companion object {
            @OptIn(ExperimentalSerializationApi::class)
            suspend inline fun query(
                ids: Array<String>,
                clientId: String?
            ): PRODUCT_DETAIL.QUERY.RESPONSE {
                val path = CONFIG.PRODUCTS.QUERY

                // Builds the same request as products.query: the ids list plus clientId and
                // openUserId only when they have text.
                val request = PRODUCT_DETAIL.QUERY.REQUEST().apply {
                    this.ids = ids.toList()

                    if (!clientId.isNullOrEmpty()) {
                        this.clientId = clientId
                    }

                    // ?.let skips a missing user or a null openId, and isNotEmpty then skips an
                    // empty one.
                    TapSDKManager.loginUser?.openId?.let {
                        if (it.isNotEmpty()) {
                            this.openUserId = it
                        }
                    }
                }

                val url = path.encodedPath
                // Opens the timing record keyed by the encoded path.
                TapPaymentTechnologyTrack.startNetWorkPerformance(url)
                var statusCode = -1
                val response: HttpResponse = try {
                    // The request is sent as query parameters; nested property keys use "_" instead of "."
                    val parameters = Properties.encodeToStringMap(request)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()
                    // The positional true is encodeInQuery, so this is a GET with the parameters
                    // in the URL; the trailing empty block adds nothing. Because the parameters
                    // are built inside this try, a failure to encode the request is also reported
                    // as NETWORK_ERROR.
                    PaymentNet.client.submitForm(path.encodedPath, parametersOf(parameters), true) {}
                } catch (e: Throwable) {
                    e.report()
                    // No response exists, so the report carries size 0 and status -1.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        url,
                        0L,
                        statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                val data: RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE> = try {
                    // Read before decoding so every later report carries the status.
                    statusCode = response.status.value
                    // A mismatch with the success envelope throws JsonConvertException and moves
                    // to the failure parsing.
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
                        // Second decode of the same response as the failure envelope.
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
                            message = e.message ?: "Unknown Exception"
                        }
                    }
                    val errorCodeInner =
                        try {
                            // Shared mapping with null listed explicitly; null and unknown
                            // identifiers give INTERNAL_SERVER_ERROR.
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
                            // Fallback when the mapping throws IllegalArgumentException; such
                            // replies end as INTERNAL_SERVER_ERROR.
                            e.report()
                            when (error.error) {
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
                    error.error = error.error?.let { "$it: " } ?: ""
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        errorCodeInner.name,
                        url,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    // Not caught by the catch (Throwable) below, since it is thrown from a sibling
                    // catch clause.
                    throw PaymentException(errorCodeInner, error.message)
                } catch (e: Throwable) {
                    // Any other throwable while decoding is recorded and rethrown as
                    // NETWORK_ERROR.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        url,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                }
                // A null payload makes !! throw NullPointerException to the caller.
                return data.data!!
            }
        }
    }

    /**
     * Holds the region endpoints: list reads the available regions and update posts a chosen
     * region.
     */
    object regions {
        // Fetches the region list; every failure is reported to the performance
        // tracker and surfaced as a PaymentException.
        suspend fun list(): com.taptap.payment.sdk.net.bean.REGIONS.LIST.RESPONSE {
            // The bean type in the return type is written out in full, since the bare name REGIONS
            // is used for both the bean class and the CONFIG path object in this file.
            val path = CONFIG.REGIONS.LIST
            val encodedPath = path.encodedPath

            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)

            var statusCode = -1

            // runCatching captures any throwable from the send, and getOrElse turns it into the
            // transport-failure report and a NETWORK_ERROR PaymentException.
            val response = kotlin.runCatching {
                client.request {
                    url(path.encodedPath)
                    // A plain GET with no parameters; the path is resolved against the client's
                    // base URL.
                    method = HttpMethod.Get
                }
            }.getOrElse { throwable ->
                report(throwable)

                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    encodedPath,
                    0,
                    statusCode,
                )

                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = throwable.message
                        ?: "Unknown Exception",
                )
            }

            val success = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value

                // The success report runs only after this decode has worked.
                val self = response.body<RESPONSE.SUCCESS<com.taptap.payment.sdk.net.bean.REGIONS.LIST.RESPONSE>>()
                val size = response.readBytes().size.toLong()

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    encodedPath,
                    size,
                    statusCode,
                )

                self
            } catch (th: JsonConvertException) {
                // The PaymentException thrown at the end of this branch skips the catch
                // (Throwable) below.
                report(th)

                // The body is not a success payload, so read it as a failure payload instead.
                val error = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR is used.
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        message = "UNKNOWN"
                        message = e.message ?: "Unknown Exception"
                    }
                }

                // Map the server's error identifier onto an SDK error code.
                val code = try {
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }

                // Applied after the mapping: null becomes "" and "access_denied" becomes
                // "access_denied: ".
                if (error.error == null) {
                    error.error = ""
                } else {
                    error.error = error.error + ": "
                }

                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode,
                )

                throw PaymentException(
                    code = code,
                    message = error.message,
                )
            } catch (th: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode,
                )

                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = th.message
                        ?: "Unknown Exception",
                )
            }

            // A null payload makes !! throw NullPointerException to the caller.
            return success.data!!
        }

        /**
         * Posts the new region as a form, since submitForm's default encodeInQuery is false. The
         * function is one expression: the outer let binds CONFIG.REGIONS.UPDATE as it, also fills
         * the request, and the inner let holds every step and exit. The bare REGIONS here is the
         * imported bean class, not the CONFIG path.
         */
        suspend fun update(region: String): REGIONS.UPDATE.RESPONSE = CONFIG.REGIONS.UPDATE.let {
            REGIONS.UPDATE.REQUEST().also { request ->
                request.region = region
            }.let { request ->
                val url = it.encodedPath

                // Stays -1 until a response arrives.
                var status = -1

                // 质量统计--接口开始
                TapPaymentTechnologyTrack.startNetWorkPerformance(url)
                val response = try {
                    // Without encodeInQuery the fields go in a URL-encoded POST body; a failure
                    // while encoding them is also handled as NETWORK_ERROR.
                    client.submitForm(
                        url = url,
                        formParameters = parametersOf(Properties.encodeToStringMap(request).map { (k, v) -> k.replace(".", "_") to listOf(v) }
                            .toMap()),
                    )
                } catch (e: Throwable) {
                    e.report()
                    // 质量统计--收到结果
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url,
                        0L,
                        status,
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }

                // Read once the request has returned, before any decoding, so every later report
                // carries it.
                status = response.status.value

                val data = try {
                    response.body<RESPONSE.SUCCESS<REGIONS.UPDATE.RESPONSE>>().let {
                        // 质量统计--收到结果
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            true,
                            "",
                            url,
                            response.readBytes().size.toLong(),
                            status,
                        )
                        // let is inline, so this return leaves update directly with the payload. A
                        // null payload throws inside the try and is caught by the Throwable
                        // clause, which reports it as NETWORK_ERROR.
                        return it.data!!
                    }
                } catch (e: JsonConvertException) {
                    // This branch does not throw: its value, the parsed or placeholder ERROR,
                    // becomes data, and the mapping continues after the try.
                    e.report()
                    try {
                        response.body<RESPONSE.FAILED>().data
                    } catch (e: JsonConvertException) {
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (e: Throwable) {
                        e.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            message = e.message ?: "Unknown Exception"
                        }
                    }
                } catch (e: Throwable) {
                    // 质量统计--收到结果
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url,
                        response.readBytes().size.toLong(),
                        status,
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }

                var errorCode = try {
                    // Shared identifier mapping onto ErrorCode, applied to the ERROR produced
                    // above.
                    when (data.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "business_code_error" -> ErrorCode.fromInt(data.code) ?: ErrorCode.NETWORK_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    e.report()
                    when (data.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
                data.error = (data.error?.let { "$it: " } ?: "")
                // 质量统计--收到结果
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    url,
                    response.readBytes().size.toLong(),
                    status,
                )

                // The caller gets the mapped code and the failure body's message.
                throw PaymentException(
                    errorCode,
                    data.message,
                )
            }
        }

    }

    /**
     * Holds the order endpoints. Several of them are reachable through more than one function,
     * such as create and createOrder, finish and finishOrder, get and getOrder, or pay and
     * payViaPost, which differ in their retry behaviour, request settings or inlining.
     */
    @Suppress("NAME_SHADOWING")
    object ordersV2 {


    /**
     * Authorizes order id with optional params by delegating to request with ORDER_NOT_APPROVED as
     * the extra retryable code, so a reply with that code is retried like a network error.
     */
    suspend inline fun <reified PARAMS, reified CONTENT> authorizeWithFallback(
      id: String,
      params: PARAMS? = null,
    ): ORDERS.AUTHORIZE.RESPONSE<CONTENT> = request(
      CONFIG.ORDERSV2.AUTHORIZE,
      ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply { this.id = id; this.params = params },
      ErrorCode.ORDER_NOT_APPROVED,
    )

    // Posts the request as a form; retried up to three times on network errors or on fallbackErrorCode
    internal suspend inline fun <reified T1 : Any, reified T2 : Any> request(
      resource: CONFIG.URLPath,
      data: T1,
      fallbackErrorCode: ErrorCode?
    ): T2 {
      // One complete attempt, held in a suspend lambda so the retry loop below can run it more
      // than once; it captures resource, data and the reified types.
      val send: suspend () -> T2 = {
        val encodedPath = resource.encodedPath
        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
        var responseCode = -1
        val response = try {
          // The third positional argument, false, is encodeInQuery, so this is a POST with a form
          // body.
          client.submitForm(
            resource.encodedPath,
            parametersOf(
              Properties.encodeToStringMap(Properties.serializersModule.serializer<T1>(), data)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                .toMap()
            ),
            false,
          )
        } catch (throwable: Throwable) {
          throwable.report()
          // No response exists, so the report carries size 0 and code -1.
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            ErrorCode.NETWORK_ERROR.name,
            encodedPath,
            0L,
            responseCode
          )
          throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
        }
        val success = try {
          // Read before decoding so every later report carries the status.
          responseCode = response.status.value
          // apply runs the success report only after decoding has worked and keeps the envelope as
          // the value.
          response.call.body<RESPONSE.SUCCESS<T2>>().apply {
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
              true,
              "",
              encodedPath,
              response.readBytes().size.toLong(),
              responseCode
            )
          }
        } catch (e: JsonConvertException) {
          e.report()
          val error = try {
            // Second decode of the same response as the failure envelope.
            response.call.body<RESPONSE.FAILED>().data
          } catch (e: JsonConvertException) {
            ERROR().apply {
              message = "INTERNAL_SERVER_ERROR"
              description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            }
          } catch (e1: Throwable) {
            e1.report()
            ERROR().apply {
              message = "UNKNOWN"
              description = e1.message ?: "Unknown Exception"
            }
          }
          val requestError = try {
            // Shared identifier mapping onto ErrorCode.
            when (error.error) {
              "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
              "access_denied" -> ErrorCode.NOT_LOGIN
              "invalid_time" -> ErrorCode.TIME_NOT_SYNC
              else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
          } catch (e: IllegalArgumentException) {
            // Fallback when the mapping throws IllegalArgumentException; such replies end as
            // INTERNAL_SERVER_ERROR.
            e.report()
            when (error.error) {
              "access_denied" -> ErrorCode.NOT_LOGIN
              "invalid_time" -> ErrorCode.TIME_NOT_SYNC
              else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
          }
          // Example: "access_denied" becomes "access_denied" followed by ": ", and null becomes ""
          // because both template parts are empty.
          error.error = "${error.error ?: ""}${if (error.error == null) "" else ": "}"
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            requestError.name,
            encodedPath,
            response.readBytes().size.toLong(),
            responseCode
          )
          throw PaymentException(requestError, error.message)
        } catch (e: Throwable) {
          // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
          TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
            false,
            ErrorCode.NETWORK_ERROR.name,
            encodedPath,
            response.readBytes().size.toLong(),
            responseCode
          )
          throw PaymentException(
            ErrorCode.NETWORK_ERROR,
            e.message ?: "Unknown Exception"
          )
        }
        success.data!!
      }

      // The local var named delay hides the imported delay function, which is why the wait below
      // calls kotlinx.coroutines.delay by its full name. Worked schedule: after failures 1, 2 and
      // 3 the waits are 1000, 2000 and 4000 ms.
      var delay = 1_000L
      // Three guarded attempts; a success returns from request at once.
      repeat(3) {
        try {
          return send()
        } catch (e: PaymentException) {
          // Only NETWORK_ERROR or the given fallbackErrorCode is retried; any other
          // PaymentException is rethrown at once, and with a null fallbackErrorCode only
          // NETWORK_ERROR qualifies. Exceptions of other types are not caught and end the loop
          // immediately.
          if (!(e.code == ErrorCode.NETWORK_ERROR || e.code == fallbackErrorCode)) {
            throw e
          }
          kotlinx.coroutines.delay(delay)
          // Doubles the wait up to a cap of 5000 ms; after the third failure it becomes min(5000,
          // 8000) = 5000.
          delay = 5_000L.coerceAtMost(delay * 2)
        }
      }
      // Fourth and final attempt; whatever it throws reaches the caller.
      return send()
    }


        /**
         * 获取支付状态
         * @param orderId 订单ID
         * @param timeout 超时毫秒
         */
        suspend inline fun confirmPaid(orderId: String, timeout: Long = 10_000): ORDERS.GET.RESPONSE {
            // If confirmPaidBlock has not returned within timeout ms, 10 000 by default,
            // withTimeout cancels it and throws TimeoutCancellationException to the caller.
            return withTimeout(timeout) {
                confirmPaidBlock(orderId)
            }
        }

        /**
         * Creates an order with retries. Each pass of the loop builds the request, POSTs it and
         * returns the payload; a NETWORK_ERROR PaymentException sends control to the back-off at
         * the bottom of the loop, and anything else is thrown.
         */
        suspend inline fun <reified PARAMS, reified CONTENT> create(
            item: String,
            provider: String,
            method: String,
            methodType: String,
            methodHash: String?,
            price: PRICE,
            quantity: Int,
            deviceData: String? = null,
            extra: String? = null,
            params: PARAMS? = null
        ): ORDERS.CREATE.RESPONSE<CONTENT> {
            // Counts the retries already made. Worked schedule: after failures 1, 2 and 3 the
            // waits are 1000, 2000 and 4000 ms, and the fourth failure, seen with retryCount = 3,
            // is thrown.
            var retryCount = 0
            val maxRetries = 3
            var backoffTime = 1000L // 初始重试间隔1秒

            while (true) {
                try {
                    val config = CONFIG.ORDERSV2.CREATE
                    val request = ORDERS.CREATE.REQUEST<PARAMS>().apply {
                        this.item = item
                        this.provider = provider
                        this.method = method
                        this.methodType = methodType
                        this.methodHash = methodHash
                        this.quantity = quantity
                        // TextUtils.isEmpty is true for both null and "", so extra is set only
                        // when it has text.
                        if (!TextUtils.isEmpty(extra)) {
                            this.extra = extra
                        }
                        this.deviceData = deviceData
                        this.params = params
                        // price is sent as a single JSON string in one form field rather than as
                        // flattened price_* keys; encodeDefaults keeps default-valued fields in
                        // that string.
                        this.price = Json { encodeDefaults = true }.encodeToString(price)
                    }

                    val path = config.encodedPath
                    TapPaymentTechnologyTrack.startNetWorkPerformance(path)
                    var statusCode = -1;
                    val response = try {
                        // encodeInQuery = false with an empty block: a plain form POST. A failure
                        // while encoding the request is handled as NETWORK_ERROR and therefore
                        // retried.
                        client.submitForm(
                            url = config.encodedPath,
                            // 表单字段名中的 "." 替换为 "_"
                            formParameters = io.ktor.http.parametersOf(
                                Properties.encodeToStringMap(request)
                                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                                    .toMap()
                            ),
                            encodeInQuery = false,
                            block = {}
                        )
                    } catch (e: Throwable) {
                        report(e)
                        // No response exists, so the report carries size 0 and status -1.
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false, "NETWORK_ERROR", path, 0L, statusCode
                        )
                        throw PaymentException(
                            ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                        )
                    }

                    val success = try {
                        // Read before decoding so every later report carries the status.
                        statusCode = response.status.value
                        // also runs the success report only after the decode has worked.
                        response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<CONTENT>>>().also {
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                                true, "", path, response.readBytes().size.toLong(), statusCode
                            )
                        }
                    } catch (e: JsonConvertException) {
                        report(e)
                        try {
                            // Second decode of the same response as the failure envelope.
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
                                message = e.message ?: "Unknown Exception"
                            }
                        }.run {
                            val errorCode = try {
                                // Shared mapping applied to the receiver's error and code fields.
                                when (error) {
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "business_code_error" -> ErrorCode.fromInt(code)
                                        ?: ErrorCode.NETWORK_ERROR

                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            } catch (e: IllegalArgumentException) {
                                // Fallback when the mapping throws IllegalArgumentException; such
                                // replies end as INTERNAL_SERVER_ERROR.
                                report(e)
                                when (error) {
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            }
                            // Assigns the receiver's error field: "invalid_time" becomes
                            // "invalid_time: " and null becomes "".
                            error = (if (error == null) "" else "$error: ")
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                                false, errorCode.name, path, response.readBytes().size.toLong(), statusCode
                            )
                            // Not caught by the catch (Throwable) below, but by the outer catch,
                            // which decides on a retry; only NETWORK_ERROR codes from fromInt's
                            // fallback qualify there.
                            throw PaymentException(errorCode, message)
                        }
                    } catch (e: Throwable) {
                        // Any other throwable while decoding is recorded and rethrown as
                        // NETWORK_ERROR, which the outer catch retries.
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false, "NETWORK_ERROR", path, response.readBytes().size.toLong(), statusCode
                        )
                        throw PaymentException(
                            ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                        )
                    }
                    // A null payload throws NullPointerException inside the outer try; that is not
                    // a PaymentException, so the outer catch rethrows it without a retry.
                    return success.data!!
                } catch (e: Throwable) {
                    // 只对网络异常进行重试，重试次数用完后直接抛出
                    if (retryCount >= maxRetries || e !is PaymentException || e.code != ErrorCode.NETWORK_ERROR) {
                        // Rethrows when the retries are used up, the throwable is not a
                        // PaymentException, or its code is anything other than NETWORK_ERROR.
                        throw e
                    }
                }

                // Incremented before the wait, so the check above compares the number of retries
                // already made.
                retryCount++
                // 等待重试
                delay(backoffTime)
                backoffTime = (backoffTime * 2.0).toLong().coerceAtMost(5000L) // 每次重试时间翻倍（指数退避），最多5秒
            }
        }

    /**
     * Order v2 endpoints: sends the finish and get requests and maps their
     * responses and failures to results or [PaymentException]s.
     */

        private val postFormBlock: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.FormUrlEncoded)
        }

        /**
         * Like postFormBlock, but it also sets an Accept header for JSON; getForInline uses it.
         */
        private val postFormBlockGet: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.FormUrlEncoded)
            headers["Accept"] = "application/json"
        }

        suspend inline fun finish(
            id: String, orderToken: String, purchaseToken: String,
        ): ORDERS.FINISH.RESPONSE = finishForInline(id, orderToken, purchaseToken)

        /**
         * Posts id, orderToken and purchaseToken as a URL-encoded form, with postFormBlock setting
         * the content type, and returns the FINISH payload; failures are decoded and mapped like
         * in the companion helpers.
         */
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
            // Opens the timing record keyed by the finish path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
            var statusCode = -1
            val response = try {
                // Form keys use "_" where the serialized property path has "."
                val parameters = parametersOf(
                    Properties.encodeToStringMap(req).map { (key, value) ->
                        key.replace(".", "_") to listOf(value)
                    }.toMap()
                )
                // encodeInQuery = false: a POST with the form in the body; postFormBlock runs
                // inside submitForm's request block.
                client.submitForm(url.encodedPath, parameters,
                    encodeInQuery = false, block = postFormBlock)
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val result = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value
                // A mismatch with the success envelope throws JsonConvertException and moves to
                // the failure parsing.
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

                val error = try {
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }

                val errCode = try {
                    // Shared identifier mapping onto ErrorCode.
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "business_code_error" -> ErrorCode.fromInt(error.code)
                            ?: ErrorCode.NETWORK_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(e)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // plus(": ") concatenates: "access_denied" becomes "access_denied: " and null
                // becomes "".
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
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // A null payload makes !! throw NullPointerException to the caller.
            return result.data!!
        }

        /**
         * Public inline wrapper for the same reason as finish: getForInline may reference the
         * private postFormBlockGet, which an inline public function cannot.
         */
        suspend inline fun get(
            id: String,
        ): ORDERS.GET.RESPONSE = getForInline(id)

        /**
         * Sends the order id in the query string of a GET, since encodeInQuery is true, with the
         * headers from postFormBlockGet, and returns the decoded order.
         */
        @PublishedApi
        internal suspend fun getForInline(
            id: String,
        ): ORDERS.GET.RESPONSE {
            val url: CONFIG.URLPath = CONFIG.ORDERSV2.GET
            val req = ORDERS.GET.REQUEST().also {
                it.id = id
            }
            // Opens the timing record keyed by the get-order path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
            var statusCode = -1
            val response = try {
                // Form keys use "_" where the serialized property path has "."
                val parameters = parametersOf(
                    Properties.encodeToStringMap(req).map { (key, value) ->
                        key.replace(".", "_") to listOf(value)
                    }.toMap()
                )
                // encodeInQuery = true: a GET with the id in the URL and postFormBlockGet adding
                // its headers.
                client.submitForm(url.encodedPath, parameters,
                    encodeInQuery = true, block = postFormBlockGet)
            } catch (e: Throwable) {
                report(e)
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val result = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value
                // A mismatch with the success envelope throws JsonConvertException and moves to
                // the failure parsing.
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

                val error = try {
                    // Second decode of the same response as the failure envelope.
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
                        message = e.message ?: "Unknown Exception"
                    }
                }

                val errCode = try {
                    // Shared identifier mapping onto ErrorCode, written with block branches.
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
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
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
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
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
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // A null payload makes !! throw NullPointerException to the caller.
            return result.data!!
        }

        /**
         * Builds the PAY request and hands it to the companion post that takes params, which sends
         * it as a form POST and decodes ORDERS.PAY.RESPONSE<CONTENT>; the nullable return type
         * only widens that non-null result.
         */
        @Suppress("NAME_SHADOWING")
        suspend inline fun <reified PARAMS, reified CONTENT> payViaPost(
            id: String,
            provider: String,
            method: String,
            methodType: String,
            methodHash: String,
            params: PARAMS? = null
        ): ORDERS.PAY.RESPONSE<CONTENT>? {
            return post(
                CONFIG.ORDERSV2.PAY,
                ORDERS.PAY.REQUEST<PARAMS>().apply {
                    this.id = id
                    this.provider = provider
                    this.method = method
                    this.methodType = methodType
                    this.methodHash = methodHash
                    this.params = params
                }
            )
        }

        /**
         * @throws PaymentException
         */
        private suspend inline fun queryUnfinishedViaGet(clientId: String, openId: String): ORDERS.QUERY_UNFINISHED.RESPONSE? {
            // The two-argument call resolves to the companion's private get that takes a request
            // object, so clientId and openId travel as query parameters of a GET, and its
            // exceptions reach the caller unchanged.
            return get(
                CONFIG.ORDERSV2.QUERY_UNFINISHED,
                ORDERS.QUERY_UNFINISHED.REQUEST().apply {
                    this.clientId = clientId
                    this.openId = openId
                }
            )
        }

        /**
         * 重试
         */
        private suspend inline fun <T> retry(
            times: Int = 4,
            initialDelay: Long = 1000, // 1 second
            maxDelay: Long = 5000, // 5 seconds
            factor: Double = 2.0,
            code: ErrorCode? = null,
            block: suspend () -> T
        ): T {
            // Worked example with the defaults: times = 4 gives three guarded calls with waits of
            // 1000, 2000 and 4000 ms, then one final unguarded call. With times = 1 or less,
            // repeat runs zero times and block is called exactly once.
            var currentDelay = initialDelay
            repeat(times - 1) {
                try {
                    return block()
                } catch (e: PaymentException) {
                    // Rethrows unless the code is NETWORK_ERROR or equals the optional code
                    // argument; exceptions that are not PaymentException are not caught at all.
                    if (e.code != ErrorCode.NETWORK_ERROR && (code == null || e.code != code)) {
                        throw e
                    }
                }

                // Reached only after a retryable failure, since a successful block has already
                // returned from retry.
                kotlinx.coroutines.delay(currentDelay) // wait for delay
                // Multiplies the wait by factor and caps it at maxDelay: 4000 × 2.0 = 8000 becomes
                // 5000.
                currentDelay = (currentDelay * factor).toLong()
                    .coerceAtMost(maxDelay) // increase delay up to maxDelay
            }
            return block() // last attempt
        }

        // Retries on network errors and on ORDER_NOT_APPROVED, doubling the delay up to 5 seconds,
        // then makes one last attempt whose errors are passed on.
        suspend inline fun <reified PARAMS, reified CONTENT> authorize(
            id: String,
            params: PARAMS
        ): ORDERS.AUTHORIZE.RESPONSE<CONTENT> {
            // Worked schedule: after the three guarded failures the waits are 1000, 2000 and 4000
            // ms.
            var delayTime = 1000L
            // Three guarded attempts, i = 0, 1 and 2; the code after the loop makes a fourth,
            // unguarded one.
            for (i in 0..2) {
                try {
                    val path = CONFIG.ORDERSV2.AUTHORIZE
                    val request = ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply {
                        this.id = id
                        this.params = params
                    }
                    // Each attempt opens its own timing record, so a retried call produces one
                    // record per attempt.
                    TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
                    var result = -1
                    val call = try {
                        // No encodeInQuery is given, so submitForm's default false applies and the
                        // fields go in a POST body.
                        client.submitForm(
                            url = path.encodedPath,
                            formParameters = parametersOf(Properties.Default.encodeToStringMap(request).map {
                                it.key.replace(".", "_") to listOf(it.value)
                            }.toMap())
                        )
                    } catch (e: Throwable) {
                        e.report()
                        // No response exists, so the report carries size 0 and status -1.
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false,
                            "NETWORK_ERROR",
                            path.encodedPath,
                            0,
                            result
                        )
                        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                    }

                    val data = try {
                        // result holds the HTTP status, not a payload; it is read before decoding
                        // so every later report carries it.
                        result = call.status.value
                        // apply runs the success report only after decoding has worked.
                        call.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<CONTENT>>>().apply {
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                                true,
                                "",
                                path.encodedPath,
                                call.readBytes().size.toLong(),
                                result
                            )
                        }
                    } catch (e: JsonConvertException) {
                        e.report()
                        val error = try {
                            // Second decode of the same response as the failure envelope.
                            call.body<RESPONSE.FAILED>().data
                        } catch (e: JsonConvertException) {
                            ERROR().apply {
                                this.message =
                                    "INTERNAL_SERVER_ERROR"
                                this.description =
                                    "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                            }
                        } catch (e: Throwable) {
                            e.report()
                            ERROR().apply {
                                this.message = "UNKNOWN"
                                this.message = e.message ?: "Unknown Exception"
                            }
                        }
                        val errorCode = try {
                            // Shared identifier mapping onto ErrorCode; a mapped
                            // ORDER_NOT_APPROVED from fromInt is what the retry below waits on.
                            when (error.error) {
                                "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        } catch (e: IllegalArgumentException) {
                            // Fallback when the mapping throws IllegalArgumentException; such
                            // replies end as INTERNAL_SERVER_ERROR.
                            e.report()
                            when (error.error) {
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                        // Example: "access_denied" becomes "access_denied: " and null becomes "".
                        error.error = if (error.error == null) "" else "${error.error}: "
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false,
                            errorCode.name,
                            path.encodedPath,
                            call.readBytes().size.toLong(),
                            result
                        )
                        throw PaymentException(errorCode, error.message)
                    } catch (e: Throwable) {
                        // Any other throwable while decoding is recorded and rethrown as
                        // NETWORK_ERROR, which the loop retries.
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false,
                            "NETWORK_ERROR",
                            path.encodedPath,
                            call.readBytes().size.toLong(),
                            result
                        )
                        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                    }
                    // Leaves authorize with the payload; a null payload throws
                    // NullPointerException, which the PaymentException catch below does not
                    // handle.
                    return data.data!!
                } catch (e: PaymentException) {
                    // NETWORK_ERROR matches the first branch and goes on to the wait; any code
                    // other than ORDER_NOT_APPROVED is rethrown; ORDER_NOT_APPROVED matches
                    // neither branch and also waits.
                    when {
                        e.code == ErrorCode.NETWORK_ERROR -> Unit
                        e.code != ErrorCode.ORDER_NOT_APPROVED -> throw e
                    }
                    delay(delayTime)
                    // Doubles the wait up to 5000 ms; within the three guarded attempts the waits
                    // are 1000, 2000 and 4000 ms, so the cap is never reached there.
                    delayTime = (delayTime * 2.0).toLong().coerceAtMost(1000L * 5)
                }
            }
            // Fourth attempt, identical to the loop body but without the retry catch, so its
            // PaymentException reaches the caller.
            val path = CONFIG.ORDERSV2.AUTHORIZE
            val request = ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply {
                this.id = id
                this.params = params
            }
            // Opens the timing record for the final attempt.
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            var result = -1
            val call = try {
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(Properties.Default.encodeToStringMap(request).map {
                        it.key.replace(".", "_") to listOf(it.value)
                    }.toMap())
                )
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    0,
                    result
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val data = try {
                // Read before decoding so every later report carries the status.
                result = call.status.value
                // apply runs the success report only after decoding has worked.
                call.body<RESPONSE.SUCCESS<ORDERS.AUTHORIZE.RESPONSE<CONTENT>>>().apply {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        path.encodedPath,
                        call.readBytes().size.toLong(),
                        result
                    )
                }
            } catch (e: JsonConvertException) {
                e.report()
                val error = try {
                    // Second decode of the same response as the failure envelope.
                    call.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        this.message =
                            "INTERNAL_SERVER_ERROR"
                        this.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.message = e.message ?: "Unknown Exception"
                    }
                }
                val errorCode = try {
                    // Shared identifier mapping onto ErrorCode.
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    e.report()
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    path.encodedPath,
                    call.readBytes().size.toLong(),
                    result
                )
                throw PaymentException(errorCode, error.message)
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    call.readBytes().size.toLong(),
                    result
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return data.data!!
        }

        /**
         * POSTs order_id to the get-order/paid path within totalTimeout ms. It records no timing
         * and maps no errors: a body that is not a success envelope surfaces as the decoder's
         * exception, a null data as NullPointerException, and an expired timeout as
         * TimeoutCancellationException.
         */
        suspend fun confirmPaidByPost(orderId: String, totalTimeout: Long): ORDERS.GET.RESPONSE = withTimeout(totalTimeout) {
            return@withTimeout (
                    client.post(CONFIG.ORDERSV2.GET.V2.PAID.encodedPath) {
                        // The body is written by hand, so the content type is set explicitly to
                        // match it.
                        contentType(ContentType.parse("application/x-www-form-urlencoded"))
                        // Example: orderId "42" gives the body "order_id=42"; formUrlEncode
                        // percent-encodes characters that are not allowed in a form value.
                        setBody(
                            Parameters.build {
                                append("order_id", orderId)
                            }.formUrlEncode()
                        )
                    }.body<RESPONSE.SUCCESS<ORDERS.GET.RESPONSE>>().data)!!
        }

        /**
         * Posts the order id to close-order as a form and returns the String payload of the
         * success envelope.
         */
        suspend fun close(id: String): String
        {
            val path = CONFIG.ORDERSV2.CLOSE
            val request = ORDERS.CLOSE.REQUEST().apply {
                this.id = id
            }
            val encodedPath = path.encodedPath
            // Opens the timing record keyed by the close path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
            // HTTP status of the response, -1 until one is received
            var status = -1
            // Declared without a value and assigned inside the try; the catch always throws, so
            // response is definitely assigned afterwards.
            val response: HttpResponse
            try{
                // encodeInQuery = false with an empty block: a plain form POST.
                response = client.submitForm(
                    url = path.encodedPath,
                    formParameters =
                    parametersOf(
                        Properties.encodeToStringMap(request).map {
                            it.key.replace(".", "_") to listOf(it.value)
                        }.toMap()
                    ),
                    encodeInQuery = false,
                ) {}
            }catch (throwable: Throwable){
                report(throwable)
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, status)
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // Declared with the nullable payload type; a null data therefore decodes without error
            // and fails only at the final !!.
            val success: RESPONSE.SUCCESS<String?>
            try{
                // Read before decoding so every later report carries the status.
                status = response.status.value
                // A mismatch with the success envelope throws JsonConvertException and moves to
                // the failure parsing.
                success = response.call.body<RESPONSE.SUCCESS<String?>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), status)
            }catch (exception: JsonConvertException){
                report(exception)
                // The body is not a success response, so read it as a failure
                val error: ERROR = try {
                    // Second decode of the same response as the failure envelope.
                    response.call.body<RESPONSE.FAILED>().data
                } catch (_: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR is used.
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (throwable: Throwable) {
                    report(throwable)
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.description = throwable.message ?: "Unknown Exception"
                    }
                }
                val code: ErrorCode = try {
                    // Shared identifier mapping onto ErrorCode.
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (illegalArgument: IllegalArgumentException) {
                    // Fallback when the mapping throws IllegalArgumentException; such replies end
                    // as INTERNAL_SERVER_ERROR.
                    report(illegalArgument)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Applied after the mapping: null becomes "" and "access_denied" becomes
                // "access_denied: ".
                if (error.error == null) {
                    error.error = ""
                } else {
                    error.error = error.error + ": "
                }
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, code.name, encodedPath, response.readBytes().size.toLong(), status)
                throw PaymentException(code, error.message)
            }catch (throwable: Throwable){
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), status)
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // A null payload makes !! throw NullPointerException to the caller.
            return success.data!!
        }

        /**
         * Creates an order like create, but one attempt lives in the createOrder lambda and a
         * repeat loop calls it; deviceData is required here.
         */
        suspend inline fun <reified PARAMS, reified CONTENT> createOrder(
            item: String,
            provider: String,
            method: String,
            methodType: String,
            methodHash: String?,
            price: PRICE,
            quantity: Int,
            deviceData: String,
            extra: String?,
            params: PARAMS?,
        ): ORDERS.CREATE.RESPONSE<CONTENT> {
            // One complete attempt, held in a suspend lambda so the retry loop below can run it
            // several times.
            val createOrder: suspend () -> ORDERS.CREATE.RESPONSE<CONTENT> = {
                val url = CONFIG.ORDERSV2.CREATE
                val request = ORDERS.CREATE.REQUEST<PARAMS>().also {
                    it.item = item
                    it.provider = provider
                    it.method = method
                    it.methodType = methodType
                    it.methodHash = methodHash
                    it.quantity = quantity
                    // TextUtils.isEmpty is true for null and "", so extra is set only when it has
                    // text.
                    if (!TextUtils.isEmpty(extra)) {
                        it.extra = extra
                    }
                    it.deviceData = deviceData
                    it.params = params
                    // price is sent as one JSON string. explicitNulls = false leaves null-valued
                    // properties out of that string and encodeDefaults keeps default-valued ones;
                    // ignoreUnknownKeys and decodeEnumsCaseInsensitive only affect decoding.
                    it.price =
                        Json {
                            encodeDefaults = true
                            ignoreUnknownKeys = true
                            explicitNulls = false
                            decodeEnumsCaseInsensitive = true
                        }.encodeToString(price)
                }
                TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)
                var statusCode = -1
                val response = try {
                    // encodeInQuery = false with an empty block: a plain form POST; a failure
                    // while encoding the request is handled as NETWORK_ERROR and therefore
                    // retried.
                    client.submitForm(
                        url = url.encodedPath,
                        formParameters = parametersOf(
                            Properties.encodeToStringMap(request)
                                .map { it.key.replace(".", "_") to listOf(it.value) }.toMap()
                        ),
                        encodeInQuery = false,
                        block = {}
                    )
                } catch (e: Throwable) {
                    report(e)
                    // No response exists, so the report carries size 0 and status -1.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url.encodedPath,
                        0L,
                        statusCode
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }
                val success = try {
                    // Read before decoding so every later report carries the status.
                    statusCode = response.status.value
                    // The success report runs only after this decode has worked.
                    val body = response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<CONTENT>>>()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        url.encodedPath,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    body
                } catch (exception: JsonConvertException) {
                    report(exception)
                    val failed = try {
                        // Second decode of the same response as the failure envelope.
                        response.body<RESPONSE.FAILED>().data
                    } catch (e: JsonConvertException) {
                        ERROR().also {
                            it.message = "INTERNAL_SERVER_ERROR"
                            it.description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    } catch (e: Throwable) {
                        report(e)
                        ERROR().also {
                            it.message = "UNKNOWN"
                            it.message = e.message ?: "Unknown Exception"
                        }
                    }
                    val code = try {
                        // Shared identifier mapping onto ErrorCode.
                        when (failed.error) {
                            "business_code_error" -> ErrorCode.fromInt(failed.code) ?: ErrorCode.NETWORK_ERROR
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> {
                                ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        // Fallback when the mapping throws IllegalArgumentException; such replies
                        // end as INTERNAL_SERVER_ERROR.
                        report(e)
                        when (failed.error) {
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                    // Example: "invalid_time" becomes "invalid_time: " and null becomes "".
                    failed.error = if (failed.error == null) "" else "${failed.error}: "
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        code.name,
                        url.encodedPath,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(code, failed.message)
                } catch (e: Throwable) {
                    // Any other throwable while decoding is recorded and rethrown as
                    // NETWORK_ERROR, which the loop below retries.
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        ErrorCode.NETWORK_ERROR.name,
                        url.encodedPath,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        e.message ?: "Unknown Exception"
                    )
                }
                success.data!!
            }

            // Up to three attempts retried on network errors with a doubling delay, then one last attempt.
            var retryDelay = 1000L
            // Worked schedule: waits of 1000, 2000 and 4000 ms after the first three NETWORK_ERROR
            // failures, then one final call after the loop whose errors reach the caller.
            repeat(3) {
                try {
                    return createOrder()
                } catch (e: Throwable) {
                    // Only a NETWORK_ERROR PaymentException is retried; any other throwable, other
                    // PaymentException codes included, is rethrown at once.
                    if (e is PaymentException && e.code == ErrorCode.NETWORK_ERROR) {
                        delay(retryDelay)
                        // Doubles the wait with a cap of 5000 ms; after the third failure it
                        // becomes min(8000, 5000) = 5000.
                        retryDelay = (retryDelay * 2.0).toLong().coerceAtMost(5000L)
                    } else throw e
                }
            }
            // Final attempt without a catch.
            return createOrder()
        }


        // Posts the order finish request, reads the reply and maps any failure to a payment exception.
        suspend fun finishOrder(
            id: String,
            orderToken: String,
            purchaseToken: String,
        ): ORDERS.FINISH.RESPONSE {
            val path = CONFIG.ORDERSV2.FINISH
            // The request bean, holding the order id and both tokens.
            val REQUEST = ORDERS.FINISH.REQUEST().apply {
                this.id = id
                this.orderToken = orderToken
                this.purchaseToken = purchaseToken
            }

            val urlStr = path.encodedPath
            // Opens the timing record keyed by the finish path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(urlStr)
            var statusCode = -1
            val resp: HttpResponse = try {
                // The positional false is encodeInQuery: a form POST, with the trailing block
                // adding no settings.
                client.submitForm(path.encodedPath, parametersOf(Properties.encodeToStringMap(REQUEST).map {
                    it.key.replace(".", "_") to listOf(it.value)
                }.toMap()), false) {
                }
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    urlStr,
                    0,
                    statusCode,
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")            }

            // This try is an expression whose only normal value is the JsonConvertException from
            // the success decode: a decoded envelope returns from the function, and any other
            // throwable is recorded and rethrown as NETWORK_ERROR. The chained also blocks then
            // report that exception, parse the failure body, map it and throw.
            try {
                // Read before decoding so every later report carries the status.
                statusCode = resp.status.value
                val SUCCESS =
                    resp.call.body<RESPONSE.SUCCESS<ORDERS.FINISH.RESPONSE>>()
                val bodySize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    urlStr,
                    bodySize,
                    statusCode,
                )
                // Returns from finishOrder; a null data throws here and lands in the Throwable
                // clause below as NETWORK_ERROR.
                return SUCCESS.data!!
            } catch (e: JsonConvertException) {
                // The caught exception itself becomes the value of the try, which the also blocks
                // receive as it.
                e
            } catch (e: Throwable) {
                val bodySize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    urlStr,
                    bodySize,
                    statusCode,
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }.also {
                // Reports the JsonConvertException from the success decode.
                it.report()
            }.also {
                try {
                    // Second decode of the same response as the failure envelope.
                    val FAILED = resp.call.body<RESPONSE.FAILED>()
                    // A missing data field throws NullPointerException, which the Throwable clause
                    // turns into the placeholder ERROR.
                    FAILED.data!!
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.message = e.message ?: "Unknown Exception"
                    }
                }.also {
                    @Suppress("USELESS_CAST")
                    val ERROR_CODE: ErrorCode =
                        try {
                            // null is matched explicitly with the same INTERNAL_SERVER_ERROR
                            // result as the else branch; the rest follows the shared mapping.
                            when (it.error) {
                                null -> ErrorCode.INTERNAL_SERVER_ERROR

                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                                "business_code_error" -> ErrorCode.fromInt(it.code) ?: ErrorCode.NETWORK_ERROR
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        } catch (e: IllegalArgumentException) {
                            // Fallback when the mapping throws IllegalArgumentException; such
                            // replies end as INTERNAL_SERVER_ERROR.
                            e.report()
                            when (it.error) {
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    // Applied after the mapping: null becomes "", and += concatenates so
                    // "access_denied" becomes "access_denied: ".
                    if (it.error == null) {
                        it.error = ""
                    } else {
                        it.error += ": "
                    }

                    val errorReason = ERROR_CODE.name
                    // The body is read again only to measure its size for the failure report.
                    val bodySize = resp.readBytes().size.toLong()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        errorReason,
                        urlStr,
                        bodySize,
                        statusCode,
                    )
                    // Ends the chain; the caller gets the mapped code and the failure body's
                    // message.
                    throw PaymentException(
                        code = ERROR_CODE,
                        message = it.message
                    )
                }
            }
        }


        /**
         * Fetches an order with the id in the query string of a GET. A decoded success returns
         * from inside the try; in the JsonConvertException case the try's value is the failure
         * ERROR, which drives the mapping below.
         */
        suspend fun getOrder(id: String): ORDERS.GET.RESPONSE {
            val path = CONFIG.ORDERSV2.GET
            val body = ORDERS.GET.REQUEST().apply {
                this.id = id
            }
            val canonicalPath = path.encodedPath
            // Opens the timing record keyed by the get-order path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(canonicalPath)
            // Starts at 0 and is set to the body size just before each report that uses it.
            var callSize: Long = 0
            var code: Int = -1
            // Declared without a value and assigned inside the try; the catch always throws, so
            // resp is definitely assigned afterwards.
            var resp: HttpResponse
            try {
                // Request fields go into the query string; dots in keys become underscores
                resp = client.submitForm(
                    path.encodedPath,
                    parametersOf(
                        Properties.Default.encodeToStringMap(body).map { (k, v) ->
                            k.replace(".", "_") to listOf(v)
                        }.toMap()
                    ),
                    encodeInQuery = true
                )
            } catch (e: Throwable) {
                e.report()
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    canonicalPath,
                    0,
                    code
                )
                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = e.message ?: "Unknown Exception"
                )
            }
            val res: ERROR = try {
                // Read before decoding so every later report carries the status.
                code = resp.status.value
                // A mismatch with the success envelope throws JsonConvertException and moves to
                // the failure parsing.
                val json: RESPONSE.SUCCESS<ORDERS.GET.RESPONSE> = resp.body()
                callSize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    canonicalPath,
                    callSize,
                    code
                )
                // Returns from getOrder; a null data throws here and is caught below as
                // NETWORK_ERROR.
                return json.data!!
            } catch (e: JsonConvertException) {
                e.report()
                try {
                    // Second decode of the same response; its data becomes res.
                    resp.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither envelope matched, so a placeholder ERROR becomes res.
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    e.report()
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.message = e.message ?: "Unknown Exception"
                    }
                }
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                callSize = resp.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    canonicalPath,
                    callSize,
                    code
                )
                throw PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = e.message ?: "Unknown Exception"
                )
            }
            var errorCode: ErrorCode
            try {
                // Shared identifier mapping onto ErrorCode, applied to res.
                errorCode = when (res.error) {
                    "business_code_error" -> {
                        ErrorCode.fromInt(res.code) ?: ErrorCode.NETWORK_ERROR
                    }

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
            } catch (e: IllegalArgumentException) {
                // Fallback when the mapping throws IllegalArgumentException; such replies end as
                // INTERNAL_SERVER_ERROR.
                e.report()
                errorCode = when (res.error) {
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
            // Applied after the mapping: "invalid_time" becomes "invalid_time: " and null becomes
            // "".
            res.error = if (res.error == null) "" else res.error + ": "
            callSize = resp.readBytes().size.toLong()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false,
                errorCode.name,
                canonicalPath,
                callSize,
                code
            )
            // The caller gets the mapped code and the failure body's message.
            throw PaymentException(
                code = errorCode,
                message = res.message
            )
        }

        /**
         * Posts a payment order as a form and returns the order content;
         * failures are turned into a [PaymentException].
         */
        suspend inline fun <reified PARAMS, reified CONTENT> pay(
            id: String,
            provider: String,
            method: String,
            methodType: String,
            methodHash: String,
            params: PARAMS
        ): ORDERS.PAY.RESPONSE<CONTENT> {
            // The order PAY path.
            val url = CONFIG.ORDERSV2.PAY
            val body = ORDERS.PAY.REQUEST<PARAMS>()
                .apply {
                    this.id = id
                    this.provider = provider
                    this.method = method
                    this.methodType = methodType
                    this.methodHash = methodHash
                    this.params = params
                }

            // Opens the timing record keyed by the pay path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)

            val response = runCatching {
                // encodeInQuery = false: a form POST. associateBy keeps the last value when two
                // keys become equal after the '.' to '_' replacement, for example "a.b" and "a_b".
                client.submitForm(
                    url = url.encodedPath,
                    // Nested property keys use "_" instead of "." in the form
                    formParameters = parametersOf(
                        Properties.encodeToStringMap(body).entries
                            .associateBy({ it.key.replace(".", "_") }, { listOf(it.value) })
                    ),
                    encodeInQuery = false,
                    block = {},
                )
            }.getOrElse {
                it.report()
                // Sends -1 directly, since no status exists yet, and size 0.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    0,
                    -1
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, it.message ?: "Unknown Exception")
            }
            // Read once the request has returned, outside the decoding try, so every later report
            // carries it.
            val code = response.status.value
            val success = try {
                // also runs the success report only after the decode has worked.
                response.body<RESPONSE.SUCCESS<ORDERS.PAY.RESPONSE<CONTENT>>>().also {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        url.encodedPath,
                        response.readBytes().size.toLong(),
                        code
                    )
                }
            } catch (e: JsonConvertException) {
                // Not a success body: fall through and read it as a failure
                e.report()
                // A mismatch yields null, which sends control to the failure parsing after the
                // try.
                null
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded and rethrown as NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    response.readBytes().size.toLong(),
                    code
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            if (success != null) {
                // A null payload makes !! throw NullPointerException to the caller.
                return success.data!!
            }

            // runCatching captures any throwable from the failure decode; the when below separates
            // a schema mismatch from other errors.
            val error = runCatching { response.body<RESPONSE.FAILED>().data }.getOrElse {
                when (it) {
                    is JsonConvertException -> {
                        // Neither envelope matched, so the placeholder is used without reporting.
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    }

                    else -> {
                        // Any other error is reported, and its message, or the fallback text,
                        // becomes the description.
                        it.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = it.message ?: "Unknown Exception"
                        }
                    }
                }
            }

            val errorCode = try {
                // Shared identifier mapping onto ErrorCode, written with block branches.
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
                // Fallback when the mapping throws IllegalArgumentException; such replies end as
                // INTERNAL_SERVER_ERROR.
                e.report()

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

            // Applied after the mapping: null becomes "" and "access_denied" becomes
            // "access_denied: ".
            error.error = if (error.error == null) {
                ""
            } else {
                "${error.error}: "
            }
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false,
                errorCode.name,
                url.encodedPath,
                response.readBytes().size.toLong(),
                code
            )
            // The caller gets the mapped code and the failure body's message.
            throw PaymentException(errorCode, error.message)
        }


        /**
         * 查询未完成订单
         * @param clientId 游戏端标识，游戏接入时获得
         * @param openId 来源于登录用户信息
         */
        suspend fun queryUnfinished(
            clientId: String,
            openId: String
        ): ORDERS.QUERY_UNFINISHED.RESPONSE {
            val path = CONFIG.ORDERSV2.QUERY_UNFINISHED
            val request = ORDERS.QUERY_UNFINISHED.REQUEST()
            request.clientId = clientId
            request.openId = openId
            // Opens the timing record keyed by the unfinished-orders path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            var statusCode: Int = -1
            // The request fields are sent as query parameters; dots in keys become underscores
            val response = kotlin.runCatching {
                // The positional true is encodeInQuery, so clientId and openId go into the URL of
                // a GET.
                client.submitForm(
                    path.encodedPath,
                    parametersOf(
                        Properties.encodeToStringMap(request)
                            .map { it.key.replace(".", "_") to listOf(it.value) }
                            .toMap()
                    ),
                    true
                )
            }.getOrElse {
                report(it)
                // No response exists, so the report carries size 0 and status -1.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    0L,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR,
                    it.message ?: "Unknown Exception")
            }
            // The try yields the failure ERROR: success returns from inside run, and only the
            // JsonConvertException branch produces a value.
            val errorResponse: ERROR = try {
                // Read before decoding so every later report carries the status.
                statusCode = response.status.value
                // run makes the decoded envelope the receiver, so this.data is its payload.
                response.body<RESPONSE.SUCCESS<ORDERS.QUERY_UNFINISHED.RESPONSE>>().run {
                    val bytes = response.readBytes()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        path.encodedPath,
                        bytes.size.toLong(),
                        statusCode
                    )
                    // run is inline, so this returns from queryUnfinished; a null data throws here
                    // and is caught below as NETWORK_ERROR.
                    return this.data!!
                }
            } catch (e: JsonConvertException) {
                report(e)
                // Not a success body: try to read it as a failure body instead
                try {
                    // Second decode of the same response as the failure envelope.
                    response.body<RESPONSE.FAILED>().data
                } catch (parseError: JsonConvertException) {
                    ERROR().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (parseError: Throwable) {
                    report(parseError)
                    ERROR().apply {
                        message = "UNKNOWN"
                        description = parseError.message ?: "Unknown Exception"
                    }
                }
            } catch (e: Throwable) {
                // Any other throwable while decoding is recorded with the body size and rethrown
                // as NETWORK_ERROR.
                val bytes = response.readBytes()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    bytes.size.toLong(),
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR,
                    e.message ?: "Unknown Exception")
            }
            // Despite its name, errorObject holds an ErrorCode chosen by the shared identifier
            // mapping.
            val errorObject = try {
                when (errorResponse.error) {
                    "business_code_error" -> {
                        ErrorCode.fromInt(errorResponse.code) ?: ErrorCode.NETWORK_ERROR
                    }
                    "access_denied" -> {
                        ErrorCode.NOT_LOGIN
                    }
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
            } catch (e: IllegalArgumentException) {
                // Fallback when the mapping throws IllegalArgumentException; such replies end as
                // INTERNAL_SERVER_ERROR.
                report(e)
                when (errorResponse.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // Applied after the mapping: null becomes "", and += concatenates so "invalid_time"
            // becomes "invalid_time: ".
            if (errorResponse.error == null) {
                errorResponse.error = ""
            } else {
                errorResponse.error += ": "
            }
            // The body is read again only to measure its size for the failure report.
            val bytes = response.readBytes()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false,
                errorObject.name,
                path.encodedPath,
                bytes.size.toLong(),
                statusCode
            )
            // The caller gets the mapped code and the failure body's message.
            throw PaymentException(errorObject, errorResponse.message)
        }


        // 重试辅助
        suspend fun <T> retryWith(
            times: Int,
            initialDelay: Long,
            maxDelay: Long,
            factor: Double,
            retryError: ErrorCode? = null,
            block: suspend () -> T,
        ): T {
            // Example: times = 3, initialDelay = 500, maxDelay = 1500 and factor = 2.0 give two
            // guarded calls with waits of 500 and 1000 ms, then a final unguarded call. With times
            // of 1 or less, repeat runs zero times and block is called exactly once.
            var delayMs = initialDelay
            repeat(times - 1) {
                try {
                    return block()
                } catch (e: PaymentException) { // 只重试网络层或指定错误
                    // Exceptions other than PaymentException are not caught here and end the loop
                    // at once.
                    if (e.code != ErrorCode.NETWORK_ERROR && (retryError == null || e.code != retryError)) throw e
                }
                delay(delayMs)
                // Multiplies the wait by factor and caps it at maxDelay; in the example above 1000
                // × 2.0 = 2000 becomes 1500.
                delayMs = (delayMs * factor).toLong().coerceAtMost(maxDelay)
            }
            return block() // 最后一次
        }
    }
}
