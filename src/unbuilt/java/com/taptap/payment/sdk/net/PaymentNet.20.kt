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
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import kotlin.ranges.coerceAtMost

internal open class PaymentNet {
    companion object

    internal object ordersV2 {
        suspend inline fun <reified PARAMS, reified CONTENT> create(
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
            // Held in a lambda so every attempt rebuilds the request and starts a fresh
            // performance measurement.
            val createOrder: suspend () -> ORDERS.CREATE.RESPONSE<CONTENT> = {
                val url = CONFIG.ORDERSV2.CREATE
                val request = ORDERS.CREATE.REQUEST<PARAMS>().also {
                    it.item = item
                    it.provider = provider
                    it.method = method
                    it.methodType = methodType
                    it.methodHash = methodHash
                    it.quantity = quantity
                    // A null or empty extra leaves the request's own default in place.
                    if (!TextUtils.isEmpty(extra)) {
                        it.extra = extra
                    }
                    it.deviceData = deviceData
                    it.params = params
                    // The price goes into the form as a single JSON string field, not as flattened
                    // form keys.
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
                    // Properties flattens nested fields into dotted keys, so "params.x" is sent as
                    // "params_x".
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
                    // The status is still -1 here because no response was received.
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
                    // Set before decoding so the failure branches report the real HTTP status.
                    statusCode = response.status.value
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
                    // The success shape did not match, so the body is decoded again as the error
                    // shape.
                    val failed = try {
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
                            it.description = e.message ?: "Unknown Exception"
                        }
                    }
                    val code = try {
                        when (failed.error) {
                            "business_code_error" -> ErrorCode.fromInt(failed.code) ?: ErrorCode.NETWORK_ERROR
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> {
                                ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        // If the mapping throws, business_code_error falls through to
                        // INTERNAL_SERVER_ERROR.
                        report(e)
                        when (failed.error) {
                            "access_denied" -> ErrorCode.NOT_LOGIN
                            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                            else -> ErrorCode.INTERNAL_SERVER_ERROR
                        }
                    }
                    // This must run after the mapping above, which reads the raw error value.
                    failed.error = if (failed.error == null) "" else "${failed.error}: "
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        code.name,
                        url.encodedPath,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    // Thrown from a catch clause, so the sibling catch (Throwable) below does not
                    // rewrap it.
                    throw PaymentException(code, failed.message)
                } catch (e: Throwable) {
                    // Any other failure, including an undecodable body, becomes NETWORK_ERROR and
                    // is retried.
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
            repeat(3) {
                try {
                    // repeat is inline, so this returns straight from create.
                    return createOrder()
                } catch (e: Throwable) {
                    if (e is PaymentException && e.code == ErrorCode.NETWORK_ERROR) {
                        delay(retryDelay)
                        // Waits are 1000, 2000 and 4000 ms; the cap of 5000 only shows in the
                        // unused value after the third wait.
                        retryDelay = (retryDelay * 2.0).toLong().coerceAtMost(5000L)
                    } else throw e
                }
            }
            // Any exception from this fourth attempt propagates, NETWORK_ERROR included.
            return createOrder()
        }
    }

}
