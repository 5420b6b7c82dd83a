package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.GET_PARAMS
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

open class PaymentNet {

    companion object {

        @OptIn(ExperimentalSerializationApi::class)
        suspend fun getProviderParams(): GET_PARAMS.RESPONSE {
            val path: CONFIG.URLPath = CONFIG.GET_PARAMS
            // Empty, so the request carries no form fields; the key rewrite below only matters
            // once entries are added.
            val params = hashMapOf<String, String>()
            val encodedPath = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
            // Stays -1 when the request itself fails, so tracking can tell "no response" apart
            // from a real HTTP status.
            var statusCode = -1

            val response = try {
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
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, "NETWORK_ERROR", encodedPath, 0L, statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val success = try {
                statusCode = response.status.value
                // A body that does not fit the success shape throws JsonConvertException, which
                // leads to the failure-body path.
                val body = response.body<RESPONSE.SUCCESS<GET_PARAMS.RESPONSE>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true, "", encodedPath, response.readBytes().size.toLong(), statusCode
                )
                body
            } catch (e: JsonConvertException) {
                report(e)

                // The success body could not be parsed, so read the failure body instead
                val errorResponse: ERROR = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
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
                    when (errorResponse.error) {
                        "business_code_error" -> {
                            // A business code that fromInt does not know falls back to
                            // NETWORK_ERROR.
                            ErrorCode.fromInt(errorResponse.code) ?: ErrorCode.NETWORK_ERROR
                        }

                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    // Fallback mapping: here "business_code_error" and null both become
                    // INTERNAL_SERVER_ERROR.
                    report(e)
                    when (errorResponse.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Gives "error" a "" or "name: " form; the thrown exception below uses only
                // "message".
                if (errorResponse.error == null) {
                    errorResponse.error = ""
                } else {
                    errorResponse.error = "${errorResponse.error}: "
                }
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, errorCode.name, encodedPath, response.readBytes().size.toLong(), statusCode
                )
                // Thrown from a catch clause, so the Throwable handler of the same try does not
                // catch it and relabel it as NETWORK_ERROR.
                throw PaymentException(errorCode, errorResponse.message)
            } catch (e: Throwable) {
                // Any other failure in status, decoding or byte reading is reported as
                // NETWORK_ERROR.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), statusCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            // Null data throws NullPointerException here, outside the try blocks, not a
            // PaymentException.
            return success.data!!
        }
    }
}
