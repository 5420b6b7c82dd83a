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
import io.ktor.client.request.header
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class PaymentNet {

    companion object {

        /**
         * Sends the checkout form for the order [id], reports request timing to the
         * tracker and turns failed replies into a [PaymentException].
         */
        @OptIn(ExperimentalSerializationApi::class)
        suspend fun checkout(
            id: String
        ): CHECKOUTV2.RESPONSE {
            val path: CONFIG.URLPath = CONFIG.CHECKOUT
            val request = CHECKOUT.REQUEST()
            request.order = id
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            // Stays -1 when no reply arrives, so the failure report below carries -1 as the
            // status.
            var code = -1
            val response = try {
                // With encodeInQuery set, Ktor sends the parameters in the URL query of a GET
                // request, not in a form body.
                client.submitForm(
                    url = path.encodedPath,
                    formParameters = parametersOf(Properties.Default.encodeToStringMap(request).map {
                        // Properties flattens nested fields into dotted keys, so dots become
                        // underscores, e.g. "a.b" is sent as "a_b".
                        it.key.replace(".", "_") to listOf(it.value)
                    }.toMap()),
                    encodeInQuery = true
                ) {
                    contentType(ContentType.Application.FormUrlEncoded)
                    header(HttpHeaders.Accept, "application/json")
                    header(HttpHeaders.UserAgent, getUserAgentForNet())
                }
            } catch (e: Throwable) {
                report(e)
                // No reply was received, so the reported response size is 0.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", path.encodedPath, 0, code)
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                )
            }

            code = response.status.value
            // A body that does not parse as a success yields null and is then read as a failure
            // reply; any other error is treated as a network error.
            val success = try {
                val result = response.body<RESPONSE.SUCCESS<CHECKOUTV2.RESPONSE>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", path.encodedPath, response.readBytes().size.toLong(), code)
                result
            } catch (e: JsonConvertException) {
                report(e)
                null
            } catch (e: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", path.encodedPath, response.readBytes().size.toLong(), code)
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception"
                )
            }
            if (success != null) {
                return success.data!!
            }

            // The success body could not be parsed; read the reply as a failure instead.
            val data = try {
                response.body<RESPONSE.FAILED>().data
            } catch (e: JsonConvertException) {
                // Neither body shape matched, so the reply format is unknown to this client.
                ERROR().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                report(e)
                ERROR().apply {
                    message = "UNKNOWN"
                    description = e.message ?: "Unknown Exception"
                }
            }
            val errorCode = try {
                when (data.error) {
                    null -> ErrorCode.INTERNAL_SERVER_ERROR

                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                    "access_denied" -> ErrorCode.NOT_LOGIN

                    "business_code_error" -> {
                        // A business code with no matching ErrorCode is reported as NETWORK_ERROR.
                        ErrorCode.fromInt(data.code) ?: ErrorCode.NETWORK_ERROR
                    }

                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            } catch (e: IllegalArgumentException) {
                report(e)
                when (data.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN

                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC

                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }

            // Turns the error into a prefix, e.g. "invalid_time" becomes "invalid_time: ", or ""
            // when absent.
            data.error = if (data.error == null) "" else data.error + ": "
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, errorCode.name, path.encodedPath, response.readBytes().size.toLong(), code)
            throw PaymentException(errorCode, data.message)
        }
    }

}
