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
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {

    object ordersV2 {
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

            // Every exit below, whether return or throw, sends exactly one matching performance
            // result for this path.
            TapPaymentTechnologyTrack.startNetWorkPerformance(url.encodedPath)

            // A request that fails before any response arrives is tracked with size 0 and status
            // -1, then rethrown as NETWORK_ERROR.
            val response = runCatching {
                // Properties flattens nested fields with ".", so a key such as "params.x" is sent
                // as "params_x"; encodeInQuery = false keeps the fields in the body.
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
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url.encodedPath,
                    0,
                    -1
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, it.message ?: "Unknown Exception")
            }
            val code = response.status.value
            // Only a JSON mismatch falls through to failure parsing; any other error while reading
            // the body ends the call as NETWORK_ERROR.
            val success = try {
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
                null
            } catch (e: Throwable) {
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
                return success.data!!
            }

            // A failure body that cannot be parsed becomes a local ERROR instead of throwing, so a
            // PaymentException is always raised below.
            val error = runCatching { response.body<RESPONSE.FAILED>().data }.getOrElse {
                when (it) {
                    is JsonConvertException -> {
                        ERROR().apply {
                            message = "INTERNAL_SERVER_ERROR"
                            description =
                                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                        }
                    }

                    else -> {
                        it.report()
                        ERROR().apply {
                            message = "UNKNOWN"
                            description = it.message ?: "Unknown Exception"
                        }
                    }
                }
            }

            // If building the code throws IllegalArgumentException, the keys are mapped again
            // without the business-code lookup, so "business_code_error" then ends as
            // INTERNAL_SERVER_ERROR.
            val errorCode = try {
                when (error.error) {
                    "access_denied" -> {
                        ErrorCode.NOT_LOGIN
                    }

                    "invalid_time" -> {
                        ErrorCode.TIME_NOT_SYNC
                    }

                    "business_code_error" -> {
                        // A business code that fromInt does not know (null) is reported as
                        // NETWORK_ERROR.
                        ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                    }

                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
            } catch (e: IllegalArgumentException) {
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

            // Turns the key into a prefix, e.g. "invalid_time" becomes "invalid_time: "; a null
            // key becomes "".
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
            // The thrown message is error.message.
            throw PaymentException(errorCode, error.message)
        }

    }

}
