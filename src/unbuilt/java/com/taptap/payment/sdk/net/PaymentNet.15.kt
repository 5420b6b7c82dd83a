package com.taptap.payment.sdk.net

import android.text.TextUtils
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

// Excerpt of PaymentNet: this part holds the ordersV2 create call, which builds the
// request, posts it as a form with retries on network errors, and maps the response
// or failure to a result or a PaymentException.
// Members used here and declared elsewhere in the class:
//   class CONFIG
//   companion object, with val client: HttpClient
open class PaymentNet {
    object ordersV2 {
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
            // Retries only NETWORK_ERROR failures, up to 3 times after the first attempt, so at
            // most 4 requests. The waits are 1000, 2000 and 4000 ms, and the 5000 ms cap is never
            // reached with this retry limit.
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
                        // Extra is assigned only when it is non-null and non-empty. Otherwise the
                        // request keeps its own default value.
                        if (!TextUtils.isEmpty(extra)) {
                            this.extra = extra
                        }
                        this.deviceData = deviceData
                        this.params = params
                        // The price is sent as one JSON string field. encodeDefaults keeps fields
                        // left at their default value, which would otherwise be dropped from the
                        // JSON.
                        this.price = Json { encodeDefaults = true }.encodeToString(price)
                    }

                    val path = config.encodedPath
                    TapPaymentTechnologyTrack.startNetWorkPerformance(path)
                    // Stays -1 when no response arrives, so network failures are tracked with
                    // status -1.
                    var statusCode = -1;
                    val response = try {
                        // Nested fields flatten to dotted keys, which are sent with "_" instead,
                        // so a key "a.b" is posted as "a_b". Each value becomes a single-element
                        // list.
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
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false, "NETWORK_ERROR", path, 0L, statusCode
                        )
                        // Uses NETWORK_ERROR so the outer loop treats this failure as retryable.
                        throw PaymentException(
                            ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                        )
                    }

                    val success = try {
                        statusCode = response.status.value
                        response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<CONTENT>>>().also {
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                                true, "", path, response.readBytes().size.toLong(), statusCode
                            )
                        }
                    } catch (e: JsonConvertException) {
                        // The body did not match the success shape, so it is parsed again as a
                        // failure body.
                        report(e)
                        try {
                            response.body<RESPONSE.FAILED>().data
                        } catch (e: JsonConvertException) {
                            // Neither shape matched, so an ERROR is built locally instead of
                            // coming from the server.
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
                        }.run {
                            // For business_code_error the numeric code picks the ErrorCode. An
                            // unknown code falls back to NETWORK_ERROR, which makes the failure
                            // retryable.
                            val errorCode = try {
                                when (error) {
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "business_code_error" -> ErrorCode.fromInt(code)
                                        ?: ErrorCode.NETWORK_ERROR

                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            } catch (e: IllegalArgumentException) {
                                // If the mapping throws, only the two fixed string cases are kept
                                // and the business code is ignored.
                                report(e)
                                when (error) {
                                    "access_denied" -> ErrorCode.NOT_LOGIN
                                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                                }
                            }
                            error = (if (error == null) "" else "$error: ")
                            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                                false, errorCode.name, path, response.readBytes().size.toLong(), statusCode
                            )
                            throw PaymentException(errorCode, message)
                        }
                    } catch (e: Throwable) {
                        // A failure here is mapped to NETWORK_ERROR and so is retried by the outer
                        // loop.
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false, "NETWORK_ERROR", path, response.readBytes().size.toLong(), statusCode
                        )
                        throw PaymentException(
                            ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                        )
                    }
                    // A null data field throws a NullPointerException. That is not a
                    // PaymentException, so it is rethrown without a retry.
                    return success.data!!
                } catch (e: Throwable) {
                    // 只对网络异常进行重试，重试次数用完后直接抛出
                    if (retryCount >= maxRetries || e !is PaymentException || e.code != ErrorCode.NETWORK_ERROR) {
                        throw e
                    }
                }

                // Reached only after a retryable failure. Success returns and every other failure
                // throws.
                retryCount++
                // 等待重试
                delay(backoffTime)
                backoffTime = (backoffTime * 2.0).toLong().coerceAtMost(5000L) // 每次重试时间翻倍（指数退避），最多5秒
            }
        }
    }
}
