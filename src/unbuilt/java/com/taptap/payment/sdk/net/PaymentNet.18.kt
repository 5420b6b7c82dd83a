package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.delay
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {
    object ordersV2 {
        // Retries on network errors and on ORDER_NOT_APPROVED, doubling the delay up to 5 seconds,
        // then makes one last attempt whose errors are passed on.
        suspend inline fun <reified PARAMS, reified CONTENT> authorize(
            id: String,
            params: PARAMS
        ): ORDERS.AUTHORIZE.RESPONSE<CONTENT> {
            var delayTime = 1000L
            // Three retried attempts, then the final one after the loop: at most four requests,
            // with waits of 1 s, 2 s and 4 s (7 s in total) between them.
            for (i in 0..2) {
                try {
                    val path = CONFIG.ORDERSV2.AUTHORIZE
                    val request = ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply {
                        this.id = id
                        this.params = params
                    }
                    TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
                    // Stays -1 when no response arrives, so the tracker records -1 as the status.
                    var result = -1
                    val call = try {
                        client.submitForm(
                            url = path.encodedPath,
                            formParameters = parametersOf(Properties.Default.encodeToStringMap(request).map {
                                // Properties flattens nested fields into dot-separated keys, so a
                                // nested params field is sent as params_<field>.
                                it.key.replace(".", "_") to listOf(it.value)
                            }.toMap())
                        )
                    } catch (e: Throwable) {
                        e.report()
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false,
                            "NETWORK_ERROR",
                            path.encodedPath,
                            0,
                            result
                        )
                        // Transport failures become NETWORK_ERROR so the loop retries them; 0
                        // bytes are reported because there is no response.
                        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                    }

                    val data = try {
                        // The status is read before decoding so that every failure report after
                        // this point carries the HTTP status.
                        result = call.status.value
                        // The success shape is tried first; a JsonConvertException sends the same
                        // response to the failure-shape decode below.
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
                            call.body<RESPONSE.FAILED>().data
                        } catch (e: JsonConvertException) {
                            // Neither shape decoded, so a locally built ERROR is used instead of
                            // the server's.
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
                                this.description = e.message ?: "Unknown Exception"
                            }
                        }
                        // A business_code_error whose code fromInt does not know becomes
                        // NETWORK_ERROR, so the loop retries it like a transport failure.
                        val errorCode = try {
                            when (error.error) {
                                "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                                "access_denied" -> ErrorCode.NOT_LOGIN
                                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                                else -> ErrorCode.INTERNAL_SERVER_ERROR
                            }
                        } catch (e: IllegalArgumentException) {
                            e.report()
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
                            call.readBytes().size.toLong(),
                            result
                        )
                        // Thrown from inside a catch clause, so the Throwable clause below does
                        // not catch it; the outer PaymentException handler decides whether to
                        // retry.
                        throw PaymentException(errorCode, error.message)
                    } catch (e: Throwable) {
                        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                            false,
                            "NETWORK_ERROR",
                            path.encodedPath,
                            call.readBytes().size.toLong(),
                            result
                        )
                        throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
                    }
                    // A success response with null data throws NullPointerException, which the
                    // PaymentException handler does not catch, so it ends the call without a
                    // retry.
                    return data.data!!
                } catch (e: PaymentException) {
                    // Only NETWORK_ERROR and ORDER_NOT_APPROVED fall through to the delay and
                    // retry; every other PaymentException leaves at once.
                    when {
                        e.code == ErrorCode.NETWORK_ERROR -> Unit
                        e.code != ErrorCode.ORDER_NOT_APPROVED -> throw e
                    }
                    delay(delayTime)
                    // After the third wait this becomes 5000, but no further delay uses it.
                    delayTime = (delayTime * 2.0).toLong().coerceAtMost(1000L * 5)
                }
            }
            // None of this attempt's errors are caught here, so its PaymentException, including
            // NETWORK_ERROR and ORDER_NOT_APPROVED, reaches the caller.
            val path = CONFIG.ORDERSV2.AUTHORIZE
            val request = ORDERS.AUTHORIZE.REQUEST<PARAMS>().apply {
                this.id = id
                this.params = params
            }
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
                result = call.status.value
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
                        this.description = e.message ?: "Unknown Exception"
                    }
                }
                val errorCode = try {
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    e.report()
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                error.error = if (error.error == null) "" else "${error.error}: "
                // The reported code is the mapped ErrorCode name, not the server's error string.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    errorCode.name,
                    path.encodedPath,
                    call.readBytes().size.toLong(),
                    result
                )
                throw PaymentException(errorCode, error.message)
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    path.encodedPath,
                    call.readBytes().size.toLong(),
                    result
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            return data.data!!
        }
    }
}
