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

// This file shows part of the PaymentNet class: the unfinished-order query of ordersV2,
// its request, its response handling and the error mapping that follows.
// Members used here, declared in other parts:
//   class CONFIG
//   companion object
//   val client: HttpClient
@Suppress("BlockingMethodInNonBlockingContext")
class PaymentNet {

    object ordersV2 {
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
            TapPaymentTechnologyTrack.startNetWorkPerformance(path.encodedPath)
            // Stays -1 when no response was received, so a request failure reports -1 as the
            // status.
            var statusCode: Int = -1
            // The request fields are sent as query parameters; dots in keys become underscores
            val response = kotlin.runCatching {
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
                // No response exists here, so the result is reported with size 0 and status -1.
                report(it)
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
            // This value is only reached on failure: the success path returns from inside the try.
            val errorResponse: ERROR = try {
                statusCode = response.status.value
                response.body<RESPONSE.SUCCESS<ORDERS.QUERY_UNFINISHED.RESPONSE>>().run {
                    val bytes = response.readBytes()
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        true,
                        "",
                        path.encodedPath,
                        bytes.size.toLong(),
                        statusCode
                    )
                    // This return leaves queryUnfinished itself, not only run. A null data throws
                    // here and is handled by the Throwable branch as NETWORK_ERROR.
                    return this.data!!
                }
            } catch (e: JsonConvertException) {
                report(e)
                // Not a success body: try to read it as a failure body instead
                try {
                    response.body<RESPONSE.FAILED>().data
                } catch (parseError: JsonConvertException) {
                    // If the failure body can't be parsed either, error stays unset, so the
                    // mapping below yields INTERNAL_SERVER_ERROR.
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
            // Business failures map by numeric code. An unknown code becomes NETWORK_ERROR, and an
            // unrecognised error string becomes INTERNAL_SERVER_ERROR.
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
                // The retry repeats the mapping without the business-code lookup, so
                // business_code_error falls to INTERNAL_SERVER_ERROR.
                report(e)
                when (errorResponse.error) {
                    "access_denied" -> ErrorCode.NOT_LOGIN
                    "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                    else -> ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // A null error becomes empty. Otherwise ": " is appended, e.g. "access_denied" becomes
            // "access_denied: ".
            if (errorResponse.error == null) {
                errorResponse.error = ""
            } else {
                errorResponse.error += ": "
            }
            val bytes = response.readBytes()
            // The tracked reason is the mapped ErrorCode name, not the server's error string.
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                false,
                errorObject.name,
                path.encodedPath,
                bytes.size.toLong(),
                statusCode
            )
            // Only the server message is passed on, not its description or error string.
            throw PaymentException(errorObject, errorResponse.message)
        }

    }

}
