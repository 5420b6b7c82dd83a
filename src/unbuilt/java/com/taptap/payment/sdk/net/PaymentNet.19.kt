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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

// This file shows part of the PaymentNet class: the ordersV2 object, which closes
// orders and confirms payment over the network. The members it uses, declared in
// other parts of the class:
//   class CONFIG
//   companion object, with val client: HttpClient
open class PaymentNet {
    object ordersV2{
        /**
         * A call that takes longer than totalTimeout milliseconds throws
         * TimeoutCancellationException, and null data fails the `!!`.
         */
        suspend fun confirmPaid(orderId: String, totalTimeout: Long): ORDERS.GET.RESPONSE = withTimeout(totalTimeout) {
            return@withTimeout (
                    client.post(CONFIG.ORDERSV2.GET.V2.PAID.encodedPath) {
                        contentType(ContentType.parse("application/x-www-form-urlencoded"))
                        setBody(
                            Parameters.build {
                                append("order_id", orderId)
                            }.formUrlEncode()
                        )
                    }.body<RESPONSE.SUCCESS<ORDERS.GET.RESPONSE>>().data)!!
        }

        suspend fun close(id: String): String
        {
            val path = CONFIG.ORDERSV2.CLOSE
            val request = ORDERS.CLOSE.REQUEST().apply {
                this.id = id
            }
            val encodedPath = path.encodedPath
            // Each failure branch below sends a result for this same path before throwing.
            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
            // HTTP status of the response, -1 until one is received
            var status = -1
            val response: HttpResponse
            try{
                response = client.submitForm(
                    url = path.encodedPath,
                    formParameters =
                    parametersOf(
                        Properties.encodeToStringMap(request).map {
                            // Nested properties are flattened with dotted keys, and the dots
                            // become underscores in form field names, so "a.b" is sent as "a_b".
                            it.key.replace(".", "_") to listOf(it.value)
                        }.toMap()
                    ),
                    encodeInQuery = false,
                ) {}
            }catch (throwable: Throwable){
                report(throwable)
                // No response was received, so this reports status -1 and a size of 0.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, status)
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            val success: RESPONSE.SUCCESS<String?>
            try{
                // The status is taken before parsing the body, so the failure reports below carry
                // the real HTTP status.
                status = response.status.value
                success = response.call.body<RESPONSE.SUCCESS<String?>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", encodedPath, response.readBytes().size.toLong(), status)
            }catch (exception: JsonConvertException){
                report(exception)
                // The body is not a success response, so read it as a failure
                val error: ERROR = try {
                    response.call.body<RESPONSE.FAILED>().data
                } catch (_: JsonConvertException) {
                    // The body matches neither the success shape nor the failure shape.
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
                // If the first mapping throws IllegalArgumentException, the fallback has no
                // business_code_error case, so that error becomes INTERNAL_SERVER_ERROR.
                val code: ErrorCode = try {
                    when (error.error) {
                        "business_code_error" -> ErrorCode.fromInt(error.code) ?: ErrorCode.NETWORK_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (illegalArgument: IllegalArgumentException) {
                    report(illegalArgument)
                    when (error.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                if (error.error == null) {
                    error.error = ""
                } else {
                    error.error = error.error + ": "
                }
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, code.name, encodedPath, response.readBytes().size.toLong(), status)
                // This exception leaves the method as is, because the catch below only covers the
                // try block and not this handler.
                throw PaymentException(code, error.message)
            }catch (throwable: Throwable){
                // Other failures while reading the response are reported as NETWORK_ERROR, with
                // the status if one was read.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, response.readBytes().size.toLong(), status)
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // A success response with null data throws NullPointerException here, outside the try
            // blocks.
            return success.data!!
        }
    }

}
