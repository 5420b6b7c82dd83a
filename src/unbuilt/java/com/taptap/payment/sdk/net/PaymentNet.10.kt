package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.PRODUCT_DETAIL
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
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

open class PaymentNet {

    class products {
        companion object {

            /**
             * Returns the product details or throws PaymentException; every outcome sends exactly
             * one network performance result for this path.
             */
            suspend fun query(ids: Array<String>, clientId: String?): PRODUCT_DETAIL.QUERY.RESPONSE {
                val url = CONFIG.PRODUCTS.QUERY
                val params = PRODUCT_DETAIL.QUERY.REQUEST()
                params.ids = ids.toList()
                // clientId and openUserId are set only when non-empty; otherwise the request keeps
                // their defaults.
                if (!clientId.isNullOrEmpty()) {
                    params.clientId = clientId
                }
                val user = TapSDKManager.loginUser
                val openId = user?.openId
                if (!openId.isNullOrEmpty()) {
                    params.openUserId = openId
                }
                val path = url.encodedPath
                TapPaymentTechnologyTrack.startNetWorkPerformance(path)
                // Stays -1 when the request itself throws, so the network-failure result records
                // -1 rather than an HTTP status.
                var statusCode = -1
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
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        path,
                        0L,
                        statusCode
                    )
                    throw PaymentException(
                        code = ErrorCode.NETWORK_ERROR,
                        description = e.message ?: "Unknown Exception"
                    )
                }
                var success: RESPONSE.SUCCESS<PRODUCT_DETAIL.QUERY.RESPONSE>? = null
                try {
                    // Read before the body is parsed, so a later parse or read failure still
                    // records the real status.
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
                    report(e)
                } catch (e: Throwable) {
                    TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                        false,
                        "NETWORK_ERROR",
                        path,
                        response.readBytes().size.toLong(),
                        statusCode
                    )
                    throw PaymentException(
                        code = ErrorCode.NETWORK_ERROR,
                        description = e.message ?: "Unknown Exception"
                    )
                }
                if (success != null) {
                    return success.data!!
                }
                // The body is read a second time, now as the failure shape.
                val error: ERROR = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    // Neither shape parsed, which points to a response format this SDK doesn't
                    // understand.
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
                    when (error.error) {
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        "business_code_error" -> {
                            // An unknown business code is reported as NETWORK_ERROR.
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
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    path,
                    response.readBytes().size.toLong(),
                    statusCode
                )
                // The caller sees error.message as the description. error.description is not used
                // here.
                throw PaymentException(
                    code = code,
                    description = error.message
                )
            }
        }
    }
}
