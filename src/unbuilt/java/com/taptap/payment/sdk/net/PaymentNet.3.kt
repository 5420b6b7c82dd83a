package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.CHECKOUT
import com.taptap.payment.sdk.net.bean.CHECKOUTV2
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

internal class PaymentNet {
    companion object {
        suspend fun checkout(id: String, quantity: Int): CHECKOUTV2.RESPONSE {
            val path = CONFIG.CHECKOUT
            val requestBody = CHECKOUT.REQUEST().apply {
                openId = id
                this.quantity = quantity
            }

            // Started once per call; a result is sent below on the success, network-failure and
            // server-error paths.
            TapPaymentTechnologyTrack.startNetWorkPerformance(
                path.encodedPath
            )

            // Stays -1 if the request throws before any response arrives, so that failure is
            // reported with status -1 and a byte size of 0.
            var statusCode = -1
            val response: HttpResponse = try {
                // With encodeInQuery set, the parameters travel in the URL query of a GET request
                // rather than in a form body.
                getClient().submitForm(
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
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    path.encodedPath,
                    0,
                    statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // A body that does not parse as the success envelope yields null and falls through to
            // be parsed as RESPONSE.FAILED; any other failure here becomes NETWORK_ERROR.
            val data = try {
                statusCode = response.status.value
                response.body<RESPONSE.SUCCESS<CHECKOUTV2.RESPONSE>>().also {
                    val byteSize = response.readBytes().size.toLong()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true, "", path.encodedPath, byteSize, statusCode
                    )
                }
            } catch (e: JsonConvertException) {
                report(e)
                null
            } catch (e: Throwable) {
                val byteSize = response.readBytes().size.toLong()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, ErrorCode.NETWORK_ERROR.name, path.encodedPath, byteSize, statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            data?.let {
                return it.data!!
            }

            // An unparseable failure body becomes a locally built ERROR, so this step does not
            // throw.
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

            // A business code with no matching ErrorCode falls back to NETWORK_ERROR. If the
            // mapping throws IllegalArgumentException, the fallback below sends
            // business_code_error to INTERNAL_SERVER_ERROR.
            val errorCode = try {
                when (error.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR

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
            error.error = if (error.error == null) "" else error.error + ": "

            // The failure report carries the body size together with the mapped error code.
            val byteSize = response.readBytes().size.toLong()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false, errorCode.name, path.encodedPath, byteSize, statusCode
            )

            throw PaymentException(
                errorCode,
                error.message
            )
        }
    }
}
