package com.taptap.payment.sdk.payments

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.PaymentNet
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.ORDERS
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.third.Braintree
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.readBytes
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

class BraintreePayment : IPayment<ORDERS.PARAMS.BRAINTREE> {

    companion object

    private lateinit var context: Context
    private var deviceData: String? = null
    private val collectDeviceDataDeferred: CompletableDeferred<String> = CompletableDeferred()

    override suspend fun createPurchase(
        productId: String,
        method: METHOD,
        price: PRICE,
        extra: String?
    ): ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE> {
        // The first call waits up to 5 seconds for device data. On timeout deviceData stays null,
        // so later calls wait again.
        if (TextUtils.isEmpty(deviceData)) {
            deviceData = withTimeoutOrNull(5_000) {
                collectDeviceDataDeferred.await()
            }
        }

        // This is read once here, so every attempt of createOrder sends the same device data.
        val collectedDeviceData = deviceData
        val provider = method.provider
        val methodName = method.method
        val methodType = method.type.name
        val methodHash = method.methodHash

        suspend fun createOrder(): ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE> {
            val path = PaymentNet.CONFIG.ORDERSV2.CREATE
            val submit = ORDERS.CREATE.REQUEST<Unit>()
            submit.apply {
                this.item = productId
                this.provider = provider
                this.method = methodName
                this.methodType = methodType
                this.methodHash = methodHash
                this.quantity = 1
                if (!TextUtils.isEmpty(extra)) {
                    this.extra = extra
                }
                this.deviceData = collectedDeviceData
                this.params = null
                // The price goes into the form as a single JSON string, not as flattened form
                // keys.
                this.price = Json { ignoreUnknownKeys = true }.encodeToString(price)
            }
            val url = path.encodedPath
            TapPaymentTechnologyTrack.startNetWorkPerformance(url)
            // This stays -1 when the request throws before any response, and that -1 is what gets
            // reported.
            var httpResponseCode = -1
            val httpResponse = try {
                // Form keys use '_' instead of the '.' produced for nested properties
                val parameters = Properties.encodeToStringMap(submit)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // With encodeInQuery false, the parameters are sent as a form body rather than in
                // the URL query.
                PaymentNet.client.submitForm(url, parametersOf(parameters), false) { }
            } catch (throwable: Throwable) {
                report(throwable)
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    0L,
                    httpResponseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // A JsonConvertException means the body is not the success shape, so it is parsed
            // again as RESPONSE.FAILED.
            val response = try {
                httpResponseCode = httpResponse.status.value
                val success =
                    httpResponse.body<RESPONSE.SUCCESS<ORDERS.CREATE.RESPONSE<ORDERS.PARAMS.BRAINTREE>>>()
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    true,
                    "",
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                success
            } catch (throwable: JsonConvertException) {
                report(throwable)
                val error = try {
                    httpResponse.body<RESPONSE.FAILED>().data
                } catch (e: JsonConvertException) {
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
                // If this mapping throws IllegalArgumentException, "business_code_error" falls
                // back to INTERNAL_SERVER_ERROR.
                val code = try {
                    when (error.error) {
                        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                        "access_denied" -> ErrorCode.NOT_LOGIN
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
                // A null error becomes "". Any other value gets ": " appended, so "x" becomes "x:
                // ".
                error.error = if (error.error == null) "" else "${error.error}: "
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    code.name,
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                throw PaymentException(code, error.message)
            } catch (throwable: Throwable) {
                TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(
                    false,
                    "NETWORK_ERROR",
                    url,
                    httpResponse.readBytes().size.toLong(),
                    httpResponseCode
                )
                throw PaymentException(ErrorCode.NETWORK_ERROR, throwable.message ?: "Unknown Exception")
            }
            // A success body without data throws here. That is not a PaymentException, so it is
            // not retried.
            return response.data!!
        }

        // Network errors are retried with a growing delay; a last attempt follows the retries
        val maxRetries = 3
        // Only PaymentException with NETWORK_ERROR is retried. Delays are 1000, 2000 and 4000 ms,
        // doubling and capped at 5000. After three failures, the final createOrder below runs with
        // no catch, so its error reaches the caller.
        var retryCount = 0
        var delayTime = 1000L
        var orderResponse: ORDERS.RESPONSE<ORDERS.PARAMS.BRAINTREE>? = null
        while (retryCount < maxRetries) {
            try {
                orderResponse = createOrder()
                break
            } catch (throwable: Throwable) {
                if (throwable !is PaymentException || throwable.code != ErrorCode.NETWORK_ERROR) {
                    throw throwable
                }
            }
            delay(delayTime)
            delayTime = (delayTime * 2.0).toLong().coerceAtMost(5000L)
            retryCount++
        }
        val response = orderResponse ?: createOrder()

        // An order can be created and still carry a payment error. This needs context to be
        // initialized, or the lateinit read throws.
        val error = response.content?.error
        if (error != null) {
            throw PaymentException(ErrorCode.PAYMENT_FAILED, Braintree.explain(context, error))
        }
        return response
    }
}
