/*
 * Creates a purchase order for an IPayment by posting a form to the order-creation endpoint and
 * returning the decoded order content. The request object is flattened into form fields, sent with
 * the shared PaymentNet client, and timed through TapPaymentTechnologyTrack, which gets one result
 * call for every attempt. A success body yields its data; a failure body is mapped to an ErrorCode
 * and thrown as PaymentException. Only PaymentException with NETWORK_ERROR leads to another
 * attempt, so a call makes at most four attempts.
 */
package com.taptap.payment.sdk.payments

import android.text.TextUtils

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack

import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException

import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

internal suspend inline fun <reified PARAMS, reified CONTENT> IPayment<CONTENT>.createPurchaseNet(
    item: String,
    method: METHOD,
    price: PRICE,
    deviceData: String? = null,
    extra: String? = null,
    params: PARAMS? = null,
): ORDERS.RESPONSE<CONTENT> {
    // Backoff before each retry: 1000, 2000, then 4000 ms, with every step capped at 5000 ms.
    var delay = 1000L
    var retryCount = 0
    val unknownErrorMessage = "Unknown Exception"

    // Up to 3 retries with exponential backoff, only for network errors
    while (true) {
        try {
            val path = PaymentNet.CONFIG.ORDERSV2.CREATE

            val request = ORDERS.CREATE.REQUEST<PARAMS>().apply {
                this.item = item
                this.provider = method.provider
                this.method = method.method
                this.methodType = method.type.name
                this.methodHash = method.methodHash
                // Every order is created with a quantity of exactly one.
                this.quantity = 1
                // DO NOT USE isNullOrEmpty() method
                if (!TextUtils.isEmpty(extra)) {
                    this.extra = extra
                }
                this.deviceData = deviceData
                this.params = params
                // The price goes into the form as a single JSON string field, not as flattened
                // fields.
                this.price = Json { ignoreUnknownKeys = true }.encodeToString(price)
            }

            val encodedPath = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
            // Stays -1 when the request itself fails, so those tracking results carry no HTTP
            // status.
            var status = -1
            val response: HttpResponse = try {
                // Form keys use "_" instead of the "." of nested properties
                val parameters = parametersOf(
                    Properties.encodeToStringMap(request)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()
                )
                // With encodeInQuery set to false, Ktor sends the parameters as a form-encoded
                // body rather than in the URL.
                PaymentNet.client.submitForm(path.encodedPath, parameters, false) {}
            } catch (e: Throwable) {
                // Any failure before a response arrives becomes NETWORK_ERROR, which the outer
                // catch retries, and is tracked with a size of 0.
                report(e)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    encodedPath,
                    0L,
                    status
                )
                throw PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    e.message ?: unknownErrorMessage
                )
            }

            val responseContent = try {
                // The status is read before decoding, so every failure branch below reports the
                // real HTTP status.
                status = response.status.value
                val body =
                    response.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<CONTENT>>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    encodedPath,
                    response.readBytes().size.toLong(),
                    status
                )
                body
            } catch (e: JsonConvertException) {
                report(e)

                // Falls back to a synthetic ERROR when the failure body cannot be decoded either,
                // so the mapping below always has an object to read.
                var responseBody = try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
                    ERROR().apply {
                        this.message = "INTERNAL_SERVER_ERROR"
                        this.description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    report(e)
                    ERROR().apply {
                        this.message = "UNKNOWN"
                        this.description = e.message ?: unknownErrorMessage
                    }
                }

                val error = try {
                    // The code sent with business_code_error is used only when ErrorCode.fromInt
                    // knows it. An unknown code becomes NETWORK_ERROR and is therefore retried.
                    when (responseBody.error) {
                        null -> ErrorCode.INTERNAL_SERVER_ERROR
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "business_code_error" -> ErrorCode.fromInt(responseBody.code)
                            ?: ErrorCode.NETWORK_ERROR

                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                } catch (e: IllegalArgumentException) {
                    report(e)
                    // Repeats the mapping without the business-code case if it threw
                    // IllegalArgumentException.
                    when (responseBody.error) {
                        "access_denied" -> ErrorCode.NOT_LOGIN
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        else -> ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                responseBody = responseBody.apply {
                    // Turns the error label into a prefix: "access_denied" becomes "access_denied:
                    // " and null becomes an empty string.
                    this.error = this.error?.let { "$it: " } ?: ""
                }
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    error.name,
                    encodedPath,
                    response.readBytes().size.toLong(),
                    status
                )
                // Kotlin does not let a sibling catch clause catch this exception. It reaches the
                // outer catch as is, and is retried only when the mapped code is NETWORK_ERROR.
                throw PaymentException(error, responseBody.message)
            } catch (e: Throwable) {
                // Other failures while reading the body are treated as network errors, so they are
                // retried.
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    ErrorCode.NETWORK_ERROR.name,
                    encodedPath,
                    response.readBytes().size.toLong(),
                    status
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, e.message ?: unknownErrorMessage)
            }

            // A success body with null data throws NullPointerException. That is not a
            // PaymentException, so the outer catch rethrows it without retrying.
            return responseContent.data!!
        } catch (e: Throwable) {
            // Once three retries are used, or for any other error, the exception goes to the
            // caller unchanged.
            if (retryCount < 3 && e is PaymentException && e.code == ErrorCode.NETWORK_ERROR) {
                delay(delay)
                delay = (delay * 2).coerceAtMost(5000)
                retryCount += 1
            } else {
                throw e
            }
        }
    }
}
